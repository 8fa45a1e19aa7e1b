/*
 * Shows the app's settings screen from a preference resource and keeps the two effect list
 * summaries in step with their stored values. onCreate loads the preferences, hooks the landscape
 * option and registers for preference changes, and onDestroy unregisters. When AdManager reports
 * the app as not unlocked, the effect lists and the stealth option are disabled and get an
 * explanatory summary instead.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceManager;

import app.connection2.AdManager;
import app.connection2.DrawableRes;
import app.connection2.FourthResIds;
import app.connection2.StringIds;
import app.connection2.ThirdResIds;
import app.crypto.AndroidUtils;

public class SettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference screenShareEffectPref;
	private ListPreference remoteDesktopEffectPref;

	/**
	 * Applies the orientation setting and returns false so the click is not marked as consumed.
	 */
	private boolean onLandscapeClicked(Preference preference) {
		AndroidUtils.applyOrientationPreference(getActivity());
		return false;
	}

	public static SettingsFragment newInstance()
	{
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Left empty; the preferences are added in onCreate instead.
	 */
	@Override
	public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey)
	{}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		addPreferencesFromResource(ThirdResIds.settings);
		// These keys must match the preference resource; findPreference returns null otherwise and
		// the calls below fail.
		screenShareEffectPref = (ListPreference)findPreference("screenshare_effect_list_preference");
		remoteDesktopEffectPref = (ListPreference)findPreference("remotedesktop_effect_list_preference");
		final CheckBoxPreference stealth =
				(CheckBoxPreference)findPreference("stealth_mode");

		final SettingsFragment fragment = this;

		Preference pref = findPreference("enable_landscape");
		pref.setOnPreferenceClickListener(p -> fragment.onLandscapeClicked(p));

		// Paired with the unregister in onDestroy; the default preferences are the store the list
		// preferences write to.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(this);

		if (!AdManager.isUnlocked(getActivity()))
		{
			// The summary is the unavailable message followed by a shared suffix.
			String text = getText(StringIds.effectsUnavailable) +
					getText(StringIds.unavailableSuffix).toString();
			screenShareEffectPref.setSummary(text);
			remoteDesktopEffectPref.setSummary(text);
			text = getText(StringIds.stealthModeUnavailable) +
					getText(StringIds.unavailableSuffix).toString();
			stealth.setSummaryOff(text);

			remoteDesktopEffectPref.setEnabled(false);
			screenShareEffectPref.setEnabled(false);
			stealth.setEnabled(false);
		}
		else
		{
			// Entries are assigned only when unlocked; the summary then shows the entry matching
			// the stored value.
			screenShareEffectPref.setEntries(FourthResIds.effectEntries);
			screenShareEffectPref.setEntryValues(FourthResIds.effectEntryValues);
			remoteDesktopEffectPref.setEntries(FourthResIds.effectEntries);
			remoteDesktopEffectPref.setEntryValues(FourthResIds.effectEntryValues);

			screenShareEffectPref.setSummary(screenShareEffectPref.getEntry());
			remoteDesktopEffectPref.setSummary(remoteDesktopEffectPref.getEntry());

			stealth.setEnabled(true);
		}
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The background is applied only when the superclass produced a view.
		if (view != null)
			view.setBackgroundResource(DrawableRes.settingsBackground);

		return view;
	}

	@Override
	public void onDestroy()
	{
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Clears every item so the settings screen shows no options menu entries.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
	}

	@Override public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences,
			String key )
	{
		ListPreference pref = null;

		// Only the two effect lists are tracked; changes to any other key are ignored.
		if (key.equals("screenshare_effect_list_preference"))
			pref = screenShareEffectPref;
		else if (key.equals("remotedesktop_effect_list_preference"))
			pref = remoteDesktopEffectPref;
		else return;

		pref.setSummary(pref.getEntry());
	}
}
