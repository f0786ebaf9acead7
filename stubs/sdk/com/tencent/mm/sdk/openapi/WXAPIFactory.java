/*
 * Stand-in for the WeChat SDK (sign-in service, not rebuilt). Requests go to the WeChat app
 * (package com.tencent.mm) as an Intent with the request in its extras; WeChat answers with an
 * Intent to <app package>.wxapi.WXEntryActivity whose extras hold a SendAuth.Resp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
    public static final String ACTION_SEND_REQ = "com.tencent.mm.sdk.SEND_REQ";

    /**
     * checkSignature is ignored here; the WeChat SDK uses it to verify the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return id != null && id.equals(appId);
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (registered == null) {
                    return false;
                }
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                bundle.putString("wx_appid", registered);
                bundle.putString("wx_callback_package", context.getPackageName());
                Intent intent = new Intent(ACTION_SEND_REQ).setPackage("com.tencent.mm").putExtras(bundle)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey("wx_errcode")) {
                    return false;
                }
                // Every answer is read as a SendAuth.Resp here, unlike the SDK, which picks the
                // response class by its type.
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
