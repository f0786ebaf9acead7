package com.calmevel.pvp.utils;

import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.R;

/**
 * Turns a server error code into its message: the string "error_" + code, or the generic retry
 * message for an unknown or missing code.
 */
public class ShowError {
    public static String showError(String code) {
        MainApplication app = MainApplication.getApp();
        int id = code == null ? 0 : app.getResources().getIdentifier("error_" + code, "string", app.getPackageName());
        return app.getString(id == 0 ? R.string.error_retry : id);
    }
}
