/*
 * Holds the item_slider_view of a slider item.
 */
package com.calmevel.pvp.model.viewholder;

import android.view.View;

import com.calmevel.pvp.R;

public class SliderViewHolder extends BaseViewHolder{
    public View sliderView;
    public SliderViewHolder(View itemView) {
        super(itemView);
        sliderView = itemView.findViewById(R.id.item_slider_view);
    }
}
