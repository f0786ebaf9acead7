/*
 * Carries one third-party authorisation as public fields set together in the constructor; method
 * tells which provider it came from.
 */
package com.calmevel.pvp.model.my;

/**
 * A WeChat (method 1) or Weibo (method 2) authorisation that LoginHomeActivity signs in with.
 */
public class ThirdPartyLoginEvent {
    public int method;
    public String access_token;
    public String refresh_token;
    public String unionid;
    public String nickname;
    public String headerUrl;

    public ThirdPartyLoginEvent(int method, String access_token, String refresh_token, String unionid, String nickname, String headerUrl) {
        this.method = method;
        this.access_token = access_token;
        this.refresh_token = refresh_token;
        this.unionid = unionid;
        this.nickname = nickname;
        this.headerUrl = headerUrl;
    }
}
