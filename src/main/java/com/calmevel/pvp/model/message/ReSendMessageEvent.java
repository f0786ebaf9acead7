package com.calmevel.pvp.model.message;

import com.calmevel.pvp.network.response.model.ConversationMessage;

/**
 * Asks the chat screen to send a failed message again.
 */
public class ReSendMessageEvent {
    public ConversationMessage message;

    public ReSendMessageEvent(ConversationMessage message) {
        this.message = message;
    }
}
