package com.calmevel.pvp.controller;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.utils.PreferencesStore;
import com.calmevel.pvp.views.MyTextView;

/**
 * Home screen after signing in. The app's tabs are not part of this code; it greets the user.
 */
public class HomeActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTextView text = new MyTextView(this);
        SessionResponse user = PreferencesStore.getInstance().getUserInfo();
        text.setText(user == null ? "" : user.username);
        setContentView(text);
    }
}
