/*
 * Base RecyclerView holder that looks up the slider and top-slider views for every item layout;
 * either is null when the layout lacks its id.
 */
package com.calmevel.pvp.model.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calmevel.pvp.R;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public View slider;
    public View sliderTop;

    public BaseViewHolder(View itemView) {
        super(itemView);
        slider = itemView.findViewById(R.id.item_slider);
        sliderTop = itemView.findViewById(R.id.item_slider_top);
    }
}
