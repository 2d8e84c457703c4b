/*
 * Server reply to activation or login, adding user, license, token and bind status fields to those
 * inherited from BasicResponse.
 */
package com.pelvaria.licensing.model.response;

public class ActivateResponse extends BasicResponse {
    public String firstName;
    public String lastName;
    public String email;
    public String licenseType;
    public String license;
    public String token;
    public int bindStatus;
    public String intercomAppId;
    public String intercomAndroidApiKey;
}
