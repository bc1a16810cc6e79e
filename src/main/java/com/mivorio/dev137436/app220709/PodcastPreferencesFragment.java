/*
 * Shows the podcast preference screen and keeps list summaries showing the chosen entry's label.
 * onResume sets the play mode summary and registers this fragment as a shared-preference listener;
 * onPause unregisters it, so summaries update only while the screen is visible.
 */
package com.mivorio.dev137436.app220709;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != sharedPreferences) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Depends on onCreatePreferences having set playModePreference, and getEntry() must not be
        // null here.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != sharedPreferences) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key from the default preferences arrives here; keys not on this screen give null and
        // are ignored.
        Preference preference = findPreference(key);
        if (null != preference) {
            // Only list preferences get summaries: getEntry gives the label matching the stored
            // value, or null if none matches, which clears the summary.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            }

        }
    }
}
