/*
 * Finds a playable file for a chat video and plays it in a VideoView with media controls. When no
 * local copy exists, it fetches the file through STSUtils first.
 */
package com.calmevel.pvp.model.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.MediaController;
import android.widget.VideoView;

import com.calmevel.pvp.controller.BaseActivity;
import com.calmevel.pvp.network.response.model.Attachment;
import com.calmevel.pvp.utils.SDCardUtil;
import com.calmevel.pvp.utils.STSUtils;

import java.io.File;

/**
 * Plays a chat video (intent_video_attachment; intent_video_path is its thumbnail). The video is
 * beside the thumbnail, at the attachment's local path, or downloaded into the message cache.
 */
public class PrivateLetterVideoActivity extends BaseActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        Attachment attachment = (Attachment) getIntent().getSerializableExtra("intent_video_attachment");
        // The first place to look is next to the thumbnail, with .jpg swapped for .mp4. For
        // example, abc.jpg becomes abc.mp4 in the same folder.
        File video = new File(getIntent().getStringExtra("intent_video_path").replace(".jpg", ".mp4"));
        if (!video.exists() && attachment.path != null) {
            video = new File(attachment.path);
        }
        if (video.exists()) {
            play(video);
            return;
        }
        // The downloaded file is expected in the message cache under the attachment key, and play
        // runs on that file once the listener reports it is finished.
        final File cached = new File(SDCardUtil.getMessageCache(), attachment.key);
        new STSUtils(new STSUtils.LoadMediaListener() {
            @Override
            public void doBeforeStart() {
            }

            @Override
            public void doWhenFinish(Object position) {
                play(cached);
            }
        }).getMediaFromOss(attachment.key, null);
    }

    private void play(File video) {
        videoView.setVideoPath(video.getPath());
        videoView.start();
    }
}
