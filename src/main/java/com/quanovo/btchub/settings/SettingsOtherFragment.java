/*
 * Loads the "other" settings screen from XML, and on detach asks the hosting SettingsActivity to
 * save.
 */
package com.quanovo.btchub.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.quanovo.android.btchub.R;

public class SettingsOtherFragment extends PreferenceFragment {
    @Override
    public void onDetach() {
        super.onDetach();
        ((SettingsActivity)getActivity()).saveOnDetach();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_other);
    }
}
