/*
 * Stand-in for the WeChat SDK (sign-in service, not rebuilt): a request handed to WeChat. Only
 * what this app calls.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public abstract void toBundle(Bundle bundle);
}
