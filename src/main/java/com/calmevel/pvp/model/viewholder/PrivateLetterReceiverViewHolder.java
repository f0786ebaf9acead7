/*
 * Holds the views of a received private-letter message row: avatar, text, time, image, video and
 * audio. Its setters size the media views from MetaData, as the sending-side holder does, but with
 * a different fixed video size. Layout params are cast to FrameLayout.LayoutParams, so each view
 * must sit in a FrameLayout.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calmevel.pvp.R;
import com.calmevel.pvp.network.response.model.MetaData;
import com.calmevel.pvp.utils.DisplayMetricsTools;
import com.calmevel.pvp.views.MyTextView;
import com.calmevel.pvp.views.MyVideoView;
import com.facebook.drawee.view.SimpleDraweeView;

public class PrivateLetterReceiverViewHolder extends BaseViewHolder {
    public SimpleDraweeView user_icon;
    public MyTextView text;
    public MyTextView send_time;
    public SimpleDraweeView iv_w_image;
    public MyVideoView video_view;
    public LinearLayout layout_audio;
    public MyTextView tv_audio_duration;

    public PrivateLetterReceiverViewHolder(View itemView) {
        super(itemView);
        user_icon = (SimpleDraweeView) itemView.findViewById(R.id.private_letter_user_icon);
        text = (MyTextView) itemView.findViewById(R.id.private_letter_text);
        send_time = (MyTextView) itemView.findViewById(R.id.send_time);
        iv_w_image = (SimpleDraweeView) itemView.findViewById(R.id.iv_r_image);
        video_view = (MyVideoView) itemView.findViewById(R.id.video_view);
        layout_audio = (LinearLayout) itemView.findViewById(R.id.layout_audio);
        tv_audio_duration = (MyTextView) itemView.findViewById(R.id.tv_audio_duration);
    }

    /**
     * The longer side becomes 200dp and the other side is scaled by the ratio. For example,
     * 600x1200 gives a ratio of 0.5, so the image is 200dp tall and half that wide. A ratio of
     * exactly 1 gives 200dp by 200dp. Null metaData gives a fixed 480x640 pixels. Non-numeric
     * width or height strings fail in Integer.valueOf.
     */
    public void setImgSize(MetaData metaData) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) iv_w_image.getLayoutParams();
        if (metaData != null) {
            int width = Integer.valueOf(metaData.width);
            int height = Integer.valueOf(metaData.height);
            float ratio = (float) width / height;
            if (ratio > 1) {
                lp.width = DisplayMetricsTools.dp2px(200);
                lp.height = (int) (lp.width / ratio);
            } else {
                lp.height = DisplayMetricsTools.dp2px(200);
                lp.width = (int) (lp.height * ratio);
            }
        } else {
            lp.height = 640;
            lp.width = 480;
        }
        iv_w_image.setLayoutParams(lp);
    }

    /**
     * Uses fixed pixel sizes. Only a ratio above 1 gives 640 wide by 480 tall. Every other case,
     * including null metaData, gives 480 wide by 640 tall.
     */
    public void setVideoSize(MetaData metaData) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video_view.getLayoutParams();
        if (metaData != null) {
            int width = Integer.valueOf(metaData.width);
            int height = Integer.valueOf(metaData.height);
            float ratio = (float) width / height;
            if (ratio > 1) {
                lp.width = 640;
                lp.height = 480;
            } else {
                lp.height = 640;
                lp.width = 480;
            }
        } else {
            lp.height = 640;
            lp.width = 480;
        }
        video_view.setLayoutParams(lp);
    }

    /**
     * Cuts the string at its first '.', so "5.9" gives 5. The label shows 5'' and the width is
     * dp2px(80 + 10) = dp2px(90). Null metaData gives 80dp and returns 0. A non-null metaData
     * needs a non-null duration.
     */
    public int setAudioDuration(MetaData metaData) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) layout_audio.getLayoutParams();
        int duration = 0;
        if (metaData != null) {
            String strDuration = metaData.duration;
            if (strDuration.contains(".")) {
                int index = strDuration.indexOf(".");
                strDuration = strDuration.substring(0, index);
            }
            duration = Integer.valueOf(strDuration);
            tv_audio_duration.setText(duration + "''");
            lp.width = DisplayMetricsTools.dp2px(80 + duration * 2);
        } else {
            lp.width = DisplayMetricsTools.dp2px(80);
        }
        layout_audio.setLayoutParams(lp);
        return duration;
    }
}
