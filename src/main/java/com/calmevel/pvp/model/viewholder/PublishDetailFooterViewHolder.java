/*
 * Holds the post-detail footer views: the emoji button, icon and container, the emoji panel with
 * its five reaction views, and the comment and review text views. The emoji panel is hidden as
 * soon as the holder is created.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;

public class PublishDetailFooterViewHolder extends BaseViewHolder {
    public View emjBtn;
    public View emjView;
    public View thumbup;
    public View thumbdown;
    public View joy;
    public View scream;
    public View think;
    public ImageView emjIcon;
    public LinearLayout emjContainer;
    public MyTextView comment;
    public MyTextView reviews;

    public MyTextView time;

    public PublishDetailFooterViewHolder(View itemView) {
        super(itemView);
        emjContainer = (LinearLayout) itemView.findViewById(R.id.post_detail_emoji_container);
        emjBtn = itemView.findViewById(R.id.post_detail_emoji_btn);
        emjIcon = (ImageView) itemView.findViewById(R.id.post_detail_emoji_icon);
        emjView = itemView.findViewById(R.id.post_detail_emoji_view);
        // Starts hidden; nothing in this holder shows it again.
        emjView.setVisibility(View.GONE);
        thumbup = itemView.findViewById(R.id.publish_detail_emoji_thumbup);
        thumbdown = itemView.findViewById(R.id.publish_detail_emoji_thumbdown);
        joy = itemView.findViewById(R.id.publish_detail_emoji_joy);
        scream = itemView.findViewById(R.id.publish_detail_emoji_scream);
        think = itemView.findViewById(R.id.publish_detail_emoji_think);
        comment = (MyTextView) itemView.findViewById(R.id.post_detail_comment);
        reviews = (MyTextView) itemView.findViewById(R.id.post_detail_reviews);
    }
}
