package com.calmevel.pvp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calmevel.pvp.model.my.LoginHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void loginHomeOpens() {
        LoginHomeActivity activity = Robolectric.buildActivity(LoginHomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_home_wechat).getVisibility());
    }
}
