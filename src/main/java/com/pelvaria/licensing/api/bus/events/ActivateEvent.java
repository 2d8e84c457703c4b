/*
 * Carries an ActivateModel for an activation request. The public constructor sets both email and
 * token, while getTrial marks the request as a trial and fills only one of the two, using the
 * token when it is non-null.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.ActivateModel;

public class ActivateEvent {
    public ActivateModel activateModel;

    public ActivateEvent(String email, String token) {
        this.activateModel = new ActivateModel(email, token);
    }
    private ActivateEvent() {
        super();
    }

    public static ActivateEvent getTrial(String email, String token) {
        ActivateEvent obj = new ActivateEvent();
        obj.activateModel = new ActivateModel();
        if (token == null) {
            obj.activateModel.email = email;
        } else {
            obj.activateModel.token = token;
        }
        obj.activateModel.setTrial();
        return obj;
    }
}
