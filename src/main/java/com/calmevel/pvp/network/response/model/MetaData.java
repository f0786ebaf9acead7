package com.calmevel.pvp.network.response.model;

import java.io.Serializable;

/**
 * Media size in px, or an audio's duration in seconds, as the server sends them: strings.
 */
public class MetaData implements Serializable {
    public String width;
    public String height;
    public String duration;
}
