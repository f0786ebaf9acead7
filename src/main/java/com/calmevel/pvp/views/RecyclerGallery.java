/*
 * Fixes a RecyclerView to a horizontal linear layout that is not reversed, so items run left to
 * right.
 */
package com.calmevel.pvp.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A horizontal list of pictures.
 */
public class RecyclerGallery extends RecyclerView {
    public RecyclerGallery(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
    }

    /**
     * The XML-inflation path sets the same manager after super, so a gallery inflated from a
     * layout scrolls horizontally too.
     */
    public RecyclerGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
    }
}
