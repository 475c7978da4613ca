/*
 * Preference screen that mirrors the "uninstall_monitor_switch" checkbox into PropStore and opens
 * the market listing from the rating entry. onCreate loads the checkbox state from PropStore and,
 * when the key is present, overrides the preference's own stored value. onPreferenceChange writes
 * each change back and saves it. A rating click opens a market URI for this package, with a toast
 * when no app can handle it.
 */
package cn.garrerex.sdclean;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private PropStore settingsStore;
	private CheckBoxPreference uninstallMonitorPreference;

	@SuppressLint("NewApi") 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingsStore = PropStore.getInstance(getApplicationContext());
		addPreferencesFromResource(R.xml.settings);
		uninstallMonitorPreference = (CheckBoxPreference) findPreference("uninstall_monitor_switch");
		uninstallMonitorPreference.setOnPreferenceChangeListener(this);
		// When PropStore has no entry, the checkbox keeps the value the preference framework
		// loaded.
		if (settingsStore.properties
				.containsKey("uninstall_monitor_switch")) {
			uninstallMonitorPreference
					.setChecked(Boolean
							.parseBoolean(settingsStore.properties
									.getProperty("uninstall_monitor_switch")));
		}
	}

	/**
	 * Stores the new value as "true" or "false" text, the form that parseBoolean reads back in
	 * onCreate; returning true lets the checkbox accept the change.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if ("uninstall_monitor_switch".equals(preference.getKey())) {
			settingsStore.properties.put("uninstall_monitor_switch",
					newValue.toString());
			settingsStore.save();
		}
		return true;
	}
	@SuppressLint("SdCardPath") 
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		boolean processed = false;
		if ("setting_about_play_rating_id".equals(preference.getKey())) {
			try {
				Uri marketUri = Uri.parse("market://details?id="
						+ getApplicationContext().getPackageName());
				startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
			} catch (ActivityNotFoundException exception) {
				Toast.makeText(getApplicationContext(),
						"Couldn't launch the market !", Toast.LENGTH_SHORT)
						.show();
			}
			// Set even when the launch failed, so the superclass never handles this click.
			processed = true;
		} else {
			processed = super
					.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return processed;
	}
}
