package com.calmevel.pvp.model.my;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.views.MyTextView;

/**
 * A user's profile, opened by tapping an avatar with the user's id in intent_user_id; its lists are not part of this code.
 */
public class MyProfileActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTextView text = new MyTextView(this);
        text.setText(getIntent().getStringExtra("intent_user_id"));
        setContentView(text);
    }
}
