/*
 * Shows the podcast preferences from XML and keeps the play-mode list's summary equal to its
 * selected entry. onCreatePreferences inflates the screen and caches that preference. onResume
 * refreshes the summary and registers the fragment as a shared-preference listener, and onPause
 * unregisters it. Summaries therefore follow changes only while the fragment is resumed.
 */
package com.mivorio.dev137436.app344456;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
implements SharedPreferences.OnSharedPreferenceChangeListener {
  /**
   * Set in onCreatePreferences and read in onResume; the cast requires the XML entry with this key
   * to be a ListPreference.
   */
  private ListPreference playModePreference;

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    if (this.getPreferenceManager() == null) {
      // Runs only after super.onCreate has set the preference manager. Otherwise it throws.
      throw new RuntimeException("This should be called after super.onCreate.");
    } else {
      // Inflating into the current screen merges the XML into it when one exists, so the result is
      // compared by identity below.
      PreferenceScreen screen = this.getPreferenceManager().inflateFromResource(getContext(), R.xml.podcast_preferences, this.getPreferenceManager().getPreferenceScreen());
      PreferenceScreen oldScreen = this.getPreferenceManager().getPreferenceScreen();
      if (screen != oldScreen) {
        // setPreferenceScreen detaches the old screen, puts in the new one and binds it once.
        setPreferenceScreen(screen);
      }
    }

    playModePreference = (ListPreference) this.getPreferenceManager().getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Requires the stored value to match an entry; otherwise getEntry is null and toString throws.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys with no preference on this screen, or preferences that are not lists, are ignored.
    Preference preference = findPreference(key);
    if (preference instanceof ListPreference) {
      ListPreference listPref = (ListPreference) preference;
      // Unlike onResume, the entry is passed as is, so a null entry clears the summary.
      preference.setSummary(listPref.getEntry());
    }
  }
}
