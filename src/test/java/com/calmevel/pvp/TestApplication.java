package com.calmevel.pvp;

/**
 * The app as Robolectric runs it: Robolectric leaves the native library folder unset, which
 * Fresco's SoLoader reads at start, so it is pointed at the app's files folder first.
 */
public class TestApplication extends MainApplication {
    @Override
    public void onCreate() {
        getApplicationInfo().nativeLibraryDir = getFilesDir().getPath();
        super.onCreate();
    }
}
