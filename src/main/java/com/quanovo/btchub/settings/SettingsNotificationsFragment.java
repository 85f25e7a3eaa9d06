/*
 * Shows the notification settings screen and keeps each preference's summary showing the name of
 * its stored mode. A mode is stored in BasePreferences as a number string. That number is parsed
 * and used as an index into notification_modes_strings. onResume refreshes every summary and then
 * starts listening for changes, and onPause stops listening, so updates arrive only while the
 * screen is in front. On detach, the host activity, which must be a SettingsActivity for the cast
 * to work, is asked to save.
 */
package com.quanovo.btchub.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;

public class SettingsNotificationsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onDetach() {
        super.onDetach();
        ((SettingsActivity)getActivity()).saveOnDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_notifications);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Callbacks can still arrive after the fragment leaves its activity, and getString and
        // getResources need it to be attached.
        if(!isAdded())
            return;

        // Only these six notification keys are handled, and keys match without regard to case.
        if(key.equalsIgnoreCase(getString(R.string.pref_notific_when_annotation_key)) ||
                key.equalsIgnoreCase(getString(R.string.pref_notific_when_comment_on_story_i_commented_key)) ||
                key.equalsIgnoreCase(getString(R.string.pref_notific_when_story_created_subscribed_key)) ||
                key.equalsIgnoreCase(getString(R.string.pref_notific_when_story_written_commented_key)) ||
                key.equalsIgnoreCase(getString(R.string.pref_notific_when_user_subscribes_my_story_key)) ||
                key.equalsIgnoreCase(getString(R.string.pref_notific_subscribed_content_only_key))) {
            Preference preference = findPreference(key);
            // A missing key reads as "0", the first mode name; a stored "2" selects the third
            // entry of the array.
            int state = Integer.parseInt(BasePreferences.getInstance().getString(key, "0"));
            if (preference != null)
                preference.setSummary(getResources().getStringArray(R.array.notification_modes_strings)[state]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries are rebuilt before the listener is registered, so changes made while the
        // screen was paused still show.
        updateSummaries();
        BasePreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BasePreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    protected void updateSummaries(){
        // Every top-level preference on this screen is expected to hold a mode number under its
        // key, since each one is parsed without a key check.
        int prefsCount = getPreferenceScreen().getPreferenceCount();
        for(int i = 0; i < prefsCount; i++)
        {
            Preference pref = getPreferenceScreen().getPreference(i);
            String key = pref.getKey();
            int modeValue = Integer.parseInt(BasePreferences.getInstance().getString(key, "0"));
            pref.setSummary(getResources().getStringArray(R.array.notification_modes_strings)[modeValue]);
        }
    }
}
