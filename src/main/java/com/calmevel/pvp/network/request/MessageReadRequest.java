package com.calmevel.pvp.network.request;

/**
 * Marks a channel read on the server.
 */
public class MessageReadRequest extends BaseRequest {
    public MessageReadRequest(String channel) {
        super("POST", "channels/" + channel + "/read");
    }
}
