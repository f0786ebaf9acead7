package com.calmevel.pvp.network.response.model;

/**
 * A conversation of the message list, with its unread count.
 */
public class Conversation {
    public String channel;
    public int unread_count;
}
