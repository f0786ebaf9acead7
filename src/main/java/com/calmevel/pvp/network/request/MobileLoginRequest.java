package com.calmevel.pvp.network.request;

/**
 * Phone and password sign-in.
 */
public class MobileLoginRequest extends BaseRequest {
    public MobileLoginRequest() {
        super("POST", "sessions/mobile");
    }
}
