/*
 * An empty PreferenceFragmentCompat: its final onCreatePreferences loads no preferences, and
 * subclasses cannot override it.
 */
package com.mivorio.dev137436.app344456;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) 
	{
	}
}
