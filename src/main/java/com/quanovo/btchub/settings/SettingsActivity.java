/*
 * Hosts the settings headers and their fragments under a toolbar, drops headers the device or
 * configuration does not support, and syncs notification and privacy preferences to the server.
 * Headers are built in onBuildHeaders, or copied from the adapter if that has not run, then
 * wrapped in HeaderAdapter. Changes are saved by SaveSettingsTask when a settings fragment
 * detaches, as SettingsGeneralFragment does, or before sign-out. The task runs at once when the
 * network is up and is otherwise queued on the application. The activity re-tints itself only
 * while started.
 */
package com.quanovo.btchub.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.api2.apis.UserApis;
import com.quanovo.btchub.authentication.LogoutManager;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.IntentHelper;
import com.quanovo.btchub.common.utils.CrashReporter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.fileviewer.WebActivity;
import com.quanovo.btchub.screenlock.ControlSettingsActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("deprecation") // PreferenceActivity
public class SettingsActivity extends ControlSettingsActivity implements TintChangeListener
{
	/**
	 * Holds the same list object that onBuildHeaders filtered, so onGetInitialHeader and
	 * setListAdapter see the removals.
	 */
	private List<Header> headers;
	
	/**
	 * Set when sign-out is confirmed.
	 */
	private boolean signingOut = false;
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		
		loadHeadersFromResource(R.xml.setting_headers, target);
		headers = target;
		// An explicit Iterator is used so headers can be removed while the list is walked. The
		// screen-lock header is dropped when isPreKitKat is false, and the sign-out and service
		// headers when the configuration has no logout.
		for (Iterator<Header> iterator = target.iterator(); iterator.hasNext();) {
			Header header = iterator.next();
			if (header.id == R.id.setting_header_screenlock) {
				if (!GeneralPreferences.isPreKitKat) {
					iterator.remove();
				}
			} else if (header.id == R.id.setting_header_signout || header.id == R.id.setting_header_service) {
				if (!ConfigurationBundlePreferenceContainer.getInstance().hasLogout()) {
					iterator.remove();
				}
			}
		}
	}
	
	@Override
	public Header onGetInitialHeader() {
		// Picks the second remaining header, so at least two must survive the filtering above.
		return headers.get(1);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Registered in onStart and removed in onStop, so tint changes are applied only while the
		// activity is visible.
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this); 
	}
	
	@Override
	public void onStop() {
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this); 
	}

	@Override
	public void onTintChanged() {
		ColorTinter.getInstance().tintActivity(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Insert the toolbar at the top of the layout that holds the header list
		LinearLayout parent = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		View view = LayoutInflater.from(this).inflate(R.layout.act_toolbar, parent, false);
		parent.addView(view, 0);

		Toolbar topToolBar = (Toolbar)view.findViewById(R.id.toolbar);
		setSupportActionBar(topToolBar);
		getSupportActionBar().setTitle(R.string.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		int itemId = item.getItemId();
		switch (itemId) { 
			case android.R.id.home:
				// Up navigation simply closes settings.
				finish();
				break;
			default:
		}
		// Returns true for every item, the ones not handled here included.
		return true;
	}
	
	private void confirmSignOut() {
		HubAlertDialog dialog = new HubAlertDialog(this);
		dialog.setTitle(getString(R.string.sign_out));
		dialog.setMessage(getString(R.string.message_sign_out_question));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Push the user settings to the server before logging out
						signingOut = true;
						SaveSettingsTask saveSettingsTask = new SaveSettingsTask();
						saveSettingsTask.execute();
						
						LogoutManager.getInstance().startLogoutActivity(SettingsActivity.this);
					}
				});
			}
		});

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		dialog.show();
	}

	@Override
	public void onHeaderClick(Header header, int position) {
		if (header.id == R.id.setting_header_email) {
			
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
			// Uses the configured support email when one is set and falls back to the string
			// resource when it is null.
			String supportEmails = ConfigurationBundlePreferenceContainer.getInstance().getSupportEmail();
			if (supportEmails == null) {
				supportEmails = getResources().getString(R.string.support_email);
			}
	        intent.setData(Uri.parse("mailto:"+supportEmails));
	        IntentHelper.createChooserDialogForIntent(this, intent, null, 0, null).showOrStart();
		} else if (header.id == R.id.setting_header_signout) {
			confirmSignOut();
		} else if (header.id == R.id.setting_header_eula) {
            // The agreement page opens inside the app's WebActivity instead of an outside browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/eula"), this, WebActivity.class);
            startActivity(intent);		
		} else {
			// Any other header opens its fragment in the standard way, and isValidFragment checks
			// the fragment name first.
			super.onHeaderClick(header, position);
		}
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		// Covers the case where the framework supplies an adapter before onBuildHeaders has filled
		// headers, by copying its items into a list.
		if (headers == null) {
			headers = new ArrayList<Header>();
			int headerCount = adapter.getCount();
			for (int i = 0; i < headerCount; i++) {
				headers.add((Header) adapter.getItem(i));
			}
		}
		// Every header list is shown through HeaderAdapter instead of the default adapter.
		super.setListAdapter(new HeaderAdapter(this, headers));
	}
	
	public void saveUserSettings() {
		// Persist the changes to user settings
		SaveSettingsTask saveSettingsTask = new SaveSettingsTask();
		if (DeviceUtils.isNetworkAvailable(this)) {
			saveSettingsTask.execute();
		} else {
			((App)this.getControlApplication()).addNetworkTask("saveUserSettingsTask", saveSettingsTask);
		}
	}
	
	class SaveSettingsTask extends AsyncTask<Object, Void, ApiResponse2> {
		@Override
		protected ApiResponse2 doInBackground(Object... params) {

			return syncSettings(params);
		}

		@Override
		protected void onPostExecute(ApiResponse2 response) {
			logFailure(response);
		}
		
		protected ApiResponse2 syncSettings(Object... params) {
			
			HubAPI api = UserApis.saveUserSettings();
			// Each notification preference is sent as a string and defaults to "0" when it is
			// unset; the private-activity flag is sent as a boolean.
			api.setString(HubAPI.API_FIELD.STORY_COMMENTED_AUTHOR, GeneralPreferences.getPreference(GeneralPreferences.notificWhenStoryWrittenCommentedKey, "0"));
			api.setString(HubAPI.API_FIELD.STORY_COMMENTED_CONTRIBUTOR, GeneralPreferences.getPreference(GeneralPreferences.notificWhenCommentOnCommentedStoryKey, "0"));
			api.setString(HubAPI.API_FIELD.STORY_CREATED_SUBSCRIBED, GeneralPreferences.getPreference(GeneralPreferences.notificWhenStoryCreatedSubscribedKey, "0"));
			api.setString(HubAPI.API_FIELD.STORY_ANNOTATED_SUBSCRIBED, GeneralPreferences.getPreference(GeneralPreferences.notificWhenAnnotationKey, "0"));
			api.setString(HubAPI.API_FIELD.STORY_USER_SUBSCRIBED, GeneralPreferences.getPreference(GeneralPreferences.notificWhenUserSubscribesMyStoryKey, "0"));
			api.setString(HubAPI.API_FIELD.SUBSCRIBED_CONTENT_ONLY, GeneralPreferences.getPreference(GeneralPreferences.notificSubscribedContentOnlyKey, "0"));
			api.setBoolean(HubAPI.API_FIELD.PRIVATE_ACTIVITY, GeneralPreferences.isPrivateActivityStream());
			ApiResponse2 response = api.execute();

			try {
				// Waits five seconds after the call before handing the response to onPostExecute;
				// an interrupt simply ends the wait early.
				Thread.sleep(5000);
			}
			catch (InterruptedException e) {
				// discard
			}

			return response;
		}
		
		protected void logFailure(ApiResponse2 response) {
			// Logs only failures that carry a body, to both the crash reporter and logcat.
			if (!response.isSuccess() && response.getBody() != null) {
				CrashReporter.logError(TAG, response.getBody());
				Log.e(TAG, response.getBody());
			}
		}
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {

		// Only these four fragment classes may be opened from a header; PreferenceActivity refuses
		// any other name.
		return (fragmentName.equals(SettingsGeneralFragment.class.getName())
				||fragmentName.equals(SettingsNotificationsFragment.class.getName())
				||fragmentName.equals(SettingsCustomerModeFragment.class.getName())
				||fragmentName.equals(SettingsOtherFragment.class.getName()));
	}
	
	public void saveOnDetach(){
		// Called from a fragment's onDetach, so leaving a settings page triggers a save.
		saveUserSettings();
	}
	
	public static void start(Context context){
		context.startActivity(new Intent(context,SettingsActivity.class));
	}
}
