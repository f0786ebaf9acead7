/*
 * Builds a small form in code: the avatar from the header URL, a nickname field filled with the
 * refused username, and a confirm button. On confirm, a non-empty nickname replaces the username
 * param of the registration request carried in the Intent. A background thread then fetches and
 * compresses the header image, attaches it as a part, and sends the request through RequestLogic.
 * Success saves the session and closes the screen; a failure shows the server's error and leaves
 * the form open for another try.
 */
package com.calmevel.pvp.model.my;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calmevel.pvp.R;
import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.network.handler.RequestLogic;
import com.calmevel.pvp.network.koalahttp.KoalaTaskListener;
import com.calmevel.pvp.network.request.BaseRequest;
import com.calmevel.pvp.network.request.RegistrationsRequest;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.utils.ImageUtil;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.utils.ShowError;
import com.calmevel.pvp.utils.StringUtils;
import com.calmevel.pvp.utils.ToastUtil;
import com.calmevel.pvp.views.MyButton;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Shown when a third-party registration was refused: the user picks another nickname and the
 * registration request (intent_register_type) is sent again. The avatar is the account's header
 * image (intent_wx_header_url).
 */
public class ModifyNicknameActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same request object is reused on every tap, so each retry carries the latest
        // username.
        final RegistrationsRequest request = (RegistrationsRequest) getIntent().getSerializableExtra("intent_register_type");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        SimpleDraweeView avatar = new SimpleDraweeView(this);
        avatar.setImageURI(getIntent().getStringExtra("intent_wx_header_url"));
        layout.addView(avatar, 200, 200);
        final EditText nickname = new EditText(this);
        nickname.setHint(R.string.nickname_taken);
        // The field is prefilled with the username that was refused, read from the request's
        // params.
        nickname.setText((String) request.getParams().get("username"));
        layout.addView(nickname);
        MyButton commit = new MyButton(this);
        commit.setText(R.string.sure);
        layout.addView(commit);
        setContentView(layout);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty nickname is stopped here; any other text is sent, and a refusal
                // comes back as an error toast.
                if (StringUtils.isEmpty(nickname.getText().toString())) {
                    ToastUtil.show(R.string.input_null);
                    return;
                }
                request.addParams("username", nickname.getText().toString());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The avatar part could not travel in the Intent, so the header image is
                        // fetched again, as LoginHomeActivity.registration does. Without it the
                        // request goes out without a picture.
                        request.getExtras().clear();
                        // 1 s to connect and 2 s to read bound the wait, and a timeout lands in
                        // the catch below.
                        try {
                            URLConnection conn = new URL(getIntent().getStringExtra("intent_wx_header_url")).openConnection();
                            conn.setConnectTimeout(1000);
                            conn.setReadTimeout(2000);
                            byte[] avatarByte;
                            try (InputStream in = conn.getInputStream()) {
                                // Quality 100 is passed to compressImage, and the avatar part is
                                // added only when it returns bytes.
                                avatarByte = ImageUtil.compressImage(BitmapFactory.decodeStream(in), 100);
                            }
                            if (avatarByte != null) {
                                RequestBody avatar = RequestBody.create(MediaType.parse("image/*"), avatarByte);
                                // With extras now non-empty, RequestLogic.fetch sends this request
                                // as multipart rather than as a plain form.
                                request.addExtra(new BaseRequest.Request("avatar", "avatar.jpg", avatar));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The request is started from this worker thread, but RequestLogic
                        // delivers the answer on the main thread, so finish and the toasts run
                        // there.
                        new RequestLogic.Builder()
                                .setTaskId("RegisterRequest")
                                .setRequest(request)
                                .setListener(new KoalaTaskListener<SessionResponse>() {
                                    @Override
                                    protected void onResponse(SessionResponse result) {
                                        if (result.respCode == 0) {
                                            // The saved session supplies the bearer token that
                                            // RequestLogic adds to later requests.
                                            PreferencesStore.getInstance().saveSession(result);
                                            ToastUtil.show(R.string.login_success);
                                            finish();
                                        } else {
                                            ToastUtil.show(ShowError.showError(result.respError.code));
                                        }
                                    }
                                })
                                .build().execute();
                    }
                }).start();
            }
        });
    }
}
