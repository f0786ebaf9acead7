/*
 * Stand-in for the Weibo SDK (sign-in service, not rebuilt). authorize() asks the Weibo app
 * (package com.sina.weibo) for a result; the Weibo app answers RESULT_OK with access_token,
 * refresh_token, uid and userName in the extras (or "error"), or RESULT_CANCELED.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
    public static final int REQUEST_CODE_SSO = 0x5B0;
    public static final String ACTION_SSO = "com.sina.weibo.sdk.SSO_AUTHORIZE";
    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        Intent intent = new Intent(ACTION_SSO).setPackage("com.sina.weibo").putExtras(authInfo.getAuthBundle());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_SSO);
        } catch (ActivityNotFoundException e) {
            listener.onWeiboException(new WeiboException("Weibo is not installed"));
        }
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO || listener == null) {
            return;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            listener.onWeiboException(new WeiboException(error));
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            listener.onComplete(data.getExtras());
        } else {
            listener.onCancel();
        }
    }
}
