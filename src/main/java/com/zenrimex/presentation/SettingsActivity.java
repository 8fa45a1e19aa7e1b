package com.zenrimex.presentation;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows the settings screen. onCreate applies a theme without a built-in action bar and passes the
 * layout's toolbar to S. It adjusts the object returned by K only when that object is non-null. It
 * then swaps a PreferenceFragment built from the preferences XML into the content container.
 * Selecting the home item finishes the activity.
 */
public class SettingsActivity extends e.d_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies before any views are created.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        S(toolbar);

        e.a_2 actionBar = K();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.w(true);
            actionBar.u(R.drawable.ic_arrow_back_white_36px);
        }

        SettingsFragment settingsFragment = SettingsFragment.newInstance();
        // Uses the platform fragment manager because SettingsFragment extends
        // android.preference.PreferenceFragment, not an androidx fragment.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content, settingsFragment)
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        public static SettingsFragment newInstance() {
            return new SettingsFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // After finishing, the item is still passed to super, and super's result is returned.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
