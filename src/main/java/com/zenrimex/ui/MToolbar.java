package com.zenrimex.classroom.ui;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class MToolbar extends Toolbar {
    public MToolbar(Context context) {
        super(context);
    }

    public MToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Keyboard input reaching the toolbar goes through ScreenInputConnection, as it does for
     * MTImageButton.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new ScreenInputConnection(this, false);
    }
}
