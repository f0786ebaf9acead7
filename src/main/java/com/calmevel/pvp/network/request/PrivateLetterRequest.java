package com.calmevel.pvp.network.request;

/**
 * A page of a channel's messages (size, before).
 */
public class PrivateLetterRequest extends BaseRequest {
    public PrivateLetterRequest(String channel) {
        super("GET", "channels/" + channel + "/messages");
    }
}
