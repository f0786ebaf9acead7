package com.calmevel.pvp.model.message;

import com.calmevel.pvp.network.response.model.Attachment;

/**
 * Echoes an own message (text or attachment) into the chat list before it is sent.
 */
public class MeSendEvent {
    public String text;
    public Attachment attachment;

    public MeSendEvent(String text, Attachment attachment) {
        this.text = text;
        this.attachment = attachment;
    }
}
