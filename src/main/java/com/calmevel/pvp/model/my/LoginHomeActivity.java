/*
 * Offers the sign-in entry points: mobile login, mobile registration, and WeChat or Weibo sign-in.
 * A third-party result arrives as a ThirdPartyLoginEvent on the event bus. Its handler sends a
 * session request, and an "unbound_account" reply leads through checkInvitation() to
 * registration(). registration() downloads the avatar on a worker thread, then passes the request
 * to registrationHandler on the main thread, which sends it and either stores the session or opens
 * nickname editing. loadingDialog stays open across this whole chain until an ending branch
 * dismisses it, invitationRetries is reset for each event, and invitation comes from the launching
 * intent.
 */
package com.calmevel.pvp.model.my;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;

import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.R;
import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.controller.HomeActivity;
import com.calmevel.pvp.model.my.weibo.WBEntryActivity;
import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.koalahttp.KoalaTaskListener;
import com.calmevel.pvp.network.request.BaseRequest;
import com.calmevel.pvp.network.request.InvitationRequest;
import com.calmevel.pvp.network.request.RegistrationsRequest;
import com.calmevel.pvp.network.request.SessionsRequest;
import com.calmevel.pvp.network.response.InvitationResponse;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.utils.ImageUtil;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.utils.SDCardUtil;
import com.calmevel.pvp.utils.ShowError;
import com.calmevel.pvp.utils.StringUtils;
import com.calmevel.pvp.utils.SystemUtils;
import com.calmevel.pvp.utils.ToastUtil;
import com.calmevel.pvp.utils.eventbus.EventBus;
import com.calmevel.pvp.utils.eventbus.Subscription;
import com.calmevel.pvp.views.LoadingDialog;
import com.calmevel.pvp.views.MyButton;
import com.calmevel.pvp.views.MyTextView;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class LoginHomeActivity extends BaseActivity{

    /**
     * Shown when a third-party event arrives and kept open through the session, invitation and
     * registration requests; each branch that ends the chain dismisses it.
     */
    private LoadingDialog loadingDialog;
    /**是否隐藏注册入口*/
    private boolean isHide=false;
    //邀请码是否开启
    private boolean isInvitation;
    //邀请码
    private String invitation;
    //邀请码检查失败后已重试的次数
    private int invitationRetries;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_home);
        loadingDialog = new LoadingDialog(this);
        // Defaults to false when the launcher passes no "intent_is_hide_register" extra.
        isHide = getIntent().getBooleanExtra("intent_is_hide_register", false);
        // Null when the extra is absent; every later use goes through StringUtils.isEmpty or is
        // forwarded as is.
        invitation=getIntent().getStringExtra("intent_invitation");
        MyTextView myButton = (MyTextView) findViewById(R.id.login_home_login);
        myButton.setOnClickListener(onClickListener);
        MyButton btnWechat=(MyButton) findViewById(R.id.login_home_wechat);
        MyButton btnWeibo=(MyButton) findViewById(R.id.login_home_weibo);
        MyButton login = (MyButton) findViewById(R.id.login_home_login_x);
        View divider=findViewById(R.id.login_s);
        // PorterDuff.Mode.SRC replaces every pixel of the background drawable with the filter
        // colour, so each of these three backgrounds becomes a flat R.color.bg fill.
        login.getBackground().setColorFilter(getResources().getColor(R.color.bg), PorterDuff.Mode.SRC);
        btnWechat.getBackground().setColorFilter(getResources().getColor(R.color.bg), PorterDuff.Mode.SRC);
        btnWeibo.getBackground().setColorFilter(getResources().getColor(R.color.bg), PorterDuff.Mode.SRC);
        btnWechat.setOnClickListener(onClickListener);
        btnWeibo.setOnClickListener(onClickListener);
        login.setOnClickListener(onClickListener);

        // A third-party button is hidden when its app id in manifest meta-data is blank. The
        // divider is shared, so it goes if either button goes.
        try {
            // Both ids are read from the manifest meta-data. Only NameNotFoundException is caught,
            // and in that case the three buttons keep the visibility set in the layout.
            String  wxAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
            String wbAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("weibo_app_id");
            if (StringUtils.isEmpty(wxAppId.trim())) {
                btnWechat.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }
            if (StringUtils.isEmpty(wbAppId.trim())) {
                btnWeibo.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
            }

            // The plain login button stands in for the third-party pair. With both ids blank it is
            // shown; with either id set it is hidden.
            if (btnWechat.getVisibility()==View.GONE&&btnWeibo.getVisibility()==View.GONE){
                login.setVisibility(View.VISIBLE);
            }else {
                login.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Receives the WeChat or Weibo login result. The subscription registered at the end of
        // onCreate closes this screen on a SessionEvent. onDestroy unregisters both.
        EventBus.getDefault().register(thirdPartyLoginSubscription);

        MyTextView tvRegister = (MyTextView) findViewById(R.id.login_home_login_mobile_text);
        // isHide wins: it hides the register link and the "or" view together. Otherwise a
        // non-empty invitation hides the login text and shows the register link, which steers an
        // invited user to registration.
        if (isHide){
            tvRegister.setVisibility(View.GONE);
            findViewById(R.id.view_or).setVisibility(View.GONE);
        }else if (!StringUtils.isEmpty(invitation)){
            myButton.setVisibility(View.GONE);
            tvRegister.setVisibility(View.VISIBLE);
        }
        tvRegister.setOnClickListener(onClickListener);
       EventBus.getDefault().register(sessionSubscription);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(thirdPartyLoginSubscription);
        EventBus.getDefault().unregister(sessionSubscription);
    }
    /**
     * One listener serves all four entry views and picks the target by view id. The Intent is
     * built on every click but used only by the branches that start an activity.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent();
            switch (v.getId()) {
                // The text link and the fallback button both open the same mobile login screen.
                case R.id.login_home_login:
                case R.id.login_home_login_x:
                    intent.setClass(LoginHomeActivity.this,LoginMobileActivity.class);
                    startActivity(intent);
                    break;
                case R.id.login_home_wechat:
                    ToastUtil.show(R.string.open_wx);
                    // The state value is sent with the WeChat auth request and returned with its
                    // response. When sendReq returns false the request was not delivered, and a
                    // toast is the only feedback.
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "LoginHomeActivity";
                    if(!MainApplication.getApp().getWxApi().sendReq(req)){
                        ToastUtil.show("wechat login error");
                    }
                    break;
                case R.id.login_home_weibo:
                    ToastUtil.show(R.string.open_wb);
                    intent.setClass(getApplication(), WBEntryActivity.class);
                    startActivity(intent);
                    break;
                case R.id.login_home_login_mobile_text:
                    intent.setClass(LoginHomeActivity.this,RegisterMobileActivity.class);
                    // The invitation is forwarded even when it is null, so the registration screen
                    // receives the same value this screen was given.
                    intent.putExtra("intent_invitation",invitation);
                    startActivity(intent);
                    break;
            }
        }
    };
    /**
     * Handles a completed WeChat or Weibo authorisation by trying to sign in with its tokens
     * first; registration happens only if the server reports the account as unbound.
     */
    private  Subscription<ThirdPartyLoginEvent> thirdPartyLoginSubscription=new Subscription<ThirdPartyLoginEvent>(){
        @Override
        public void handleMessage(final ThirdPartyLoginEvent event) {
            // Resets the count so that each new event gets its own full set of invitation-check
            // retries.
            invitationRetries = 0;
            loadingDialog.show();
            // The request is posted to the looper of the thread that delivers the event and runs
            // 500 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SessionsRequest request=new SessionsRequest(event.method);
                    // method 1 sends the tokens under wechat[...] keys and method 2 under
                    // weibo[...] keys. Any other value sends the request with no credentials.
                    if (event.method==1){
                        request.addParams("wechat[access_token]", event.access_token);
                        request.addParams("wechat[refresh_token]", event.refresh_token);
                        request.addParams("wechat[uid]",event.unionid);
                    }else if (event.method==2){
                        request.addParams("weibo[access_token]", event.access_token);
                        request.addParams("weibo[refresh_token]", event.refresh_token);
                        request.addParams("weibo[uid]", event.unionid);
                    }
                    new RequestLogic.Builder()
                            .setTaskId("SessionRequest")
                            .setRequest(request)
                            .setListener(new KoalaTaskListener<SessionResponse>(KoalaTaskListener.MODE.BACKGROUND) {
                                @Override
                                protected void onResponse(SessionResponse result) {
                                    // Success stores the session, opens HomeActivity and closes
                                    // this screen. Only "unbound_account" moves on to
                                    // registration; any other error code closes the dialog and
                                    // shows its message.
                                    if (result.respCode==0){
                                        PreferencesStore.getInstance().saveSession(result);
                                        ToastUtil.show(R.string.login_success);
                                        loadingDialog.dismiss();
                                        Intent intent=new Intent();
                                        intent.setClass(LoginHomeActivity.this, HomeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }else {
                                        // respError is read only on failure. The unbound case
                                        // keeps the dialog open because checkInvitation() and
                                        // registration() continue the chain.
                                        if ("unbound_account".equals(result.respError.code)) {
                                            checkInvitation(event);
                                        }else {
                                            loadingDialog.dismiss();
                                            ToastUtil.show(ShowError.showError(result.respError.code));
                                        }
                                    }
                                }
                            })
                            .build().execute();
                }
            }, 500);


        }
    };
    /**
     * Closes this screen when any SessionEvent is published.
     */
    private Subscription<SessionEvent> sessionSubscription=new Subscription<SessionEvent>() {
        @Override
        public void handleMessage(SessionEvent event) {
            finish();
        }
    };



    /**
     * Builds the registration request from the third-party event and attaches the invitation code
     * only when one was passed in. The avatar is fetched on a worker thread, and the request is
     * then sent from registrationHandler.
     */
    private void registration(final ThirdPartyLoginEvent event){
        // The request is final because the worker thread below adds the avatar to it after this
        // method returns.
        final RegistrationsRequest request=new RegistrationsRequest(event.method);
        // The third-party nickname becomes the requested username.
        request.addParams("username", event.nickname);
        if (event.method==1){
            request.addParams("wechat[access_token]", event.access_token);
            request.addParams("wechat[refresh_token]", event.refresh_token);
            request.addParams("wechat[uid]",event.unionid);
        }else if (event.method==2){
            request.addParams("weibo[access_token]", event.access_token);
            request.addParams("weibo[refresh_token]", event.refresh_token);
            request.addParams("weibo[uid]", event.unionid);
        }
        if (!StringUtils.isEmpty(invitation)){
            request.addParams("invitation_code", invitation);
        }
        // Runs the download off the calling thread. The request reaches the main thread only
        // through registrationHandler's message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(event.headerUrl);
                    URLConnection conn = url.openConnection();
                    // The download is allowed 1 s to connect and 2 s per read. A timeout throws an
                    // IOException, and registration then continues without an avatar.
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(2000);
                    // A random UUID file name in the message cache directory keeps repeated
                    // downloads from overwriting each other.
                    File header = new File(SDCardUtil.getMessageCache(), "" + UUID.randomUUID());
                    // try-with-resources closes both streams even when the copy fails partway.
                    try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(header)) {
                        int i = 0;
                        byte[] b = new byte[1024];
                        while ((i = in.read(b)) != -1) {
                            fos.write(b, 0, i);
                        }
                        fos.flush();
                    }
                    Bitmap bitmap = BitmapFactory.decodeFile(header.getPath());
                    byte[] avatarByte = ImageUtil.compressImage(bitmap, 100);
                    // The avatar part is attached only when compression yields bytes. Otherwise
                    // the request is sent without it.
                    if (avatarByte!=null){
                        RequestBody avatar = RequestBody.create(MediaType.parse("image/*"), avatarByte);
                        request.addExtra(new BaseRequest.Request("avatar", "avatar.jpg", avatar));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    // Sending from finally means the request reaches registrationHandler whether
                    // or not the avatar download succeeded.
                    Message msg = registrationHandler.obtainMessage();
                    Bundle b=new Bundle();
                    b.putString("url", event.headerUrl);
                    // The request travels as a Serializable in the Bundle, and registrationHandler
                    // reads it back under the same key.
                    b.putSerializable("request", request);
                    msg.setData(b);
                    msg.sendToTarget();
                }

            }
        }).start();


    }
    /**
     * 判断邀请码是否开启
     * 没开启直接注册
     * 开启则判断邀请码是否为空，为空提示必须输入
     */
    private void checkInvitation(final ThirdPartyLoginEvent event){
        // A failed check is repeated up to three times while the network is available. After that
        // the dialog is closed and the error is shown; with no network, a no-network toast is
        // shown instead. myapp_url is saved from every successful response.
        InvitationRequest request=new InvitationRequest();
        new RequestLogic.Builder().setRequest(request)
                .setTaskId("invitation")
                .setListener(new KoalaTaskListener<InvitationResponse>() {
                    @Override
                    protected void onResponse(InvitationResponse result) {
                        // A successful check also stores myapp_url before deciding. Example: if
                        // invitation codes are enabled and no code was passed in, the flow stops
                        // with a prompt; if they are enabled and a code was given, or if they are
                        // disabled, registration() runs.
                        if (result.respCode==0){
                            PreferencesStore.getInstance().saveMyAppUrl(result.myapp_url);
                            isInvitation=result.enable_invitation_code;
                            if(isInvitation){
                                if (StringUtils.isEmpty(invitation)){
                                    loadingDialog.dismiss();
                                    ToastUtil.show(R.string.login_invitation_info);
                                } else {
                                    registration(event);
                                }
                            }else {
                                registration(event);
                            }
                        }else {
                            boolean available = SystemUtils.isNetworkAvailable(MainApplication.getApp());
                            // Post-increment compares the old count. Counts 0, 1 and 2 pass, so
                            // after the first attempt fails, three retries follow, and a fourth
                            // failure in a row (count 3) ends the chain.
                            if (available && invitationRetries++ < 3){
                                checkInvitation(event);
                            }else {
                                loadingDialog.dismiss();
                                ToastUtil.show(available ? ShowError.showError(result.respError.code) : getString(R.string.no_network));
                            }
                        }
                    }
                })
                .build().execute();

    }
    /**
     * Created by the field initializer while the activity is constructed, so handleMessage runs on
     * the main thread that sent the registration chain off.
     */
    Handler registrationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
         Bundle b= msg.getData();
            final String headerUrl=b.getString("url");
            final RegistrationsRequest request= (RegistrationsRequest) b.getSerializable("request");
            // A missing request ends the chain with a retry message instead of a network call.
            if (request!=null){
                try {
                    // Any exception while building or sending the request is printed and
                    // swallowed. In that case the dialog is not dismissed here.
                    new RequestLogic.Builder()
                            .setTaskId("RegisterRequest")
                            .setRequest(request)
                            .setListener(new KoalaTaskListener<SessionResponse>() {
                                @Override
                                protected void onResponse(SessionResponse result) {
                                    // On success the session is stored, but no screen is opened
                                    // from here. On failure the nickname screen takes over. In
                                    // both cases the dialog is dismissed and this screen closes.
                                    if (result.respCode==0){
                                        PreferencesStore.getInstance().saveSession(result);
                                    }else {
                                        // The extras, such as the avatar part, are cleared before
                                        // the request is put into the intent. The avatar URL is
                                        // passed separately.
                                        request.getExtras().clear();
                                        Intent intent=new Intent();
                                        intent.setClass(getApplication(), ModifyNicknameActivity.class);
                                        intent.putExtra("intent_wx_header_url",headerUrl);
                                        intent.putExtra("intent_register_type", request);
                                        startActivity(intent);
                                    }
                                    loadingDialog.dismiss();
                                    finish();
                                }
                            })
                            .build().execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }else{
                loadingDialog.dismiss();
                ToastUtil.show(R.string.error_retry);
            }
        }
    };
}
