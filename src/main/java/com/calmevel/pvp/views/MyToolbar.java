/*
 * Subclasses the support Toolbar with only a code constructor and an XML-inflation constructor,
 * each passing straight to the superclass.
 */
package com.calmevel.pvp.views;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The app's toolbar.
 */
public class MyToolbar extends Toolbar {
    public MyToolbar(Context context) {
        super(context);
    }

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
