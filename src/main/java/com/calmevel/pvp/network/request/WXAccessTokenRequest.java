package com.calmevel.pvp.network.request;

/**
 * WeChat: authorisation code to access token.
 */
public class WXAccessTokenRequest extends BaseRequest {
    public WXAccessTokenRequest() {
        super("GET", "wechat/sns/oauth2/access_token");
    }
}
