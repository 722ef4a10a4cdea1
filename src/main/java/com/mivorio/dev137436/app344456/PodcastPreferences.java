/*
 * Hosts the podcast settings screen. onCreate inflates the layout, swaps
 * PodcastPreferencesFragment into its content container, and sets up the toolbar as an action bar
 * with up navigation. onStop notifies AdManager. The static getDefaultPlayMode reads
 * DEFAULT_PLAY_MODE, the key the fragment looks up for its play-mode preference.
 */
package com.mivorio.dev137436.app344456;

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
   * Returns STREAM when nothing is stored; a stored string that names no PlayMode constant makes
   * valueOf throw IllegalArgumentException.
   */
  public static PlayMode getDefaultPlayMode(Context context) {
    PlayMode playMode = PlayMode.STREAM;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    if (prefs != null) {
      playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
    }
    return playMode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.podcast_preferences_layout);

    getSupportFragmentManager()
      .beginTransaction()
      .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
      .commit();

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    // The action bar is configured only if one exists, e.g. not when the layout has no toolbar and
    // the theme supplies none.
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.invalidateOptionsMenu();
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      // Up finishes the activity, then the item still goes to super, whose return value is what
      // the caller gets.
      case android.R.id.home:
        finish();
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    AdManager.onActivityStop(this);
  }
}
