package com.mivorio.dev601399.app650281;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * This empty override gives the fragment no behaviour of its own for a().
     */
    @Override
    public void a() {
    }
}
