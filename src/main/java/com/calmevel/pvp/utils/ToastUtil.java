/*
 * Shows a short toast through the application context. The resource overload looks up its text
 * first.
 */
package com.calmevel.pvp.utils;

import android.widget.Toast;

import com.calmevel.pvp.MainApplication;

public class ToastUtil {
    public static void show(int resId) {
        show(MainApplication.getApp().getString(resId));
    }

    public static void show(String text) {
        Toast.makeText(MainApplication.getApp(), text, Toast.LENGTH_SHORT).show();
    }
}
