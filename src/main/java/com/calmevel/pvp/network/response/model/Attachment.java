package com.calmevel.pvp.network.response.model;

import java.io.Serializable;

/**
 * A message's media: key in object storage, type (image, video, audio; "thumb" while a video's
 * thumbnail uploads), metadata, and the local path when the file was made on this device.
 */
public class Attachment implements Serializable {
    public String key;
    public String type;
    public MetaData metadata;
    public String path;
    public boolean isResend;
    /** On a resend, the failed card's message; it is neither sent nor stored. */
    public transient ConversationMessage message;
}
