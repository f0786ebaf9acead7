/*
 * Renders the launcher screen once to an image. setup() creates and resumes the activity, its
 * decor view is drawn into an ARGB_8888 bitmap of the view's laid-out size, and the bitmap is
 * saved as a PNG under target, which is created if missing.
 */
package com.calmevel.pvp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calmevel.pvp.model.my.LoginHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: the stand-in server runs (AppTestCase), the launcher screen opens,
 * and its picture is written to target/login-home.png.
 */
public class StartApp extends AppTestCase {
    @Test
    public void start() throws Exception {
        LoginHomeActivity activity = Robolectric.buildActivity(LoginHomeActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException when either size is zero, so this relies on
        // setup() having laid out the decor view.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/login-home.png")) {
            // PNG is lossless, so the quality value 100 has no effect here.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Opened " + activity.getLocalClassName() + " against " + server.baseUrl()
                + "; picture in target/login-home.png");
    }
}
