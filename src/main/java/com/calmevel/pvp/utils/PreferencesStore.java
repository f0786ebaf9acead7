/*
 * One shared instance reads and writes the "pvp" preferences file of the application. Objects are
 * stored as Gson JSON strings. Writes use apply, which updates memory at once and saves to disk
 * later. Object getters return null when nothing was saved, and the keyboard height getter returns
 * -1.
 */
package com.calmevel.pvp.utils;

import android.content.SharedPreferences;

import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.R;
import com.calmevel.pvp.model.my.SessionEvent;
import com.calmevel.pvp.network.response.STSResponse;
import com.calmevel.pvp.network.response.SessionResponse;
import com.calmevel.pvp.utils.eventbus.EventBus;
import com.google.gson.Gson;

/**
 * The app's saved state: session, storage credentials, keyboard height, and the server's base URL
 * (the "api_base_url" preference, else the string resource of that name).
 */
public class PreferencesStore {
    private static final PreferencesStore instance = new PreferencesStore();
    private final Gson gson = new Gson();

    public static PreferencesStore getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE. The preferences are looked up on every call, not cached.
        return MainApplication.getApp().getSharedPreferences("pvp", 0);
    }

    /**
     * Saves the signed-in user and tells the sign-in screens through a SessionEvent.
     */
    public void saveSession(SessionResponse session) {
        // Gson leaves out transient fields, so respCode, headers and baseRequest are not stored.
        preferences().edit().putString("session", gson.toJson(session)).apply();
        // apply has already updated memory, so subscribers calling getUserInfo see the new
        // session.
        EventBus.getDefault().post(new SessionEvent());
    }

    public SessionResponse getUserInfo() {
        return gson.fromJson(preferences().getString("session", null), SessionResponse.class);
    }

    public void saveMyAppUrl(String url) {
        preferences().edit().putString("myapp_url", url).apply();
    }

    public void saveKeyboardHeight(int height) {
        preferences().edit().putInt("keyboard_height", height).apply();
    }

    public int getKeyboardHeight() {
        // -1 means no height has been saved yet.
        return preferences().getInt("keyboard_height", -1);
    }

    public void saveSTSResponse(STSResponse response) {
        preferences().edit().putString("sts", gson.toJson(response)).apply();
    }

    public STSResponse getSTSResponse() {
        return gson.fromJson(preferences().getString("sts", null), STSResponse.class);
    }

    public String getApiBaseUrl() {
        // A saved "api_base_url" takes precedence over the bundled resource.
        return preferences().getString("api_base_url", MainApplication.getApp().getString(R.string.api_base_url));
    }
}
