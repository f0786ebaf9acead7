package com.calmevel.pvp.network.request;

/**
 * Weibo's user info for access_token and uid.
 */
public class WBAccessInfoRequest extends BaseRequest {
    public WBAccessInfoRequest() {
        super("GET", "weibo/2/users/show.json");
    }
}
