/*
 * Wraps one received message for a card list; type 7 selects its view holder, and showTime is
 * stored as given.
 */
package com.calmevel.pvp.model.viewholder.cards;

import com.calmevel.pvp.network.response.model.ConversationMessage;

/**
 * A received chat message (type 7).
 */
public class ReceiverMessageCard extends BaseCard {
    public ConversationMessage message;
    public boolean showTime;

    public ReceiverMessageCard(ConversationMessage message, boolean showTime) {
        this.type = 7;
        this.message = message;
        this.showTime = showTime;
    }
}
