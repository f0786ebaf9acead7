/*
 * Holds the post-detail header views: title, author avatar, author name, alias and time.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public class PublishDetailHeaderViewHolder extends BaseViewHolder {
    public MyTextView title;
    public SimpleDraweeView avatar;
    public MyTextView author;
    public MyTextView alias;
    public MyTextView time;

    public PublishDetailHeaderViewHolder(View itemView) {
        super(itemView);
        title = (MyTextView) itemView.findViewById(R.id.post_detail_title);
        avatar = (SimpleDraweeView) itemView.findViewById(R.id.post_detail_avatar);
        author = (MyTextView) itemView.findViewById(R.id.post_detail_author);
        alias = (MyTextView) itemView.findViewById(R.id.post_detail_author_alias);
        time = (MyTextView) itemView.findViewById(R.id.post_detail_time);
    }
}
