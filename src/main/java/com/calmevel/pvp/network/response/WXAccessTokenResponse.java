package com.calmevel.pvp.network.response;

/**
 * WeChat's answer to an authorisation code.
 */
public class WXAccessTokenResponse extends BaseResponse {
    public String access_token;
    public String refresh_token;
    public String openid;
    public String unionid;
}
