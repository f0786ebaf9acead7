/*
 * Subclasses AppCompatButton with only a code constructor and an XML-inflation constructor, each
 * passing straight to the superclass.
 */
package com.calmevel.pvp.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The app's button.
 */
public class MyButton extends AppCompatButton {
    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
