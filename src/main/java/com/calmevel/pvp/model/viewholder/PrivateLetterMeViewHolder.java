/*
 * Holds the views of a private-letter message row that has a send progress bar and a failure icon,
 * together with text, time, avatar, image, video and audio views. Three setters size the image,
 * video and audio views from a MetaData object and apply the new layout params. They assume each
 * view sits in a FrameLayout, because the params are cast to FrameLayout.LayoutParams.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.calmevel.pvp.R;
import com.calmevel.pvp.network.response.model.MetaData;
import com.calmevel.pvp.utils.DisplayMetricsTools;
import com.calmevel.pvp.views.MyTextView;
import com.calmevel.pvp.views.MyVideoView;
import com.facebook.drawee.view.SimpleDraweeView;

public class PrivateLetterMeViewHolder extends BaseViewHolder {
    public SimpleDraweeView iv_w_image;
    public SimpleDraweeView user_icon;
    public ProgressBar progress;
    public MyTextView text;
    public MyTextView send_time;
    public ImageView send_failure;
    public MyVideoView video_view;
    public LinearLayout layout_audio;
    public MyTextView tv_audio_duration;

    public PrivateLetterMeViewHolder(View itemView) {
        super(itemView);
        progress = (ProgressBar) itemView.findViewById(R.id.progress);
        text = (MyTextView) itemView.findViewById(R.id.private_letter_text);
        send_time = (MyTextView) itemView.findViewById(R.id.send_time);
        send_failure = (ImageView) itemView.findViewById(R.id.private_letter_send_failure);
        user_icon = (SimpleDraweeView) itemView.findViewById(R.id.private_letter_user_icon);
        iv_w_image = (SimpleDraweeView) itemView.findViewById(R.id.iv_m_image);
        video_view = (MyVideoView) itemView.findViewById(R.id.video_view);
        layout_audio = (LinearLayout) itemView.findViewById(R.id.layout_audio);
        tv_audio_duration = (MyTextView) itemView.findViewById(R.id.tv_audio_duration);
    }

    /**
     * Sizes the image from the aspect ratio width/height. The longer side becomes 200dp and the
     * other side is scaled to match. For example, 1200x600 gives a ratio of 2, so the image is
     * 200dp wide and half that tall. A square image takes the else branch and is 200dp by 200dp.
     * Null metaData gives a fixed 480x640 pixels with no dp conversion. The width and height
     * strings must parse as integers. A height of 0 makes the ratio infinite, which gives a height
     * of 0.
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
     * Chooses between two fixed pixel sizes and does not scale by density. Only a ratio above 1
     * gives 525 wide by 393 tall. Square, portrait and null metaData all give 393 wide by 525
     * tall.
     */
    public void setVideoSize(MetaData metaData) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video_view.getLayoutParams();
        if (metaData != null) {
            int width = Integer.valueOf(metaData.width);
            int height = Integer.valueOf(metaData.height);
            float ratio = (float) width / height;
            if (ratio > 1) {
                lp.width = 525;
                lp.height = 393;
            } else {
                lp.height = 525;
                lp.width = 393;
            }
        } else {
            lp.height = 525;
            lp.width = 393;
        }
        video_view.setLayoutParams(lp);
    }

    /**
     * Keeps the integer part of the duration string, so "12.7" becomes 12. The label then shows
     * 12'' and the bar width is dp2px(80 + 24) = dp2px(104). Null metaData leaves the label
     * unchanged, sets an 80dp width and returns 0. A non-null metaData must carry a non-null
     * duration.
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
