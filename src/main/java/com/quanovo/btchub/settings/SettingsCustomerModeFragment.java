/*
 * Shows the customer-mode settings from XML and fills the description preference's summary with
 * the configured customer name, or an empty name when no custom names are set.
 */
package com.quanovo.btchub.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;

public class SettingsCustomerModeFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_customer_mode);

		ConfigurationBundlePreferenceContainer.CustomNames customNames = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();
		// The summary is set once in onCreate and is not refreshed if the custom names change
		// later.
		getPreferenceScreen().findPreference(getString(R.string.pref_customer_mode_description_key)).setSummary(
				String.format(	getString(R.string.customer_mode_description), 
								customNames != null ? customNames.getCustomerName() : ""));
    }
}
