package com.calmevel.pvp.network.request;

/**
 * Third-party sign-in: method 1 WeChat, 2 Weibo.
 */
public class SessionsRequest extends BaseRequest {
    public SessionsRequest(int method) {
        super("POST", method == 1 ? "sessions/wechat" : "sessions/weibo");
    }
}
