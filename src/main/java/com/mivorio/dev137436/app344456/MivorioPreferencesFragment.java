package com.mivorio.dev137436.app344456;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{

	/**
	 * The body is empty, so calling this has no effect.
	 */
	@Override
	public final void a() 
	{
	}
}
