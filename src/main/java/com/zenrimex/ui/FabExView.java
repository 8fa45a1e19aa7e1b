package com.zenrimex.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The floating button that opens the screen receiver's action menu.
 */
public class FabExView extends FloatingActionButton {
    public FabExView(Context context) {
        super(context);
    }

    public FabExView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FabExView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
