/*
 * Bus request to create an account; the constructor wraps the four user details in a
 * NewAccountModel, which adds this device's details.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.NewAccountModel;

public class NewAccountEvent {
    public NewAccountModel newAccount;

    public NewAccountEvent(String email, String password, String firstName, String lastName) {
        this.newAccount = new NewAccountModel(email, password, firstName, lastName);
    }
}
