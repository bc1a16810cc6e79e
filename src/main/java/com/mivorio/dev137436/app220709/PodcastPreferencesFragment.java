package com.mivorio.dev137436.app220709;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Must run after super.onCreate, because it needs this.a and throws otherwise.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        // Inflate the preference screen and attach it to the manager
        PreferenceScreen screen = this.a.a(d, this.a.c);
        PreferenceManager preferenceManager = this.a;
        boolean changed;
        // The old screen gets l() before it is replaced, and only when the screen actually
        // changes.
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = screen;
            changed = true;
        } else {
            changed = false;
        }
        // Request binding of the new screen once the fragment is initialised
        if (changed && screen != null) {
            b = true;
            // Message 1 is posted only if c is set and none is already queued, so repeated calls
            // do not stack binds.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Same key that PodcastPreferences.getDefaultPlayMode reads. The cast requires that entry
        // to be a ListPreference.
        playModePreference = (ListPreference) this.a.c.b("DEFAULT_PLAY_MODE");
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

        // Depends on a() having set playModePreference, and f() must not be null here.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (null != sharedPreferences) {
            // Registered in onResume and removed in onPause, so changes are handled only while the
            // screen is active.
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no preference on this screen are ignored, and only list preferences are
        // updated.
        Preference preference = a(key);
        if (null != preference) {
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                preference.a(listPreference.f());
            }

        }
    }
}
