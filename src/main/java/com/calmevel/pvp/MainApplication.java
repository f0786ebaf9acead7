/*
 * Runs once at process start: onCreate stores the instance so getApp can hand it out statically,
 * starts Fresco, then creates the WeChat API and registers it with the app id from the manifest
 * meta-data.
 */
package com.calmevel.pvp;

import android.app.Application;
import android.content.pm.PackageManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The app: starts Fresco for the drawee views and registers the WeChat API under the manifest's
 * wechat_app_id.
 */
public class MainApplication extends Application {
    private static MainApplication app;
    private IWXAPI wxApi;

    public static MainApplication getApp() {
        return app;
    }

    public IWXAPI getWxApi() {
        return wxApi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before the other setup, so static readers such as SliderCard can reach
        // resources through getApp from here on.
        app = this;
        Fresco.initialize(this);
        String wxAppId = null;
        try {
            wxAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("wechat_app_id");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
        wxApi.registerApp(wxAppId);
    }
}
