/*
 * Holds the comment, title, author and time text views of a board list item, along with its two
 * slider views.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;

public class BoardViewHolder extends BaseViewHolder {
    public MyTextView comment;
    public MyTextView title;
    public MyTextView author;
    public MyTextView time;
    public View item_slide;
    public View item_slideer_top;

    public BoardViewHolder(View itemView) {
        super(itemView);
        comment = (MyTextView) itemView.findViewById(R.id.board_item_comment);
        title = (MyTextView) itemView.findViewById(R.id.board_item_title);
        author = (MyTextView) itemView.findViewById(R.id.board_item_author);
        time = (MyTextView) itemView.findViewById(R.id.search_topic_publish_time);
        // These look up the same ids as the base class's slider and sliderTop, so both pairs refer
        // to the same two views.
        item_slide = itemView.findViewById(R.id.item_slider);
        item_slideer_top = itemView.findViewById(R.id.item_slider_top);
    }
}
