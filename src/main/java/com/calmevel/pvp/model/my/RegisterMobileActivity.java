package com.calmevel.pvp.model.my;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.views.MyTextView;

/**
 * Sign-up with a phone number; its form is not part of this code. It takes the invitation code the sign-in screen hands on in intent_invitation.
 */
public class RegisterMobileActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTextView text = new MyTextView(this);
        text.setText(getIntent().getStringExtra("intent_invitation"));
        setContentView(text);
    }
}
