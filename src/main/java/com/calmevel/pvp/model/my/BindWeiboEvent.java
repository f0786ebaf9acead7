package com.calmevel.pvp.model.my;

/**
 * A Weibo account authorised for binding to the signed-in user.
 */
public class BindWeiboEvent {
    public String access_token;
    public String refresh_token;
    public String uid;

    public BindWeiboEvent(String access_token, String refresh_token, String uid) {
        this.access_token = access_token;
        this.refresh_token = refresh_token;
        this.uid = uid;
    }
}
