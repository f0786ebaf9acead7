/*
 * Holds the title and content text views of a profile reply item.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;

public class MyProfileReplyViewHolder extends BaseViewHolder {
    public MyTextView title;
    public MyTextView content;

    public MyProfileReplyViewHolder(View itemView) {
        super(itemView);
        title = (MyTextView) itemView.findViewById(R.id.profile_reply_title);
        content = (MyTextView) itemView.findViewById(R.id.profile_reply_content); 
    }
}
