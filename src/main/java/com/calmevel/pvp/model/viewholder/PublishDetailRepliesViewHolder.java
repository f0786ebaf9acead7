/*
 * Holds the views of one reply in a post's detail: avatar, author name, floor, content, time, a
 * container for nested replies, and the main-floor view.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;
import android.widget.LinearLayout;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class PublishDetailRepliesViewHolder extends BaseViewHolder {
    public SimpleDraweeView avatar;
    public MyTextView author;
    public MyTextView floor;
    public MyTextView content;
    public MyTextView time;
    public LinearLayout replyContainer;
    public View mainFloor;

    public PublishDetailRepliesViewHolder(View itemView) {
        super(itemView);
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.post_detail_reply_avatar);
        author = (MyTextView) itemView.findViewById(R.id.post_detail_reply_name);
        floor = (MyTextView) itemView.findViewById(R.id.post_detail_reply_floor);
        content = (MyTextView) itemView.findViewById(R.id.post_detail_reply_content);
        time = (MyTextView) itemView.findViewById(R.id.post_detail_reply_time);
        // Cast to LinearLayout, so the layout must declare this id as a LinearLayout or the cast
        // fails at creation.
        replyContainer = (LinearLayout) itemView.findViewById(R.id.post_detail_reply_container);
        mainFloor = itemView.findViewById(R.id.post_detail_reply_main_floor);
    }
}
