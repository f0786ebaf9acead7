/*
 * Holds the profile header views: edit button, avatar, name, tag, level, and post and reply
 * counts. The edit button's background is tinted as soon as the holder is created.
 */
package com.calmevel.pvp.model.viewholder;

import android.graphics.PorterDuff;
import android.view.View;

import com.calmevel.pvp.MainApplication;
import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyButton;
import com.calmevel.pvp.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class MyProfileHeadViewHolder extends BaseViewHolder {
    public MyButton edit;
    public SimpleDraweeView avatar;
    public MyTextView name;
    public MyTextView tag;
    public MyTextView level;
    public MyTextView post;
    public MyTextView reply;

    public MyProfileHeadViewHolder(View itemView) {
        super(itemView);
        edit = (MyButton) itemView.findViewById(R.id.profile_edit_btn);
        // SRC mode ignores the drawable's own colours, so every pixel of the background takes the
        // black colour read from the application's resources.
        edit.getBackground().setColorFilter(MainApplication.getApp().getResources().getColor(R.color.black),
                PorterDuff.Mode.SRC);
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.profile_avatar);
        name = (MyTextView) itemView.findViewById(R.id.profile_name);
        tag = (MyTextView) itemView.findViewById(R.id.profile_tag);
        level = (MyTextView) itemView.findViewById(R.id.profile_level);
        post = (MyTextView) itemView.findViewById(R.id.profile_post);
        reply = (MyTextView) itemView.findViewById(R.id.profile_reply);
    }
}
