package com.calmevel.pvp.network.response;

/**
 * Weibo's user info.
 */
public class WBAccessInfoResponse extends BaseResponse {
    public String avatar_large;
}
