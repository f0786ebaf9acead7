package com.calmevel.pvp.model.viewholder.cards;

/**
 * One item of a card list. type picks the view holder; spacers use dividerHeight (px) and
 * dividerColor (a colour value).
 */
public class BaseCard {
    public int type;
    public int dividerHeight;
    public int dividerColor;
}
