/*
 * Holds the title, content, comment and publish-time text views of a topic search result.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;

public class SearchTopicViewHolder extends BaseViewHolder {
    public MyTextView search_topic_title;
    public MyTextView search_topic_content;
    public MyTextView search_topic_comment;
    public MyTextView time;

    public SearchTopicViewHolder(View itemView) {
        super(itemView);
        search_topic_title = (MyTextView) itemView.findViewById(R.id.search_topic_title);
        search_topic_content = (MyTextView) itemView.findViewById(R.id.search_topic_content);
        search_topic_comment = (MyTextView) itemView.findViewById(R.id.search_topic_comment);
        // Reads the same search_topic_publish_time id that the board and draft holders use for
        // their time fields.
        time = (MyTextView) itemView.findViewById(R.id.search_topic_publish_time);
    }
}
