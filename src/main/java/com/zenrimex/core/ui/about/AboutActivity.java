package com.zenrimex.core.ui.about;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import core.Drawables;
import app.connection2.LayoutIds;
import core.Styles;
import app.connection2.ViewIds;

import e.a_2;
import e.d_2;

/**
 * Theme, action bar and home handling are set up here; no layout logic beyond that.
 */
public final class AboutActivity extends d_2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so the window is built with it.
        setTheme(Styles.appTheme);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_about);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        S(toolbar);

        a_2 actionBar = K();
        if (actionBar != null) {
            actionBar.s(true);
        }

        actionBar = K();
        if (actionBar != null) {
            actionBar.u(Drawables.about);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow closes this screen; other items fall through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
