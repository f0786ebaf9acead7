package com.calmevel.pvp.network.response;

import com.calmevel.pvp.network.response.model.ConversationMessage;

import java.util.List;

/**
 * A page of a channel's messages, newest first; meta.more says whether older ones remain.
 */
public class PrivateMessageResponse extends BaseResponse {
    public List<ConversationMessage> messages;
    public Meta meta;

    public static class Meta {
        public String more;
    }
}
