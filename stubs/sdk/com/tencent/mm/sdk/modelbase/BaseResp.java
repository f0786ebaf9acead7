/*
 * Stand-in for the WeChat SDK (sign-in service, not rebuilt): WeChat's answer, carried in the
 * extras of the Intent that WeChat sends to the app's entry activity.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;

    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_errcode", errCode);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_errcode");
    }
}
