package com.calmevel.pvp.model.viewholder.cards;

import com.calmevel.pvp.network.response.model.ConversationMessage;

/**
 * An own chat message (type 8). isSuccess false shows the failure badge.
 */
public class MyMessageCard extends BaseCard {
    public ConversationMessage message;
    public boolean showTime;
    public boolean isSuccess = true;

    public MyMessageCard(ConversationMessage message, boolean showTime) {
        this.type = 8;
        this.message = message;
        this.showTime = showTime;
    }
}
