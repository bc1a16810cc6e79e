/*
 * Activity that hosts the podcast settings fragment under a toolbar set as the action bar with an
 * up button, plus a static helper that reads the default play mode from the default shared
 * preferences. The fragment shows a list preference under the same DEFAULT_PLAY_MODE key.
 */
package com.mivorio.dev137436.app220709;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  /**
   * Falls back to STREAM when no preferences are available or the key is unset; a stored name
   * matching no PlayMode constant makes valueOf throw IllegalArgumentException.
   */
  public static PlayMode getDefaultPlayMode(Context context) {
    PlayMode mode = PlayMode.STREAM;

    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    if (pref != null) {
      String defModeName = pref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
      mode = PlayMode.valueOf(defModeName);
    }
    return mode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);

    getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Notifies AdManager each time the activity leaves the screen.
    AdManager.onActivityStopped(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The up arrow just closes this activity, returning to whichever one started it; the super
      // result is still returned.
      finish();
    }
    return super.onOptionsItemSelected(item);
  }
}
