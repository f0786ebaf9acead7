/*
 * Nickname, avatar image URL and unionid from WeChat's user info answer.
 */
package com.calmevel.pvp.network.response;

/**
 * WeChat's user info.
 */
public class WXUserInfoResponse extends BaseResponse {
    public String nickname;
    public String headimgurl;
    public String unionid;
}
