/*
 * A message sender; the avatar URL may arrive flat or in a nested object.
 */
package com.calmevel.pvp.network.response.model;

import java.io.Serializable;

public class User implements Serializable {
    public String id;
    public String avatar_url;
    public Avatar avatar;

    public static class Avatar implements Serializable {
        public String url;
    }
}
