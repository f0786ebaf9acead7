/*
 * Provides phone-and-password login. It checks that both fields are non-empty, posts them as a
 * mobile login request, and on success stores the session and opens HomeActivity. The WeChat and
 * Weibo buttons start the third-party flows and then close this screen without waiting for their
 * result. Each third-party button is hidden when its manifest app id is blank, and the whole block
 * is hidden when both are.
 */
package com.calmevel.pvp.model.my;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.R;
import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.controller.HomeActivity;
import com.calmevel.pvp.model.my.weibo.WBEntryActivity;
import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.koalahttp.KoalaTaskListener;
import com.calmevel.pvp.network.request.MobileLoginRequest;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.utils.ShowError;
import com.calmevel.pvp.utils.StringUtils;
import com.calmevel.pvp.utils.ToastUtil;
import com.calmevel.pvp.views.MyButton;
import com.calmevel.pvp.views.MyTextView;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class LoginMobileActivity extends BaseActivity{

    private EditText mobile,pwd;
    private MyButton commit,btnWechat,btnWeibo;
    /**
     * Inline error text. It is hidden at start-up and at the beginning of each login attempt, and
     * shown after a failed attempt except for a 429 code.
     */
    private MyTextView loginError;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mobile);
        loginError = (MyTextView) findViewById(R.id.tv_login_error);
        loginError.setVisibility(View.INVISIBLE);
        mobile = (EditText) findViewById(R.id.login_mobile_phone);
        pwd = (EditText) findViewById(R.id.login_mobile_pwd);
        commit = (MyButton) findViewById(R.id.login_mobile_commit);
        // The submit button gets R.color.focus as a solid fill through SRC mode, while the
        // third-party buttons get R.color.bg.
        commit.getBackground().setColorFilter(getResources().getColor(R.color.focus), PorterDuff.Mode.SRC);
        btnWechat = (MyButton) findViewById(R.id.login_mobile_wechat);
        btnWeibo = (MyButton) findViewById(R.id.login_mobile_weibo);
        btnWechat.getBackground().setColorFilter(getResources().getColor(R.color.bg), PorterDuff.Mode.SRC);
        btnWeibo.getBackground().setColorFilter(getResources().getColor(R.color.bg), PorterDuff.Mode.SRC);
        btnWechat.setOnClickListener(clickListener);
        btnWeibo.setOnClickListener(clickListener);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.login_mobile_find_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setClass(LoginMobileActivity.this,FindPwdActivity.class);
                startActivity(intent);
            }
        });
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        LinearLayout layout= (LinearLayout) findViewById(R.id.layout_wx_wb_login_info);
        try {
            // Only NameNotFoundException is caught. In that case the buttons and their container
            // keep the visibility set in the layout.
            String  wxAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
            String wbAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");
            if (StringUtils.isEmpty(wxAppId.trim())){
                btnWechat.setVisibility(View.GONE);
            }
            if (StringUtils.isEmpty(wbAppId.trim())){
                btnWeibo.setVisibility(View.GONE);
            }

            // The container hides only when both buttons are gone. Example: WeChat id blank but
            // Weibo id set leaves the container visible with only the Weibo button.
            if (btnWechat.getVisibility()==View.GONE&&btnWeibo.getVisibility()==View.GONE){
                layout.setVisibility(View.GONE);
            }else {
                layout.setVisibility(View.VISIBLE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Handles only the two third-party buttons. The submit, close and find-password views have
     * their own listeners.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent();
            switch (v.getId()){
                case R.id.login_mobile_wechat:
                    ToastUtil.show(R.string.open_wx);
                    //登录请求微信
                    SendAuth.Req req = new SendAuth.Req();//SendAuth.Req 授权请求
                    req.scope = "snsapi_userinfo";
                    req.state = "LoginHomeActivity";//用于保持请求和回调的状态，授权请求后原样带回给第三方
                    if(!MainApplication.getApp().getWxApi().sendReq(req)){
                        ToastUtil.show("wechat login error");//启动失败提示
                    }
                    // This screen closes right after the auth request is sent, even when sendReq
                    // returned false and only the error toast was shown.
                    finish();
                    break;
                case R.id.login_mobile_weibo:
                    ToastUtil.show(R.string.open_wb);
                    intent.setClass(getApplication(),WBEntryActivity.class);
                    startActivity(intent);
                    // Closes after starting the Weibo screen, so returning from it does not come
                    // back here.
                    finish();
                    break;
            }
        }
    };
    /**
     * Clears the previous error first, so the inline message reflects only the latest attempt.
     */
    private void login(){
        loginError.setVisibility(View.INVISIBLE);
        String phoneNum = mobile.getText().toString();
        String password = pwd.getText().toString();
        // If either field is empty, a toast is shown and no request is sent. No trimming is done,
        // so whitespace-only input still goes to the server.
        if (StringUtils.isEmpty(phoneNum) || StringUtils.isEmpty(password)) {
            ToastUtil.show(R.string.input_null);
        } else {
            MobileLoginRequest request=new MobileLoginRequest();
            request.addParams("phone_number", phoneNum);
            request.addParams("password", password);
            new RequestLogic.Builder()
                    .setTaskId("mobile_login")
                    .setRequest(request)
                    .setListener(new KoalaTaskListener<SessionResponse>() {
                        @Override
                        protected void onResponse(SessionResponse result) {
                            // On success the session is saved before HomeActivity starts, and this
                            // screen closes.
                            if (result.respCode==0){
                                PreferencesStore.getInstance().saveSession(result);
                                ToastUtil.show("登录成功!");
                                Intent intent=new Intent();
                                intent.setClass(LoginMobileActivity.this, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            }else {
                                // The error toast is shown for every failure. Only a 429 code
                                // skips the inline error text.
                                ToastUtil.show(ShowError.showError(result.respError.code));
                                if (result.respCode != 429) {
                                    loginError.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }).build().execute();
        }
    }

}
