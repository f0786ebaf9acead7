/*
 * Starts Weibo single sign-on as soon as the activity is created, using the app id, redirect URL
 * and scope read from the application's manifest meta-data. The SDK's result comes back through
 * onActivityResult, which passes it to the SsoHandler so the listener runs, and then finishes the
 * activity. On success the listener sends the access token and uid to a profile request. Its
 * response posts either a bind event or a third-party login event on the default EventBus, chosen
 * by an intent extra. An SDK error shows a toast, and cancelling just finishes.
 */
package com.calmevel.pvp.model.my.weibo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.model.my.BindWeiboEvent;
import com.calmevel.pvp.model.my.ThirdPartyLoginEvent;
import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.koalahttp.KoalaTaskListener;
import com.calmevel.pvp.network.request.WBAccessInfoRequest;
import com.calmevel.pvp.network.response.WBAccessInfoResponse;
import com.calmevel.pvp.utils.ToastUtil;
import com.calmevel.pvp.utils.eventbus.EventBus;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Weibo SSO authorization entry; posts a bind or third-party login event and finishes.
 */
public class WBEntryActivity extends BaseActivity {

    /**
     * Built in onCreate and kept so that onActivityResult can pass the SSO result back to it.
     */
    private SsoHandler mSsoHandler;
    private AuthInfo mAuthInfo;
    private String appId;
    private String appUrl;
    private String appScope;
    /**
     * Read from the "intent_bind_weibo" extra. False, which is also the value when the extra is
     * absent, means the login event is posted instead of the bind event.
     */
    private boolean bindWeibo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindWeibo = getIntent().getBooleanExtra("intent_bind_weibo", false);
        try {
            // Each of the three values is looked up in the meta-data bundle. If the package lookup
            // throws, the trace is printed and any field not yet set stays null when AuthInfo is
            // built.
            appId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");
            appUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_redirect_url");
            appScope = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_scope");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mAuthInfo = new AuthInfo(this, appId, appUrl, appScope);
        mSsoHandler = new SsoHandler(this, mAuthInfo);
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(final Bundle bundle) {
                // userName is forwarded only in the login event; the profile request sends just
                // the token and uid.
                final String access_token = bundle.getString("access_token");
                final String refresh_token = bundle.getString("refresh_token");
                final String uid = bundle.getString("uid");
                final String userName = bundle.getString("userName");
                WBAccessInfoRequest request = new WBAccessInfoRequest();
                request.addParams("access_token", access_token);
                request.addParams("uid", uid);
                new RequestLogic.Builder().setTaskId("weibo_login")
                        .setRequest(request)
                        .setListener(new KoalaTaskListener<WBAccessInfoResponse>() {
                            @Override
                            protected void onResponse(WBAccessInfoResponse result) {
                                // avatar stays empty when respCode is not 0, and the login event
                                // is still posted with it.
                                String avatar = "";
                                if (result.respCode == 0) {
                                    avatar = result.avatar_large;
                                }
                                if (bindWeibo) {
                                    EventBus.getDefault().post(new BindWeiboEvent(access_token, refresh_token, uid));
                                } else {
                                    EventBus.getDefault().post(new ThirdPartyLoginEvent(2, access_token, refresh_token, uid, userName, avatar));
                                }
                                finish();
                            }
                        })
                        .build()
                        .execute();
            }

            @Override
            public void onWeiboException(WeiboException e) {
                ToastUtil.show(e.getMessage());
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        finish();
    }
}
