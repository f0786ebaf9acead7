/*
 * Shows one local image file in a Fresco view sized by the image's aspect ratio.
 */
package com.calmevel.pvp.model.message;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.calmevel.pvp.controller.BaseActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * A chat image full screen (intent_img_path, its size in intent_img_width and intent_img_height);
 * a tap closes it.
 */
public class PrivateLetterImageActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SimpleDraweeView image = new SimpleDraweeView(this);
        // The name matches a shared element called picture in the activity that opened this one.
        image.setTransitionName("picture");
        int width = getIntent().getIntExtra("intent_img_width", 1);
        int height = getIntent().getIntExtra("intent_img_height", 1);
        // The ratio is width over height; for example, 640 by 480 gives 1.33. A missing extra
        // defaults to 1, and a height of 0 falls back to a ratio of 1 so there is no division by
        // zero.
        image.setAspectRatio(height == 0 ? 1 : (float) width / height);
        image.setImageURI(Uri.fromFile(new File(getIntent().getStringExtra("intent_img_path"))));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setContentView(image);
    }
}
