package com.calmevel.pvp.network.response.model;

import java.io.Serializable;

/**
 * One chat message; ts is seconds since the epoch, as text.
 */
public class ConversationMessage implements Serializable {
    public String unique_id;
    public String text;
    public String media_type;
    public String ts;
    public User sender;
    public Attachment attachment;
}
