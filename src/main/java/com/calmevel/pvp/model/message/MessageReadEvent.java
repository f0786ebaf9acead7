package com.calmevel.pvp.model.message;

/**
 * A conversation was read; position is its place in the message list.
 */
public class MessageReadEvent {
    public int position;

    public MessageReadEvent(int position) {
        this.position = position;
    }
}
