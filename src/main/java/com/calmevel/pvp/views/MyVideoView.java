package com.calmevel.pvp.views;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.io.File;
/**
 * A video's card: its thumbnail; tapping it opens the player.
 */
public class MyVideoView extends AppCompatImageView {
    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the video's thumbnail image file.
     */
    public void setThumb(String path) {
        setImageURI(Uri.fromFile(new File(path)));
    }
}
