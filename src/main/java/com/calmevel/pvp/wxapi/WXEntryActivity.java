/*
 * Turns WeChat's login callback into two server calls made in a fixed order. The user-info request
 * is started only from the token request's success listener, because it needs that response's
 * access_token and openid. The token object is also carried into the second listener so both
 * tokens reach the event. Each listener outcome ends in finish(), so this screen closes once the
 * exchange is over, whether it succeeds or fails.
 */
package com.calmevel.pvp.wxapi;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.model.my.ThirdPartyLoginEvent;
import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.koalahttp.KoalaTaskListener;
import com.calmevel.pvp.network.request.WXAccessTokenRequest;
import com.calmevel.pvp.network.request.WXUserInfoRequest;
import com.calmevel.pvp.network.response.WXAccessTokenResponse;
import com.calmevel.pvp.network.response.WXUserInfoResponse;
import com.calmevel.pvp.utils.ShowError;
import com.calmevel.pvp.utils.ToastUtil;
import com.calmevel.pvp.utils.eventbus.EventBus;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * WeChat's answer to SendAuth.Req comes here. The code is exchanged for an access token, the
 * user's info is read, and a ThirdPartyLoginEvent(1, ...) goes to the sign-in screen.
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent returns false when the intent holds nothing the SDK can dispatch; with no
        // callback to wait for, the screen closes at once.
        if (!MainApplication.getApp().getWxApi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed or cancelled logins, and any response that is not a SendAuth.Resp, close the
        // screen without a message or request.
        if (resp.errCode != BaseResp.ErrCode.ERR_OK || !(resp instanceof SendAuth.Resp)) {
            finish();
            return;
        }
        WXAccessTokenRequest request = new WXAccessTokenRequest();
        try {
            // The app id comes from the manifest meta-data key wechat_app_id; if the package
            // lookup throws, the trace is printed and the request goes out without an appid.
            request.addParams("appid", getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id"));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The instanceof test above guarantees this cast holds; the code is WeChat's one-time
        // authorization code.
        request.addParams("code", ((SendAuth.Resp) resp).code);
        request.addParams("grant_type", "authorization_code");
        new RequestLogic.Builder().setTaskId("wechat_token")
                .setRequest(request)
                .setListener(new KoalaTaskListener<WXAccessTokenResponse>() {
                    @Override
                    protected void onResponse(WXAccessTokenResponse result) {
                        // A respCode of 0 means success; any other value is turned into a message
                        // through respError.code, so respError has to be present whenever respCode
                        // is non-zero.
                        if (result.respCode == 0) {
                            getUserInfo(result);
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                            finish();
                        }
                    }
                })
                .build().execute();
    }

    private void getUserInfo(final WXAccessTokenResponse token) {
        WXUserInfoRequest request = new WXUserInfoRequest();
        // The access token and openid from the token step together identify whose profile is read.
        request.addParams("access_token", token.access_token);
        request.addParams("openid", token.openid);
        new RequestLogic.Builder().setTaskId("wechat_user")
                .setRequest(request)
                .setListener(new KoalaTaskListener<WXUserInfoResponse>() {
                    @Override
                    protected void onResponse(WXUserInfoResponse result) {
                        if (result.respCode == 0) {
                            // The event carries type 1, both tokens from the first response, and
                            // the unionid, nickname and headimgurl from the second.
                            EventBus.getDefault().post(new ThirdPartyLoginEvent(1, token.access_token, token.refresh_token, result.unionid, result.nickname, result.headimgurl));
                        } else {
                            ToastUtil.show(ShowError.showError(result.respError.code));
                        }
                        // Unlike the token step, which finishes only on failure because success
                        // continues here, this step finishes on both outcomes.
                        finish();
                    }
                })
                .build().execute();
    }
}
