package com.calmevel.pvp.network.request;

/**
 * WeChat's user info for access_token and openid.
 */
public class WXUserInfoRequest extends BaseRequest {
    public WXUserInfoRequest() {
        super("GET", "wechat/sns/userinfo");
    }
}
