package com.calmevel.pvp.network.request;

/**
 * Sign-up with a WeChat (method 1) or Weibo (method 2) account.
 */
public class RegistrationsRequest extends BaseRequest {
    public RegistrationsRequest(int method) {
        super("POST", method == 1 ? "registrations/wechat" : "registrations/weibo");
    }
}
