/*
 * Shows only the find_pwd string in a text view that fills the screen; nothing else is built or
 * requested.
 */
package com.calmevel.pvp.model.my;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.calmevel.pvp.R;
import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.views.MyTextView;

/**
 * Password recovery; its form is not part of this code.
 */
public class FindPwdActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyTextView text = new MyTextView(this);
        text.setText(R.string.find_pwd);
        setContentView(text);
    }
}
