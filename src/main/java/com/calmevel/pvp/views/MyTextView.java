/*
 * Subclasses AppCompatTextView with only a code constructor and an XML-inflation constructor, each
 * passing straight to the superclass.
 */
package com.calmevel.pvp.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The app's text view.
 */
public class MyTextView extends AppCompatTextView {
    public MyTextView(Context context) {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
