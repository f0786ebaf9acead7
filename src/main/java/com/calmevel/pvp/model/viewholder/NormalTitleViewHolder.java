/*
 * Holds the title text and image of a plain title item.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;
import android.widget.ImageView;

import com.calmevel.pvp.R;
import com.calmevel.pvp.views.MyTextView;

public class NormalTitleViewHolder extends BaseViewHolder {
    public MyTextView title;
    public ImageView titleImg;
    /**
     * Hides the base class's slider field. Both are assigned the view found at item_slider, so
     * either reference gives the same view.
     */
    public View slider;

    public NormalTitleViewHolder(View itemView) {
        super(itemView);
        title = (MyTextView) itemView.findViewById(R.id.normal_title_item_title);
        slider = itemView.findViewById(R.id.item_slider);
        titleImg = (ImageView) itemView.findViewById(R.id.normal_title_item_img);
    }
}
