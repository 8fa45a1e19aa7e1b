/*
 * A toolbar that can act as a fragment container for its own view id. attachFragment and setupWith
 * both delegate to showFragment, so all three calls behave the same.
 */
package com.zenrimex.ui;

import android.content.Context;
import androidx.appcompat.widget.Toolbar;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.dialogs.InputView;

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
     * Keyboard input reaching the toolbar goes through InputView, as it does for
     * MTImageButton.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        return new InputView(this, false);
    }

    public void showFragment(FragmentActivity activity, Fragment fragment, String tag) {
        // The toolbar's own id is the container, so it needs an id and must sit in the activity's
        // layout. commit() only schedules the transaction, so the fragment appears on a later
        // pass.
        activity.getSupportFragmentManager().beginTransaction().replace(getId(), fragment, tag).commit();
    }

    /**
     * Same effect as showFragment.
     */
    public void attachFragment(FragmentActivity activity, Fragment fragment, String tag) {
        showFragment(activity, fragment, tag);
    }

    public void setupWith(FragmentActivity activity, Fragment fragment, String tag) {
        showFragment(activity, fragment, tag);
    }
}
