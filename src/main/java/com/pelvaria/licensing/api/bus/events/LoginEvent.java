/*
 * Wraps a LoginModel built from the given email and password, ready to post as an event.
 */
package com.pelvaria.licensing.api.bus.events;

import com.pelvaria.licensing.model.LoginModel;

public class LoginEvent {
    public LoginModel login;

    public LoginEvent(String email, String password) {
        this.login = new LoginModel(email, password);
    }
}
