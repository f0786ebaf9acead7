/*
 * Holds the board name, title and time text views of a draft list item.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;

public class DraftViewHolder extends BaseViewHolder {
    public MyTextView boardName;
    public MyTextView title;
    public MyTextView time;

    public DraftViewHolder(View itemView) {
        super(itemView);
        // Reads the board_item_comment id, the same id BoardViewHolder binds to its comment field.
        boardName = (MyTextView) itemView.findViewById(R.id.board_item_comment);
        title = (MyTextView) itemView.findViewById(R.id.board_item_title);
        time = (MyTextView) itemView.findViewById(R.id.search_topic_publish_time);
    }
}
