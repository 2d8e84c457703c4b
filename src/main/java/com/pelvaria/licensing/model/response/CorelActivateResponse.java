/*
 * Serial-number activation answer: result and message plus the license string.
 */
package com.pelvaria.licensing.model.response;

public class CorelActivateResponse extends BasicResponse {
    public String license;
}
