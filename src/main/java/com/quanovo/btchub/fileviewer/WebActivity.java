/*
 * Shows a URL from the launching intent in a WebFragment. When the intent flags a file, it builds
 * the fragment with story and file ids. It tracks a close interaction keyed by file id or story
 * revision id, and disables tracking when neither is given. While started, it re-tints itself on
 * tint changes. Handlers that the fragment's requests register receive every activity result, and
 * the static open method builds the launching intent but refuses PDF URLs.
 */
package com.quanovo.btchub.fileviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.ActivityResultHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.reporting.TrackInteractionsActivity;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.jsbridge.RequestListener;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WebActivity extends TrackInteractionsActivity implements TintChangeListener, RequestListener {

	private WebFragment webFragment;
	private List<ActivityResultHandler> resultHandlers = new LinkedList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call precedes
		// setContentView.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		setTheme(R.style.Theme_TheHub);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web);
		getSupportActionBar().setTitle("");

		FrameLayout fc = (FrameLayout) findViewById(R.id.fragmentContainer);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		// An absent extra counts as false.
		boolean isBtcFile = getIntent().hasExtra("extra_is_btc_file")?getIntent().getBooleanExtra("extra_is_btc_file", false):false;

		// Relies on the intent carrying a data URI, as open always sets one.
		String url = getIntent().getData().toString();
		// After recreation the fragment manager restores the fragment under this tag, so a new one
		// is added only on first creation and duplicates are avoided.
		webFragment = (WebFragment)fm.findFragmentByTag(WebFragment.TAG);
		if(webFragment == null){
			if(isBtcFile){
				webFragment = WebFragment.newInstanceWithIds(
						getIntent().getStringExtra("title"),
						url,
						getIntent().getIntExtra("sharable", 0),
						false,
						false,
						getIntent().getIntExtra("story_id", 0),
						getIntent().getIntExtra("com.quanovo.btchub.extra_file_id", 0),
						getIntent().getIntExtra("com.quanovo.btchub.extra_source_file_id", 0));
			}else {
				webFragment = WebFragment.newInstance(
						getIntent().getStringExtra("title"),
						url,
						getIntent().getIntExtra("sharable", 0),
						false,
						false);
			}
			transaction.add(fc.getId(), webFragment, WebFragment.TAG);
			transaction.commit();
		}

		// A file id wins when both ids are present. A missing id is never read, since hasExtra
		// guards each read.
		if(getIntent().hasExtra("com.quanovo.btchub.extra_file_id")){
			startInteraction("file-closed", getIntent().getIntExtra("com.quanovo.btchub.extra_file_id", 0));
		}else if(getIntent().hasExtra("story_revision_id")){
			startInteraction("story-closed", getIntent().getIntExtra("story_revision_id", 0));
		}else{
			disableTracking();

			if(!getIntent().getBooleanExtra("extra_is_my_file", false) && (url!=null && !url.toLowerCase().startsWith("http"))) {
				Crashlytics.getInstance().core.logException(new IllegalArgumentException("No file id for url: " + url));
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so the singleton container stops calling back
		// into a stopped activity.
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
	}

	@Override
	protected void onStop() {
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
		super.onStop();
	}

	@Override
	public void onTintChanged() {
		ColorTinter.getInstance().tintActivity(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button simply finishes this activity.
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestStarted(ActivityResultHandler handler) {
		resultHandlers.add(handler);
	}

	@Override
	public void onRequestFinished(ActivityResultHandler handler) {
		resultHandlers.remove(handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Loops over a copy so a handler can call onRequestFinished and remove itself mid-loop
		// without a ConcurrentModificationException.
		for (ActivityResultHandler handler : new ArrayList<>(resultHandlers)) {
			handler.handleActivityResult(requestCode, resultCode, data, this, this);
		}
	}

	public static void open(final Context context, String url, int sharable, String title) {
		if(FileTypes.isPdf(FileTypes.getFileExtension(url))){
			// Posting to the main looper lets the toast show even when open is called from a
			// background thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, R.string.external_pdfs_not_supported, Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		Uri uri = Uri.parse(url);
		Intent tmp = new Intent(Intent.ACTION_VIEW, uri, context, WebActivity.class);
		// A value of -1 omits the extra, so onCreate falls back to 0.
		if(sharable != -1)
			tmp.putExtra("sharable", sharable);
		if(title != null)
			tmp.putExtra("title", title);
		context.startActivity(tmp);
	}
}
