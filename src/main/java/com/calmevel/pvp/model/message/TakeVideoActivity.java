/*
 * Shows a full-screen camera preview with one button that toggles recording through MediaUtils.
 * The first tap records to a new .mp4 named by a UUID in the video save folder. The second tap
 * stops it, writes a JPEG thumbnail beside it, and returns RESULT_OK with the folder, the file
 * name and the size. onDestroy stops and saves a recording that is still marked as running.
 */
package com.calmevel.pvp.model.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.calmevel.pvp.R;
import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.network.response.model.MetaData;
import com.calmevel.pvp.utils.ImageUtil;
import com.calmevel.pvp.utils.SDCardUtil;
import com.calmevel.pvp.utils.media.MediaUtils;
import com.calmevel.pvp.views.MyButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Records a video with the camera. The result holds the folder (take_video_path), the .mp4 file's
 * name (take_video_key) with its .jpg thumbnail beside it, and the size (take_video_meta).
 */
public class TakeVideoActivity extends BaseActivity {
    private MediaUtils mediaUtils;
    private boolean recording;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        SurfaceView preview = new SurfaceView(this);
        layout.addView(preview);
        final MyButton button = new MyButton(this);
        button.setText(R.string.record);
        layout.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(layout);
        mediaUtils = new MediaUtils(this);
        mediaUtils.setRecorderType(MediaUtils.MEDIA_VIDEO);
        mediaUtils.setTargetDir(SDCardUtil.getVideoSaveDir());
        // A random name gives each screen its own file, so recordings do not overwrite one
        // another.
        mediaUtils.setTargetName(UUID.randomUUID() + ".mp4");
        mediaUtils.setSurfaceView(preview);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording) {
                    mediaUtils.record();
                    button.setText(R.string.stop);
                    recording = true;
                } else {
                    mediaUtils.stopRecordSave();
                    finishWithVideo();
                }
            }
        });
    }

    private void finishWithVideo() {
        MetaData metaData = new MetaData();
        // 640 by 480 is the size reported when no thumbnail can be made from the file.
        metaData.width = "640";
        metaData.height = "480";
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(mediaUtils.getTargetFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumb != null) {
            // When there is a thumbnail, its pixel size is sent instead; for example, a 512 by 384
            // frame gives width "512" and height "384".
            metaData.width = String.valueOf(thumb.getWidth());
            metaData.height = String.valueOf(thumb.getHeight());
            // The thumbnail takes the video's name with .jpg, such as x.mp4 and x.jpg, which
            // matches how PrivateLetterVideoActivity looks for a video beside a thumbnail path. A
            // failed write is only logged, and the result is still returned.
            try (FileOutputStream out = new FileOutputStream(mediaUtils.getTargetFilePath().replace(".mp4", ".jpg"))) {
                out.write(ImageUtil.compressImage(thumb, 80));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent data = new Intent();
        // The caller gets the folder and the name separately; joined, they give the .mp4 path.
        data.putExtra("take_video_path", new File(mediaUtils.getTargetFilePath()).getParent());
        data.putExtra("take_video_key", mediaUtils.getTargetName());
        data.putExtra("take_video_meta", metaData);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recording) {
            mediaUtils.stopRecordSave();
        }
    }
}
