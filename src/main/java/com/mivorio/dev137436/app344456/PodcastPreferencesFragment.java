package com.mivorio.dev137436.app344456;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference playModePreference;

  @Override
  public final void a() {
    if (this.a_4 == null) {
      // Runs only after super.onCreate has set a_4. Otherwise it throws.
      throw new RuntimeException("This should be called after super.onCreate.");
    } else {
      PreferenceScreen screen = this.a_4.a(d_3, this.a_4.c);
      PreferenceManager manager = this.a_4;
      PreferenceScreen oldScreen = manager.c;
      boolean changed = false;
      if (screen != oldScreen) {
        // The old screen's l() is called before it is replaced.
        if (manager.c != null) {
          manager.c.l();
        }
        manager.c = screen;
        changed = true;
      }
      if (changed && screen != null) {
        b = true;
        // Message 1 is posted only if none is already pending, so repeated calls don't queue
        // duplicates.
        if (c_3 && !e.hasMessages(1)) {
          e.obtainMessage(1).sendToTarget();
        }
      }
    }

    // onResume relies on this lookup having run.
    playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(prefs != null) {
      // Pairs with the registration in onResume, so changes are heard only while the fragment is
      // resumed.
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refreshes the shown value once, since changes made while paused were not heard.
    playModePreference.a((CharSequence) playModePreference.f().toString());
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if(prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference preference = a(key);
    // Only list preferences are refreshed. Other keys are ignored.
    if (preference instanceof ListPreference) {
      ListPreference listPref = (ListPreference) preference;
      preference.a(listPref.f());
    }
  }
}
