package com.TortaVia;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * This override is empty, so calling a() on this fragment does nothing.
	 */
	@Override
	public final void a() {
	}
}
