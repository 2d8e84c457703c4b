package com.pelvaria.licensing.model.response;

/**
 * What every licence server answer carries: a result code and a message. The callbacks put the
 * message shown to the user in message.
 */
public class BasicResponse {
    public String message;
    public int result;
}
