/*
 * Stand-in for the WeChat SDK (sign-in service, not rebuilt): the app's handle on WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /**
     * Hands the request to the WeChat app; false when it could not be handed over.
     */
    boolean sendReq(BaseReq req);

    /**
     * Reads WeChat's answer from an Intent to the entry activity; false when it holds none.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
