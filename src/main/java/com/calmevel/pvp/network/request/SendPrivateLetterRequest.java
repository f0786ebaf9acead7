package com.calmevel.pvp.network.request;

/**
 * Sends a message to a channel.
 */
public class SendPrivateLetterRequest extends BaseRequest {
    public SendPrivateLetterRequest(String channel) {
        super("POST", "channels/" + channel + "/messages");
    }
}
