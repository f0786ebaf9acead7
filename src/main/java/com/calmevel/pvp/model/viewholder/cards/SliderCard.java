package com.calmevel.pvp.model.viewholder.cards;

import com.calmevel.pvp.MainApplication;

/**
 * A spacer (type 100) of the given height in px, filled with the colour resource colorRes.
 */
public class SliderCard extends BaseCard {
    public SliderCard(int height, int colorRes) {
        this.type = 100;
        this.dividerHeight = height;
        this.dividerColor = MainApplication.getApp().getResources().getColor(colorRes);
    }
}
