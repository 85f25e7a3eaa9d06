/*
 * Shows the general settings page: it loads the preferences from XML, binds them to fields and
 * hides the subscribed-only and thumbnail switches when the configuration turns those features
 * off. Each time the page resumes, the username summary is rebuilt from the stored user and
 * private server and the version summary is set. Detaching the fragment asks SettingsActivity to
 * save user settings, so that activity is required as host.
 */
package com.quanovo.btchub.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.settings.settingpreferences.HubSwitchPreference;

public class SettingsGeneralFragment extends PreferenceFragment
{
	private HubSwitchPreference backgroundSyncPref;
	private HubSwitchPreference fileBackgroundSyncPref;
	private HubSwitchPreference subscribedOnlyPref;
	private HubSwitchPreference thumbnailsPref;
	private Preference usernamePref;
	private Preference versionPref;

	@Override
	public void onDetach() {
		super.onDetach();
		((SettingsActivity)getActivity()).saveOnDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_general);

		// Must follow addPreferencesFromResource, because findPreference can only find preferences
		// already on the screen.
		bindPreferences();

		if (!ConfigurationBundlePreferenceContainer.getInstance().hasShowSubscribedOnly()) {
			// Removed from the screen rather than disabled, so the switch is not shown at all.
			getPreferenceScreen().removePreference(subscribedOnlyPref);
		}
		if (!ConfigurationBundlePreferenceContainer.getInstance().areFileThumbnailsEnabled()) {
			getPreferenceScreen().removePreference(thumbnailsPref);
		}
	}

	private void bindPreferences() {

		backgroundSyncPref = (HubSwitchPreference)getPreferenceScreen().findPreference(getString(R.string.pref_background_sync_key));
		usernamePref = getPreferenceScreen().findPreference(getString(R.string.pref_key_general_username));
		fileBackgroundSyncPref = (HubSwitchPreference) getPreferenceScreen().findPreference(getString(R.string.pref_file_background_sync_key));
		subscribedOnlyPref = (HubSwitchPreference) getPreferenceScreen().findPreference(getString(R.string.pref_show_subscribed_only_key));
		thumbnailsPref = (HubSwitchPreference) getPreferenceScreen().findPreference(getString(R.string.pref_file_thumbnails_key));
		versionPref = getPreferenceScreen().findPreference(getString(R.string.pref_key_general_version));
	}

	@Override
	public void onResume() {

		super.onResume();

		// Runs on every resume so the summaries reflect the stored user after changes made
		// elsewhere.
		updateSummaries();
	}

	protected void updateSummaries() {
		String userName = null;
		String email = null;
		User user = HubDataAccess.getInstance().getUser(UserPreferences.getUserId());
		String server = ServerPreferences.getPrivateServer();

		if (user != null) {
			email = user.getEmail();
			userName = user.getFirstName()+" "+user.getLastName();
		}

        userName = TextUtils.isEmpty(userName) ? getString(R.string.error_occurred) : userName;
        email = TextUtils.isEmpty(email) ? getString(R.string.error_occurred) : email;
        server = TextUtils.isEmpty(server) ? "" : "\n"+server;
        // Example: with no stored user and no server, the summary is the error_occurred text on
        // two lines; a non-empty server adds a third line.
        usernamePref.setSummary( userName + "\n" + email + server );
		versionPref.setSummary(App.getVersion());
	}
}
