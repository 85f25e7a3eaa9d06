/*
 * Plays a video or audio file given as the intent data, in a VideoView with a MediaController.
 * Audio is detected from the file extension; it shows an art image and keeps the controller
 * visible. Video gets a watermark and runs full screen with the system bars hidden; a reveal
 * brings them back briefly before navHider hides them again three seconds later. If playback
 * fails, it retries once with a URI rebuilt from the file's last path segment. The playback
 * position is saved and restored when the activity is recreated, and a file-closed interaction is
 * started for files that are not the user's own.
 */
package com.quanovo.btchub.fileviewer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.reporting.TrackInteractionsActivity;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.crashlytics.android.Crashlytics;

public class VideoActivity extends TrackInteractionsActivity implements View.OnSystemUiVisibilityChangeListener
{

	private View decorView;
	private VideoView videoView;
	private MediaController mediaController;
	private ImageView audioArtView;
	private boolean isAudio;
	private SeekBar progressBar;
	private Uri fileUri;
	/**
	 * Position in milliseconds; 0 means there is nothing to seek to on resume.
	 */
	private int videoPosition;
	private static final String KEY_FILE_URI = "file_uri";
	private static final String KEY_VIDEO_POSITION = "video_position";
	/**
	 * The flags from the previous visibility callback, kept so the next callback can see which
	 * bits changed.
	 */
	private int lastUiVisibility;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		// The theme is set before super.onCreate so the window is created with it.
		setTheme(R.style.Theme_TheHub);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_video);

		mContext = this;

		Intent intent = getIntent();

		fileUri = intent.getData();

		if (fileUri != null)
		{
			isAudio = FileTypes.isAudio(FileTypes.getFileExtension(fileUri.toString()));

			if(!isAudio){
				ImageProcessor.applyWatermark(findViewById(R.id.watermark), fileUri, this);
			}
		}

		decorView = getWindow().getDecorView();
		decorView.setOnSystemUiVisibilityChangeListener(this);

		videoView = (VideoView) findViewById(R.id.videoview);
		audioArtView = (ImageView) findViewById(R.id.musicview);

		if (isAudio)
		{
			audioArtView.setVisibility(View.VISIBLE);
		}
		else
		{
			// Video starts with the bars hidden; audio leaves them visible.
			setNavVisibility(false);
		}

		MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{

				// Retries with a URI built from the last path segment, passed as both arguments.
				// The retry gets a null listener, so a second error is not retried. Returning true
				// marks the error as handled, so VideoView shows no error dialog of its own.
				String replaceName = fileUri.getLastPathSegment();
				Uri url = HubFileOpener.buildFileUri(replaceName, replaceName);

				startPlayback(url, null);

				return true;
			}
		};
		// The default is 0 when no id extra was passed. Only positive ids start tracking, other
		// ids are logged as errors, and the user's own files skip this step entirely.
		int fileId = getIntent().getIntExtra("com.quanovo.btchub.extra_file_id", 0);
		boolean activityIsMyFile = getIntent().getBooleanExtra("extra_is_my_file", false);
		if (!activityIsMyFile)
		{
			if (fileId > 0)
			{
				startInteraction("file-closed", fileId);
			}
			else
			{
				Crashlytics.getInstance().core.logException(new IllegalArgumentException("fileId 0 or -1"));
			}
		}
		if (fileUri != null)
		{
			startPlayback(fileUri, errorListener);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return true;
	}

	/* Overridden */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The intent data takes priority; the saved URI is used only when the relaunching intent
		// carried none.
		if (fileUri == null)
		{
			fileUri = (Uri) savedInstanceState.getParcelable(KEY_FILE_URI);
		}

		if (savedInstanceState.containsKey(KEY_VIDEO_POSITION))
		{
			videoPosition = savedInstanceState.getInt(KEY_VIDEO_POSITION);
			Log.d("VideoActivity", "mVideoView.seekTo(" + videoPosition + ")");
			videoView.seekTo(videoPosition);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelable(KEY_FILE_URI, fileUri);

		// The field is set only in onPrepared, once the controller's progress bar is found, so a
		// position is saved only after playback was prepared.
		if (progressBar != null)
		{
			videoPosition = videoView.getCurrentPosition();
			Log.d("VideoActivity", "mOutState.putInt(KEY_VIDEO_POSITION, " + videoPosition + ")");
			outState.putInt(KEY_VIDEO_POSITION, videoPosition);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		App.beginActivity();

		// Seeks back to the saved or restored position; a stored 0 skips the seek.
		if (videoPosition != 0)
		{
			videoView.seekTo(videoPosition);
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		videoView.pause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		App.endActivity();
	}

	/* Helper methods */
	private void startPlayback(final Uri fileLocalURI, MediaPlayer.OnErrorListener errorListener)
	{
		// A new controller is made on each call, so the retry after an error replaces the earlier
		// one.
		mediaController = new MediaController(mContext);
		videoView.setMediaController(mediaController);
		int padding = ViewUtils.dipToPx(48);
		mediaController.setPadding(0, 0, 0, padding);

		videoView.setOnErrorListener(errorListener);

		videoView.setVideoURI(fileLocalURI);
		videoView.requestFocus();

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp) {
				if (isAudio)
				{
					mediaController.show(0);
				}
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{

				// Looks up the platform controller's internal progress bar by name. getIdentifier
				// returns 0 when the name is absent, which matches no view, so tinting is then
				// skipped.
				int resId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
				progressBar = (SeekBar) mediaController.findViewById(resId);

				if (progressBar != null)
				{
					ColorTinter.getInstance().tintSeekBar(progressBar);
				}

				if (isAudio)
				{
					mediaController.show(0);
				}

			}
		});

		int resId = getResources().getIdentifier("mediacontroller_progress", "id", "android");
		// This local variable shadows the field, so tinting here, before preparation, does not
		// enable saving the position.
		SeekBar progressBar = (SeekBar) mediaController.findViewById(resId);
		if(progressBar != null)
		{
			ColorTinter.getInstance().tintSeekBar(progressBar);
		}

		// Called before preparation; VideoView holds the start request until the media is
		// prepared.
		videoView.start();
	}

	@Override public void onSystemUiVisibilityChange(int visibility)
	{
		// XOR gives the bits that changed since the last call. The bars and controller come back
		// only when hide-navigation was just cleared, for example after the user touches the
		// screen.
		int diff = lastUiVisibility ^ visibility;
		lastUiVisibility = visibility;
		if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
			&& (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
		{
			setNavVisibility(true);
		}
		Log.d("VideoActivity", "onSystemUiVisibilityChange(): " + visibility);
	}

	void setNavVisibility(boolean visible)
	{
		Log.d("VideoActivity", "setNavVisibility(): " + visible);
		// The layout flags are always set, so content keeps its full-screen layout whether the
		// bars show or not and does not shift when they toggle.
		int newVis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		if (!visible)
		{
			newVis |= View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		// When becoming visible, reschedules hiding the navigation after a delay.
		if (visible)
		{
			// The decor view's handler is null before the view is attached, and then no hide is
			// scheduled.
			Handler h = decorView.getHandler();
			if (h != null)
			{
				// Removing any pending hide first keeps only one in the queue, so each reveal
				// restarts the three-second timer.
				h.removeCallbacks(navHider);
				h.postDelayed(navHider, 3000);
			}
		}

		decorView.setSystemUiVisibility(newVis);

		// When we become visible, we show our navigation elements briefly
		// before hiding them.
		if (visible) {
			Log.d("VideoActivity", "mMediaController.show(3000)");
			// This needs mediaController, so a reveal must come only after startPlayback has
			// created it.
			mediaController.show(3000);
		}
	}

	/**
	 * Posted by setNavVisibility(true) to hide the bars again after the delay.
	 */
	Runnable navHider = new Runnable()
	{
		@Override
		public void run()
		{
			setNavVisibility(false);
			Log.d("VideoActivity", "executing mNavHider()");
		}
	};
	
	
}
