/*
 * Settings screen: it applies the saved orientation and app theme, shows a toolbar with a back
 * arrow, and places a SettingsFragment in the fragment container.
 */
package com.zenrimex.core;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.connection2.DrawableRes;
import app.connection2.LayoutIds;
import resources.StyleRes;
import app.connection2.ViewIds;
import app.crypto.AndroidUtils;
import app.dialogs.SettingsFragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

public final class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are set before super.onCreate so they are in effect before any
        // view is built.
        AndroidUtils.applyOrientationPreference(this);
        setTheme(StyleRes.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_settings);
       // The toolbar must be installed as the action bar before getSupportActionBar can return it.
       setSupportActionBar((Toolbar) findViewById(ViewIds.toolbar));
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(DrawableRes.ic_arrow_back);
        }
        FragmentManager fragmentManage = getFragmentManager();
        FragmentTransaction fragTransaction = fragmentManage.beginTransaction();
        // replace swaps out whatever fragment the container already holds; this uses the platform
        // FragmentManager, not the support one.
        fragTransaction.replace(ViewIds.fragment_container, SettingsFragment.newInstance());
        fragTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");

        // The toolbar's up arrow only closes this screen, and the item is still passed to super,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
