/*
 * Runs a document viewer and editor engine (tgvApp) inside an Android activity and configures it
 * from intent extras. onCreate shows a loading screen and registers three listeners for config,
 * request and app events; onViewReady reads the extras and either opens a document or starts the
 * engine in its explorer view. The engine calls back into the inner classes. The config listener
 * applies screen-derived sizes and feature flags. The request listener answers image, email,
 * upload, clipboard, string and cell-edit requests through dialogs, other activities or file
 * copies, and always finishes with a matching notify call. The field event, the upload fields
 * (savedUri, createDoc, tmpDir) and the static renvarenAppRunning flag carry state between these
 * steps. doCleanUp unregisters the listeners and shuts the engine down when the activity finishes.
 */
package com.quanovo.btcoffice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.renvaren.tgv.TGVBase;
import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVError;
import com.renvaren.tgv.lib.TGVExternalStorage;
import com.renvaren.tgv.lib.TGVFile;
import com.renvaren.tgv.lib.TGVKey;
import com.renvaren.tgv.lib.app.TGVAppDocumentLoadedEvent;
import com.renvaren.tgv.lib.app.TGVAppEventAdapter;
import com.renvaren.tgv.lib.app.TGVAppEventListener;
import com.renvaren.tgv.lib.app.TGVAppInitCompleteEvent;
import com.renvaren.tgv.lib.app.TGVAppInitFailedEvent;
import com.renvaren.tgv.lib.app.TGVAppLoadFlags;
import com.renvaren.tgv.lib.app.TGVAppRequestShutdownEvent;
import com.renvaren.tgv.lib.app.TGVAppShutdownType;
import com.renvaren.tgv.lib.app.TGVAppUe2FileviewerView;
import com.renvaren.tgv.lib.app.TGVAppViews;
import com.renvaren.tgv.lib.config.TGVConfig;
import com.renvaren.tgv.lib.config.TGVConfigEventAdapter;
import com.renvaren.tgv.lib.config.TGVConfigEventListener;
import com.renvaren.tgv.lib.config.TGVConfigFVKeyString;
import com.renvaren.tgv.lib.config.TGVConfigKeyString;
import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestEventAdapter;
import com.renvaren.tgv.lib.request.TGVRequestEventListener;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellEdit;
import com.renvaren.tgv.lib.request.TGVRequestGetClipboard;
import com.renvaren.tgv.lib.request.TGVRequestGetImage;
import com.renvaren.tgv.lib.request.TGVRequestGetSavePath;
import com.renvaren.tgv.lib.request.TGVRequestImageType;
import com.renvaren.tgv.lib.request.TGVRequestMessageEdit;
import com.renvaren.tgv.lib.request.TGVRequestResultEvent;
import com.renvaren.tgv.lib.request.TGVRequestResultType;
import com.renvaren.tgv.lib.request.TGVRequestString;
import com.renvaren.tgv.lib.request.TGVRequestTransitionEvent;
import com.renvaren.tgv.lib.request.TGVRequestUploadDocument;
import com.renvaren.tgv.lib.request.TGVRequestUploadDocumentType;
import com.renvaren.tgv.lib.screen.TGVScreen;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Activity that hosts the engine; the three inner listener classes reach its fields directly, so
 * all request and event handling shares this instance's state.
 */
public class Viewer extends TGVBase {
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * which pending request a returning activity answers.
	 */
	private static final int ACTIVITY_MESSAGE_EDIT = 1;
	private static final int ACTIVITY_GET_IMAGE_GALLERY = 2;
	private static final int ACTIVITY_GET_IMAGE_CAMERA = 3;
	private static final int ACTIVITY_GET_SAVE_PATH = 4;
	/**
	 * As an ARGB colour int, 0 is fully transparent; onInitComplete applies it so the loading
	 * screen stops covering the view in black.
	 */
	private static final int BACKGROUND_COLOUR = 0;
	private static final String TAG = "Viewer";
	private static final String debugTag = "RenvarenExample";
	private static final String ASSET_DIR = "/resources";
	/**
	 * Resource root handed to the engine as its resource path; getDocumentUri also builds the
	 * blank template URIs from it.
	 */
	private static final String RESOURCE_DIR = "file://localhost" + ASSET_DIR;
	/**
	 * MIME whitelist checked by isSupportedExtension; SUPPORTED_FILE_EXTS is the fallback for
	 * extensions that have no MIME mapping.
	 */
	private static final ArrayList<String> SUPPORTED_MIME_TYPES = new ArrayList<String>();
	private static final ArrayList<String> SUPPORTED_FILE_EXTS = new ArrayList<String>();
	/**
	 * Both constants feed the wander threshold computed in onConfigReady.
	 */
	private static final int MM_PER_INCH = 25;
	private static final double WANDERTHRESHOLD_IN_MM = 3.0;
	/**
	 * Watermark image name, resolved inside getFilesDir() when setUIProperties builds the
	 * watermark style string.
	 */
	public static final String WATERMARK_FILE = "watermark.png";

	/**
	 * Static, so it outlives a single activity instance; it becomes true once a start succeeds and
	 * false again only after a successful shutDown, and startRenvaren uses it to choose between
	 * loading into a running engine and starting a new one.
	 */
	static boolean renvarenAppRunning = false;

	/**
	 * The one request currently waiting for an answer from another activity or a chooser dialog;
	 * onActivityResult and the cancel listeners answer and clear it, and doCleanUp answers it with
	 * ERROR if it is still set at finish.
	 */
	private Object event = null;
	private TGVAppEventListener tgvAppEventListener;
	private TGVFile tgvFile;
	private TGVConfig tgvConfig;
	private TGVConfigEventListener tgvConfigListener;
	private TGVRequest tgvRequest;
	private TGVRequestEventListener tgvRequestListener;
	private TGVScreen tgvScreen;
	private TGVExternalStorage extStorageObj;
	/**
	 * Set by onInitFailed so onRequestShutdown does not finish the activity and the fatal error
	 * dialog stays visible.
	 */
	private boolean tgvInitFailure = false;
	/**
	 * Starts true, so out-of-memory errors are ignored until a document reaches the screen; after
	 * that only the first such error passes and sets it back to true.
	 */
	private boolean suppressOomAlertDialog = true;
	private View loadingScreen = null;
	/**
	 * Feature switches held as 0 or 1; readIntentExtra fills them and setUIProperties copies them
	 * into the engine config.
	 */
	private int enableEdit = 0;
	private int enableEmail = 0;
	private int enableSave = 0;
	private int enableSaveAs = 0;
	private int enableUpload = 0;
	private int enableUploadAs = 0;
	private int enableClipboard = 0;
	private int enablePdfExport = 0;
	private int enableWatermark = 0;
	/**
	 * ARGB tint applied to the filename input in getFilenameForUpload and returned by
	 * getCompanyTint.
	 */
	private int companyTint = 0;

	/**
	 * Appended as a display-name query to document and upload paths when it is not null.
	 */
	private String displayName = null;
	/**
	 * Folder that uploads are copied into; when no SAVE_DIR extra is given it defaults lazily to
	 * btc-office-tmp under the app data directory.
	 */
	private String tmpDir = null;
	/**
	 * Path of the last successful upload; while it is set, further uploads overwrite that file
	 * instead of choosing a new name, and opening a new document clears it.
	 */
	private String savedUri = null;

	/**
	 * Set once a blank template is opened; it forces the filename prompt on upload because a
	 * template has no name of its own to reuse.
	 */
	private boolean createDoc = false;

	/**
	 * Extra keys shared by configureIntent, which writes them, and readIntentExtra, which reads
	 * them back.
	 */
	public static final String EXTRA_ENABLE_EDIT = "ENABLE_EDIT";
	public static final String EXTRA_ENABLE_SAVE = "ENABLE_SAVE";
	public static final String EXTRA_ENABLE_SAVE_AS = "ENABLE_SAVEAS";
	public static final String EXTRA_ENABLE_UPLOAD = "ENABLE_UPLOAD";
	public static final String EXTRA_ENABLE_UPLOAD_AS = "ENABLE_UPLOADAS";
	public static final String EXTRA_ENABLE_EMAIL = "ENABLE_EMAIL";
	public static final String EXTRA_ENABLE_PDF_EXPORT = "ENABLE_PDFEXPORT";
	public static final String EXTRA_ENABLE_WATERMARK = "ENABLE_WATERMARK";
	public static final String EXTRA_ENABLE_CLIPBOARD = "ENABLE_CLIPBOARD";
	public static final String EXTRA_CREATE_DOCUMENT_FORMAT = "CREATE_DOCUMENT_FORMAT";
	public static final String EXTRA_DISPLAY_NAME = "DISPLAY_NAME";
	public static final String EXTRA_SAVE_DIR = "SAVE_DIR";
	public static final String EXTRA_COMPANY_TINT = "COMPANY_TINT";

	static {
		// Filled once when the class loads; lookups in isSupportedExtension are exact and
		// case-sensitive string matches.
		SUPPORTED_MIME_TYPES.add("application/msword");
		SUPPORTED_MIME_TYPES.add("application/vnd.ms-excel");
		SUPPORTED_MIME_TYPES.add("text/comma-separated-values");
		SUPPORTED_MIME_TYPES.add("application/powerpoint");
		SUPPORTED_MIME_TYPES.add("application/vnd.ms-powerpoint");
		SUPPORTED_MIME_TYPES.add("application/pdf");
		SUPPORTED_MIME_TYPES.add("text/plain");
		SUPPORTED_MIME_TYPES.add("application/x-hwp");
		SUPPORTED_MIME_TYPES
				.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		SUPPORTED_MIME_TYPES
				.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		SUPPORTED_MIME_TYPES
				.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
		SUPPORTED_MIME_TYPES
				.add("application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		SUPPORTED_MIME_TYPES.add("image/x-wmf");
		SUPPORTED_MIME_TYPES.add("image/x-emf");
		SUPPORTED_MIME_TYPES.add("image/bmp");
		SUPPORTED_MIME_TYPES.add("image/gif");
		SUPPORTED_MIME_TYPES.add("image/jpeg");
		SUPPORTED_MIME_TYPES.add("image/png");
		SUPPORTED_FILE_EXTS.add("log");
	}

	/**
	 * Prefix of the store page address; both helpers below append the package name to it, so they
	 * currently return the same string.
	 */
	private static String getMarketBaseUrl() {
		return "market://details?id=";
	}

	private static String getAppMarketRateUrl(Context context) {
		return getMarketBaseUrl() + context.getPackageName();
	}

	static String getAppMarketUrl(Context context) {
		return getMarketBaseUrl() + context.getPackageName();
	}

	/**
	 * Accepts a single path segment only: "a.docx" passes, while "", ".", "..", "dir/a" and names
	 * that contain the platform separator fail; this keeps saved files inside the save folder.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.indexOf('/') < 0
				&& name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Closes a stream and logs any failure instead of throwing; a null argument is ignored, so it
	 * fits finally blocks where opening may have failed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
	}

	/**
	 * Checks whether a file extension belongs to a supported document format.
	 * 
	 * @param aExt
	 *            file extension to check
	 * @return true if the format is supported
	 */
	public static boolean isSupportedExtension(String aExt) {
		// An extension with a MIME mapping is judged only by the MIME whitelist; an extension the
		// platform cannot map is checked against SUPPORTED_FILE_EXTS, which holds only "log".
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				aExt);
		if (mimeType != null) {
			return SUPPORTED_MIME_TYPES.contains(mimeType);
		} else {
			return SUPPORTED_FILE_EXTS.contains(aExt);
		}
	}

	
	/**
	 * Configure the Intent for an action.
	 * 
	 * @param intent
	 *            to configure
	 * @param enableEdit
	 *            Enable edit functionality, if the file is editable
	 * @param enableSave
	 *            Enable the save option.
	 * @param enableUpload
	 *            Enable uploading of the file.
	 * @param enablePdfExport
	 *            Enable PDF export
	 * @param enableClipboard
	 *            Enable Clipboard functionality
	 * @param enableWatermark
	 *            Enable the watermark
	 * @param aCreateDocumentFormat
	 *            can be one of docx, xlsx or pptx, null for normal files
	 * @param aDisplayName
	 *            - Display name for file, null for none.
	 * @param aSaveDir
	 *            - Directory to save documents to or null for normal behaviour
	 * @param companyTint
	 *            - Color corresponding to company tint for edit boxes to match
	 *            with company colours (Android.graphic.Color)
	 */
	public static void configureIntent(Intent intent, boolean enableEdit,
			boolean enableSave, boolean enableUpload, boolean enablePdfExport,
			boolean enableClipboard, boolean enableWatermark,
			String aCreateDocumentFormat, String aDisplayName, String aSaveDir,
			int companyTint) {
		// Booleans are stored as 1 or 0 because readIntentExtra reads them back with getIntExtra.
		intent.putExtra(EXTRA_ENABLE_EDIT, enableEdit ? 1 : 0);
		intent.putExtra(EXTRA_ENABLE_SAVE, enableSave ? 1 : 0);
		intent.putExtra(EXTRA_ENABLE_UPLOAD, enableUpload ? 1 : 0);
		intent.putExtra(EXTRA_ENABLE_PDF_EXPORT, enablePdfExport ? 1 : 0);
		intent.putExtra(EXTRA_ENABLE_CLIPBOARD, enableClipboard ? 1 : 0);
		intent.putExtra(EXTRA_ENABLE_WATERMARK, enableWatermark ? 1 : 0);
		intent.putExtra(EXTRA_CREATE_DOCUMENT_FORMAT, aCreateDocumentFormat);
		intent.putExtra(EXTRA_DISPLAY_NAME, aDisplayName);
		intent.putExtra(EXTRA_SAVE_DIR, aSaveDir);
		intent.putExtra(EXTRA_COMPANY_TINT, companyTint);
		// Email, save-as and upload-as are always switched off for callers of this helper,
		// whatever they pass.
		intent.putExtra(EXTRA_ENABLE_EMAIL, 0);
		intent.putExtra(EXTRA_ENABLE_SAVE_AS, 0);
		intent.putExtra(EXTRA_ENABLE_UPLOAD_AS, 0);
	}

	/**
	 * Shows a fatal error dialog with the given text; engine start, load and init failures are
	 * reported through here.
	 */
	public void onError(String msg) {
		new FatalErrorDialog(Viewer.this, msg).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false for the menu key keeps it away from the base class; onCreateOptionsMenu
		// forwards the menu to the engine instead.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showLoadingScreen() {
		// The loading view gets a black background and stays on top until onSplashScreenDone or a
		// switch to the HOME view removes it.
		loadingScreen = LayoutInflater.from(this).inflate(R.layout.loading, null, false);
		loadingScreen.setBackgroundColor(Color.BLACK);
		addView(loadingScreen);
	}

	private void hideLoadingScreen() {
		// Safe to call more than once, because the view reference is cleared after removal.
		if (loadingScreen != null) {
			removeView(loadingScreen);
			loadingScreen = null;
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		// Full-screen mode is requested before super.onCreate runs.
		setFullscreen(true);
		super.onCreate(icicle);
		showLoadingScreen();
		// The shared storage object is reset and then fetched again for this app's data directory,
		// so the external drive used by later path helpers is looked up afresh for each activity.
		TGVExternalStorage.resetTGVExternalStorageObject();
		extStorageObj = TGVExternalStorage
				.getTGVExternalStorageObject(getApplicationInfo().dataDir);
		// The heap limit returned by getMaxHeap is handed to the engine together with its asset
		// path before any listener is added.
		int memoryLimitInMB = getMaxHeap(32768);
		tgvApp.setHeapLimit(memoryLimitInMB);
		tgvApp.setExpandingHeap();
		tgvApp.setAssetPath(ASSET_DIR);
		
		// Create Renvaren Config Interface
		tgvConfig = TGVConfig.getInstance();
		// Only listeners are registered here; the engine itself is started later, from
		// onViewReady.
		tgvConfigListener = new RenvarenViewerConfig();
		tgvConfig.addConfigEventListener(tgvConfigListener);
		
		// Create Renvaren Request Interface
		tgvRequest = TGVRequest.getInstance();
		tgvRequestListener = new RenvarenViewerRequest();
		tgvRequest.addRequestEventListener(tgvRequestListener);

		// Create Renvaren Application Interface
		tgvAppEventListener = new RenvarenViewerAppEvent();
		tgvApp.addAppEventListener(tgvAppEventListener);
		
		// Create Renvaren Screen Interface
		tgvScreen = TGVScreen.getInstance();
		
		// Create Renvaren File Interface
		tgvFile = new TGVFile(this);
	}

	private void doCleanUp() {
		// Deletes every entry directly inside getExternalDir(), the folder that receives copies of
		// email attachments; File.delete fails quietly for directories that are not empty.
		File extDir = getExternalDir();
		if (extStorageObj != null && extDir != null && extDir.isDirectory()) {
			for (String filename : extDir.list()) {
				(new File(extDir, filename)).delete();
			}
		}
		if (tgvApp != null) {
			tgvApp.removeAppEventListener(tgvAppEventListener);
		}
		if (tgvConfig != null) {
			tgvConfig.removeConfigEventListener(tgvConfigListener);
			tgvConfig = null;
		}
		if (tgvRequest != null) {
			// A request still waiting on another activity is answered with ERROR through the
			// notify call that matches its type before the request listener is removed.
			if (event != null) {
				if (event instanceof TGVRequestResultEvent) {
					((TGVRequestResultEvent) event)
							.setResult(TGVRequestResultType.ERROR);
					if (event instanceof TGVRequestMessageEdit) {
						tgvRequest
								.notifyMessageEdit((TGVRequestMessageEdit) event);
					} else if (event instanceof TGVRequestGetSavePath) {
						tgvRequest
								.notifyGetSavePath((TGVRequestGetSavePath) event);
					} else if (event instanceof TGVRequestGetImage) {
						tgvRequest
								.notifyGetImage((TGVRequestGetImage) event);
					}
					event = null;
				}
			}
			tgvRequest.removeRequestEventListener(tgvRequestListener);
			tgvRequest = null;
		}
		if (tgvScreen != null) {
			tgvScreen = null;
		}
		if (extStorageObj != null) {
			extStorageObj = null;
		}
				
		// The running flag is cleared only when shutDown succeeds, so a failed shutdown leaves the
		// next instance loading into the existing engine.
		if (renvarenAppRunning) {
			if (!tgvApp.shutDown()) {
				// Failed to shut down
				Log.d(TAG, "Failed to shut down");
			} else {
				renvarenAppRunning = false;
			}
		}
	}

	@Override
	public void onPause() {
		// Cleanup runs early in onPause when the activity is finishing and again in onDestroy; on
		// the second pass the config, request, screen and storage fields are already null, and the
		// running flag is false if the shutdown succeeded.
		if (isFinishing()) {
			doCleanUp();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doCleanUp();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// A new VIEW intent reloads the flags and opens the new document in the running engine;
		// any other intent is only stored with setIntent.
		if (renvarenAppRunning) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				readIntentExtra(intent);
				Uri uri = getDocumentUri(intent);
				// Cleared so that the next upload asks for or derives a name for the new document
				// instead of overwriting the previous one's file.
				savedUri = null;
				setUIProperties();
				startRenvaren(uri, TGVAppViews.DEFAULT_VIEW);
			}
		}
	}

	private Uri getDocumentUri(Intent intent) {
		// Without a data URI, the CREATE_DOCUMENT_FORMAT extra picks one of three blank templates
		// ("docx", "xlsx" or "pptx"); any other value leaves the URI null and createDoc unchanged.
		Uri uri = intent.getData();
		// If no data URI, check if this is to create a new blank document.
		if (uri == null) {
			String f = intent.getStringExtra(EXTRA_CREATE_DOCUMENT_FORMAT);
			if (f != null) {
				if (f.equals("docx")) {
					uri = Uri.parse(RESOURCE_DIR + "/templates.mcf"
							+ "/document-blank.docx");
				} else if (f.equals("xlsx")) {
					uri = Uri.parse(RESOURCE_DIR + "/templates.mcf"
							+ "/spreadsheet-blank.xlsx");
				} else if (f.equals("pptx")) {
					uri = Uri.parse(RESOURCE_DIR + "/templates.mcf"
							+ "/presentation-blank.pptx");
				}

				if (uri != null) {
					createDoc = true;
				}
			}
		}
		
		if(displayName != null && uri != null)
			uri = Uri.parse(uri.toString() + "?display-name=" + displayName);
		
		return uri;
	}

	private void setUIProperties() {
		// Copies the current switches into the engine config; uploadPdf reuses the PDF export
		// switch, and it is called both from onConfigReady and from onNewIntent.
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_emailSupported,
				enableEmail);
		tgvConfig
				.setInt(TGVConfigKeyString.RenvarenConfig_docEditable, enableEdit);
		Log.d(debugTag, "setUIProperties: SaveAs" + enableSaveAs);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_saveAs, enableSaveAs);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowSave, enableSave);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowUpload, enableUpload);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowUploadAs, enableUploadAs);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowPdfExport,
				enablePdfExport);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_allowClipboard,
				enableClipboard);
		tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_uploadPdf,
				enablePdfExport);
		
		// The watermark style is set only when the switch equals exactly 1; it names the watermark
		// image by absolute path and rotates it by -45 degrees.
		if( enableWatermark == 1 ) {
			tgvConfig.setString(TGVConfigKeyString.RenvarenConfig_documentWatermark,
					"background-image:file://localhost" + new File(getFilesDir(), WATERMARK_FILE).getAbsolutePath() + ";transform:rotate(-45deg)");
		}
	}

	private void readIntentExtra(Intent intent) {
		// Integer extras default to the current field values, so an extra that is absent keeps the
		// previous setting; getStringExtra returns null for an absent key, so the display name and
		// save folder are reset.
		enableEdit = intent.getIntExtra(EXTRA_ENABLE_EDIT, enableEdit);
		enableEmail = intent.getIntExtra(EXTRA_ENABLE_EMAIL, enableEmail);
		enableSave = intent.getIntExtra(EXTRA_ENABLE_SAVE, enableSave);
		enableSaveAs = intent.getIntExtra(EXTRA_ENABLE_SAVE_AS, enableSaveAs);
		enableUpload = intent.getIntExtra(EXTRA_ENABLE_UPLOAD, enableUpload);
		enableUploadAs = intent.getIntExtra(EXTRA_ENABLE_UPLOAD_AS, enableUploadAs);
		enablePdfExport = intent.getIntExtra(EXTRA_ENABLE_PDF_EXPORT,
				enablePdfExport);
		enableWatermark = intent.getIntExtra(EXTRA_ENABLE_WATERMARK,
				enableWatermark);
		enableClipboard = intent.getIntExtra(EXTRA_ENABLE_CLIPBOARD,
				enableClipboard);
		companyTint = intent.getIntExtra(EXTRA_COMPANY_TINT, companyTint);
		displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
		tmpDir = intent.getStringExtra(EXTRA_SAVE_DIR);
	}

	@Override
	public void onViewReady() {
		// A VIEW intent opens its document, or a blank template; any other action starts the
		// engine in the explorer view with no document.
		Intent intent = getIntent();
		readIntentExtra(intent);
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = getDocumentUri(intent);
			startRenvaren(uri, TGVAppViews.DEFAULT_VIEW);
		} else {
			startRenvarenWithoutDocument();
		}
		savedUri = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// A press and release of soft key 1 hands the menu to the engine, and returning false
		// keeps the platform options menu from showing.
		tgvApp.keyPress(TGVKey.SOFT_KEY_1, 0);
		tgvApp.keyRelease(TGVKey.SOFT_KEY_1);
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Each branch acts only if the pending event has the type that matches the request code;
		// event is always cleared at the end, even if nothing matched.
		switch (requestCode) {
		case ACTIVITY_MESSAGE_EDIT:
			if (event instanceof TGVRequestMessageEdit) {
				TGVRequestMessageEdit e = (TGVRequestMessageEdit) event;
				if (resultCode != RESULT_CANCELED) {
					e.setResult(TGVRequestResultType.ACCEPTED);
				} else {
					e.setResult(TGVRequestResultType.REJECTED);
				}
				tgvRequest.notifyMessageEdit(e);
			}
			break;
		case ACTIVITY_GET_IMAGE_GALLERY:
			if (event instanceof TGVRequestGetImage) {
				TGVRequestGetImage e = (TGVRequestGetImage) event;
				if (resultCode != RESULT_CANCELED) {
					e.setResult(TGVRequestResultType.ACCEPTED);
					// The gallery answer starts as the URI's encoded path and is replaced by the
					// MediaStore DATA column when the content query succeeds.
					Uri uri = data.getData();
					String imagePath = uri.getEncodedPath();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = null;
					try {
						cursor = getContentResolver().query(uri,
								filePathColumn, null, null, null);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (cursor != null) {
						try {
							int columnIndex = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); // index number starts with 0
							cursor.moveToFirst();
							imagePath = cursor.getString(columnIndex);
						} finally {
							cursor.close();
						}
					}
					e.setResponse(imagePath);
				} else {
					e.setResult(TGVRequestResultType.REJECTED);
				}
				tgvRequest.notifyGetImage(e);
			}
			break;
		case ACTIVITY_GET_IMAGE_CAMERA:
			if (event instanceof TGVRequestGetImage) {
				TGVRequestGetImage e = (TGVRequestGetImage) event;
				String imagePath = null;
				if (resultCode != RESULT_CANCELED) {
					Uri uri = null;

					try {
						// The camera writes into the temp file named in onGetImage; insertImage
						// copies it into MediaStore and returns a content URI string, and then the
						// temp file is deleted.
						File tmpImageFile = getTempCameraImageFile();
						if (tmpImageFile != null) {
							uri = Uri.parse(android.provider.MediaStore.Images.Media.insertImage(
									getContentResolver(), tmpImageFile
											.getAbsolutePath(), null, null));
							tmpImageFile.delete();
						} else {
							Log.d(TAG, "External storage is missing");
							e.setResult(TGVRequestResultType.REJECTED);
							tgvRequest.notifyGetImage(e);
							return;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// If the insert threw, uri stays null, imagePath stays null and the request is
					// rejected below.
					if (uri != null) {
						imagePath = uri.getEncodedPath();
						String[] filePathColumn = { MediaStore.Images.Media.DATA };
						Cursor cursor = null;
						try {
							cursor = getContentResolver().query(uri,
									filePathColumn, null, null, null);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (cursor != null) {
							int columnIndex = cursor
									.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							try {
								cursor.moveToFirst();
								imagePath = cursor.getString(columnIndex);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							finally {
								cursor.close();
							}
						}
					}
					if (imagePath != null) {
						e.setResult(TGVRequestResultType.ACCEPTED);
						e.setResponse(imagePath);
					} else {
						e.setResult(TGVRequestResultType.REJECTED);
					}
				} else {
					e.setResult(TGVRequestResultType.REJECTED);
				}
				tgvRequest.notifyGetImage(e);
			}
			break;
		case ACTIVITY_GET_SAVE_PATH:
			if (event instanceof TGVRequestGetSavePath) {
				TGVRequestGetSavePath e = (TGVRequestGetSavePath) event;
				if (resultCode != RESULT_CANCELED) {
					e.setResult(TGVRequestResultType.ACCEPTED);
					// The save path answer is the encoded path of the returned data URI.
					e.setResponse(data.getData().getEncodedPath());
				} else {
					e.setResult(TGVRequestResultType.REJECTED);
				}
				tgvRequest.notifyGetSavePath(e);
			}
			break;
		default:
			break;
		}
		event = null;
	}

	private File getDefaultSaveDir() {
		File saveDir = null;
		File extRootDir = null;

		// Prefers an existing "My Documents" folder on the primary drive, then "Documents", which
		// is created if missing, and falls back to the drive root; it returns null when there is
		// no primary external drive.
		if (extStorageObj != null && extStorageObj.getPrimaryExternalDrive() != null) {
			extRootDir = new File(extStorageObj.getPrimaryExternalDrive());
			saveDir = new File(extRootDir, "My Documents");
			if (!(saveDir.exists() && saveDir.isDirectory())) {
				saveDir = new File(extRootDir, "Documents");
				if (saveDir.exists()) {
					if (!saveDir.isDirectory()) {
						saveDir = null;
					}
				} else {
					try {
						if (!saveDir.mkdirs()) {
							saveDir = null;
						}
					} catch (Exception e) {
						saveDir = null;
					}
				}
				if (saveDir == null) {
					saveDir = extRootDir;
				}
			}
		}

		return saveDir;
	}

	/**
	 * Uses Android/data/<package> on the primary external drive, or the app's data directory when
	 * no drive is known.
	 */
	private File getExternalDir() {
		File extDir = null;
		// If the device does not have an external storage, use the regular
		// application storage instead
		if(extStorageObj != null && extStorageObj.getPrimaryExternalDrive() != null)
			extDir = new File(extStorageObj.getPrimaryExternalDrive(), "Android/data/" + getPackageName());
		else
			extDir = new File(getApplicationInfo().dataDir);
		return extDir;
	}

	/**
	 * Fixed name tmpimage.jpg on the primary drive or in the data directory; each camera capture
	 * reuses and then deletes the same file.
	 */
	public File getTempCameraImageFile() {
		File tmpImageFile = null;
		// If the device does not have an external storage, use the regular
		// application storage instead
		if(extStorageObj != null && extStorageObj.getPrimaryExternalDrive() != null)
			tmpImageFile = new File(extStorageObj.getPrimaryExternalDrive(), "tmpimage.jpg");
		else
			tmpImageFile = new File(getApplicationInfo().dataDir, "tmpimage.jpg");
		
		return tmpImageFile;
	}

	private void startRenvaren(Uri documentUri, TGVAppViews viewToLoad) {
		// A running engine loads the document as a startup file and a COMMAND_FAILED result shows
		// an error; otherwise the engine is started with it and marked running unless the start
		// failed.
		if (renvarenAppRunning) {
			if (tgvApp.loadDocument(documentUri, this,
					TGVAppLoadFlags.STARTUP_FILE, viewToLoad) == TGVCommandResult.COMMAND_FAILED) {
				onError("Document failed to load");
			}
		} else {
			if (tgvApp.start("dispman-ue2fileviewer", documentUri, this, viewToLoad) != TGVCommandResult.COMMAND_FAILED) {
				renvarenAppRunning = true;
			}
		}
	}

	private void startRenvarenWithoutDocument() {
		// Starts the engine in its explorer view with no document; the running flag is set the
		// same way as in startRenvaren.
		if (tgvApp.start("dispman-ue2fileviewer", (Uri) null, this,
				TGVAppViews.VISUAL_EXPLORER_VIEW) != TGVCommandResult.COMMAND_FAILED) {
			renvarenAppRunning = true;
		}
	}

	/**
	 * Receives engine lifecycle, error and UI callbacks and maps them onto activity actions.
	 */
	class RenvarenViewerAppEvent extends TGVAppEventAdapter {
		@Override
		public void onInitFailed(TGVAppInitFailedEvent event) {
			Log.d(TAG, "Error: Initialisation Failed");
			tgvInitFailure = true;
			// Each failure code shows its own localized message through Viewer.onError; codes not
			// listed fall to the generic message.
			switch (event.getFailedCode()) {
			case LICENSE:
				Viewer.this.onError(getString(R.string.init_error_license));
				Log.d(debugTag, "InitFailed: Internal License Check");
				break;
			case RENVAREN_CONTEXT:
				Viewer.this.onError(getString(R.string.init_error_memory));
				Log.d(debugTag, "InitFailed: Not Enough Memory");
				break;
			case THREAD_MODEL:
				Viewer.this.onError(getString(R.string.init_error_threads));
				Log.d(debugTag, "InitFailed: Thread Failure");
				break;
			case APP:
				Viewer.this.onError(getString(R.string.init_error_app));
				Log.d(debugTag, "InitFailed: UE2 Application");
				break;
			default:
				Viewer.this.onError(getString(R.string.init_error_unknown));
				Log.d(debugTag, "InitFailed: Unexpected Error");
				break;
			}
			return;
		}

		@Override
		public void onInitComplete(TGVAppInitCompleteEvent event) {
			// Turns the loading view transparent; the view itself is removed later by
			// onSplashScreenDone or the HOME view change.
			loadingScreen.setBackgroundColor(BACKGROUND_COLOUR);
		}

		@Override
		public void onDocumentLoadCancel(String originalDocument) {
		}

		@Override
		public void onDocumentClosed() {
		}

		@Override
		public void onRequestShutdown(TGVAppRequestShutdownEvent event) {
			// The activity finishes only for host or NONE shutdown types, and never after an init
			// failure, so the error dialog stays up.
			if (event.getShutdownType() == TGVAppShutdownType.SHUTDOWN_HOST_APPLICATION
					|| event.getShutdownType() == TGVAppShutdownType.NONE) {
				if (!tgvInitFailure) {
					finish();
				}
			}
		}

		@Override
		public void onDocumentOnScreen(String aDocName) {
			// The first document on screen enables out-of-memory handling; see
			// suppressOomAlertDialog.
			suppressOomAlertDialog = false;
		}

		@Override
		public void onSplashScreenDone() {
			hideLoadingScreen();
		}

		@Override
		public void onDocumentLoaded(TGVAppDocumentLoadedEvent loadedEvent) {
			// Clipboard tracking is reset so that the next clipboard request returns the current
			// text even if it was offered before.
			getNewClipboardText = true;
			lastUniqueClipboardText = null;
		}

		@Override
		public void onError(TGVError type, boolean fatalError) {
			// Any fatal error is treated as out of memory; with suppression on, the event is
			// dropped, otherwise suppression is turned on and the error is logged once.
			if (fatalError) {
				type = TGVError.OUT_OF_MEMORY;
			}
			if (type == TGVError.OUT_OF_MEMORY) {
				if (suppressOomAlertDialog) {
					return;
				}
				suppressOomAlertDialog = true;
			}
			switch (type) {
			case DOCUMENT_AGENT_MATCH_FAILED:
				Log.d(TAG, "Error: DOCUMENT_AGENT_MATCH_FAILED");
				break;
			case DOCUMENT_AGENT_MATCH_FAILED_NO_DATA:
				Log.d(TAG, "Error: DOCUMENT_AGENT_MATCH_FAILED_NO_DATA");
				break;
			case DOCUMENT_TRANSLATION_FAILED:
				Log.d(TAG, "Error: DOCUMENT_TRANSLATION_FAILED");
				break;
			case DOCUMENT_INTERNAL_ERROR:
				Log.d(TAG, "Error: DOCUMENT_INTERNAL_ERROR");
				break;
			case DOCUMENT_PASSWORD_PROTECTED:
				Log.d(TAG, "Error: DOCUMENT_PASSWORD_PROTECTED");
				break;
			case DOCUMENT_UNSUPPORTED_CHARSET:
				Log.d(TAG, "Error: DOCUMENT_UNSUPPORTED_CHARSET");
				break;
			case OUT_OF_MEMORY:
				Log.d(TAG, "Error: OUT_OF_MEMORY");
				break;
			case SETTINGS_PATH_UNDEFINED:
				Log.d(TAG, "Error: SETTINGS_PATH_UNDEFINED");
				break;
			default:
				break;
			}
		}

		@Override
		public void onFatal() {
			String text = getString(R.string.error_msg_fatal);
			new FatalErrorDialog(Viewer.this, text).show();
		}
		
		@Override
		public void onInlineTextEntry(boolean show, boolean isEmailOrUrl, boolean isPassword) {
			if (show) {
				// Shows or hides the soft keyboard for inline text entry; the flags pass the input
				// type through to the view group.
				viewGroup.showSoftKeyboard(isEmailOrUrl, isPassword);
			} else {
				viewGroup.hideSoftKeyboard();
			}
		}

		@Override
		public void onSetFullScreen(boolean isFullscreen) {
			setFullScreen(isFullscreen);
		}

		@Override
		public void onSetRequestedOrientation(int orientation) {
			// NOSENSOR is turned into a sensor mode for the current orientation, so the screen
			// stays portrait or landscape but can still flip within that mode.
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				}
			}
			setRequestedOrientation(orientation);
		}

		@Override
		public void onSetClipboardText(String clipboardText) {
			setClipboardText(clipboardText);
		}

		@Override
		public void onStartActivityWithIntent(String action, boolean popUp, String uri) {
			// The URI string is parsed and opened through the chooser with request code 0, which
			// onActivityResult ignores.
			Uri u = Uri.parse(uri);
			Intent intent = new Intent(action, u);
			final ChooserDialogWrapper wrapper = new ChooserDialogWrapper();
			if (wrapper.init(Viewer.this, intent, 0)) {
				wrapper.showOrStart();
			}
		}

		@Override
		public void onMenuItemSelected(int itemID) {
		}

		@Override
		public void onUe2FileviewerViewChanged(int itemID) {
			// Reaching the HOME view also removes the loading screen, covering starts that show
			// the explorer.
			if (itemID == TGVAppUe2FileviewerView.HOME.toInt()) {
				hideLoadingScreen();
			}
		}

		@Override
		public void onUe2FileviewerTopbarStatusChanged(int topbarStatus) {
		}
	}

	/**
	 * Sets engine config values once the config is ready; sizes come from the current display,
	 * flags from the intent extras.
	 */
	class RenvarenViewerConfig extends TGVConfigEventAdapter {
		@Override
		public void onConfigReady() {
			// Average of the two dpi values divided by MM_PER_INCH; for example, 320 dpi on both
			// axes gives 12.8, and 12.8 × 3.0 = 38.4 becomes a wander threshold of 38.
			double mmPerPx = (tgvDisplay.screenGetXdpi() + tgvDisplay.screenGetYdpi()) / 2.0 / MM_PER_INCH;

			int screenHeight = tgvDisplay.screenGetHeight();
			// For a 1080×1920 screen the page buffer gets 1080 × 1920 × 2 = 4,147,200 and the HQ
			// cache is 2160 by 3840.
			int screenWidth = tgvDisplay.screenGetWidth();

			// Set page buffer
			tgvConfig.setInt(
					TGVConfigKeyString.DispmanPageBufferSize,
					screenWidth * screenHeight * 2);

			// Set HQ cache size
			tgvConfig.setInt(TGVConfigKeyString.Renvaren_HQCacheWidth,
					screenWidth * 2);
			tgvConfig.setInt(TGVConfigKeyString.Renvaren_HQCacheHeight,
					screenHeight * 2);
			tgvConfig.setInt(TGVConfigKeyString.RenvarenInt_wanderThreshold,
					(int) (mmPerPx * WANDERTHRESHOLD_IN_MM));

			// Resource location
			tgvConfig.setString(TGVConfigKeyString.Renvaren_resourcePath, RESOURCE_DIR);

			// Save settings to application data directory
			String renvarenDataDir = getApplicationContext()
					.getApplicationInfo().dataDir + "/databases/";
			// Engine settings are kept in the databases folder of the app data directory.
			tgvConfig.setString(TGVConfigKeyString.Renvaren_settingsPath,
					renvarenDataDir);

			// The user documents folder is set only when an external save folder was found.
			File saveDir = getDefaultSaveDir();
			if (saveDir != null) {
				tgvConfig.setString(
						TGVConfigKeyString.Renvaren_userDocumentsFolder,
						saveDir.getAbsolutePath());
			}

			// Turn on inline text entry
			tgvConfig.setInt(TGVConfigKeyString.Renvaren_inlineTextEntry, 1);

			// Set UI Properties according to the intent extras
			setUIProperties();
			// Applied after setUIProperties, so this value is not affected by the intent flags.
			tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_hasMenuButton, 1);
			
			tgvConfig.setString(TGVConfigKeyString.RenvarenConfig_appMarketUrl,
					getAppMarketUrl(Viewer.this));
			tgvConfig.setString(TGVConfigKeyString.RenvarenConfig_appMarketRateUrl,
					getAppMarketRateUrl(Viewer.this));

			// Set background colour
			tgvConfig.setInt(TGVConfigFVKeyString.FV_bgColour, 0xFF);
			
			// Disable camera button if not available
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Camera support is switched off only when no activity can handle an image capture
			// intent; otherwise the engine default is kept.
			PackageManager pm = getPackageManager();
			if (pm.resolveActivity(intent, 0) == null) {
				tgvConfig.setInt(TGVConfigKeyString.RenvarenConfig_cameraSupported, 0);
			}
			
			// Set the locale
			setLocale();
		}
	}

	@Override
	protected boolean isAcceptableGpu(String rendererStr) {
		// The listed device models are rejected whatever their renderer string says.
		String deviceModelStr = Build.MODEL;

		// These device models are always rejected
		if (deviceModelStr.equals("A853") || deviceModelStr.equals("A854") ||
				deviceModelStr.equals("A855") || deviceModelStr.equals("Droid") ||
				deviceModelStr.equals("Milestone")) {
			return false;
		}

		// Skips the 11 characters of "PowerVR SGX", then any non-digits, and parses the rest:
		// "PowerVR SGX 540" gives 540 and is accepted, 530 and 531 are rejected, and any parse
		// exception leaves the renderer accepted.
		if (rendererStr.contains("PowerVR SGX")) {
			int strIndex;
			strIndex = rendererStr.indexOf("PowerVR SGX") + 11;
			try {
				while ((rendererStr.charAt(strIndex) < '0' || rendererStr.charAt(strIndex) > '9') && strIndex < rendererStr.length()) {
					strIndex++;
				}
				int gpuNumber = Integer.parseInt(rendererStr.substring(strIndex));
				if ((gpuNumber == 530 || gpuNumber == 531)) {
					return false;
				}
			} catch (Exception e) {/*Unparseable model number, accept*/}
		} else if (rendererStr.contains("Adreno")) {
			// Skips "Adreno" plus one character, then any non-digits: "Adreno (TM) 200" parses to
			// 200, which is below 205 and rejected; trailing text after the number causes a parse
			// exception, and the renderer is then accepted.
			int strIndex;
			strIndex = rendererStr.indexOf("Adreno") + 7;
			try {
				while ((rendererStr.charAt(strIndex) < '0' || rendererStr.charAt(strIndex) > '9') && strIndex < rendererStr.length()) {
					strIndex++;
				}
				int gpuNumber = Integer.parseInt(rendererStr.substring(strIndex));
				if (gpuNumber < 205) {
					return false;
				}
			} catch (Exception e) {/*Unparseable model number, accept*/}
		}

		return true;
	}
	
	public int getCompanyTint() {
		return companyTint;
	}

	/**
	 * Answers engine requests; every path ends in the notify call that matches the request, either
	 * directly or from a dialog or activity callback.
	 */
	class RenvarenViewerRequest extends TGVRequestEventAdapter {
		@Override
		public void onString(TGVRequestString event) {
			// The dialog gets the request object and the request interface, so it answers the
			// request itself.
			new RequestStringDialog(Viewer.this, tgvRequest, event).show();
		}

		@Override
		public void onGetClipboard(TGVRequestGetClipboard event) {
			// Always accepted: a null response is sent when there is no text, or when the text
			// equals the last text already returned; otherwise the text is remembered and
			// returned, so the same text is offered only once until onDocumentLoaded resets it.
			event.setResult(TGVRequestResultType.ACCEPTED);
			String text = getClipboardText();
			if (text == null) {
				event.setResponse(null);
			} else if (lastUniqueClipboardText != null && (lastUniqueClipboardText == null || text.compareTo(lastUniqueClipboardText) == 0)) {
				event.setResponse(null);
			} else {
				lastUniqueClipboardText = text;
				event.setResponse(text);
			}
			tgvRequest.notifyGetClipboard(event);
		}

		@Override
		public void onGetSavePath(TGVRequestGetSavePath event) {
			// Save path requests are always refused straight away.
			event.setResult(TGVRequestResultType.REJECTED);
			tgvRequest.notifyGetSavePath(event);
		}

		@Override
		public void onGetImage(TGVRequestGetImage event) {
			// Stored before any activity is started, so onActivityResult or the cancel listener
			// can answer it later.
			Viewer.this.event = event;
			TGVRequestImageType type = event.getImageType();
			Intent intent;
			int requestCode;
			switch (type) {
			case CAMERA:
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				requestCode = ACTIVITY_GET_IMAGE_CAMERA;
				// EXTRA_OUTPUT makes the camera write to the temp file that onActivityResult later
				// imports.
				File tmpImageFile = getTempCameraImageFile();
				if (tmpImageFile != null) {
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(tmpImageFile));					
				}
				break;
			default:
				intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				requestCode = ACTIVITY_GET_IMAGE_GALLERY;
				break;
			}
			final ChooserDialogWrapper wrapper = new ChooserDialogWrapper();
			// If the chooser cannot be set up, the request fails at once and the pending event is
			// cleared.
			if (!wrapper.init(Viewer.this, intent, requestCode)) {
				event.setResult(TGVRequestResultType.ERROR);
				tgvRequest.notifyGetImage(event);
				Viewer.this.event = null;
			}else{
				wrapper.setOnItemClickListener(new ChooserDialogWrapper.IActivityStarter() {
					@Override
					public void onStart(final Intent intent, final int requestCode) {
						Class<?> activityClass;
						try {
							// The helper activity is looked up by name at run time, and a lookup
							// failure answers ERROR; the chosen intent travels inside an extra and
							// the result comes back under the same request code.
							activityClass = Class
								.forName("com.quanovo.btchub.common.dialogs" +
										".AttacherActivity");
						} catch (Exception ex) {
							event.setResult(TGVRequestResultType.ERROR);
							tgvRequest.notifyGetImage(event);
							Viewer.this.event = null;
							return;
						}
						Intent startIntent = new Intent(Viewer.this, activityClass);
						// FLAG_ACTIVITY_FORWARD_RESULT is set on the inner intent so that its
						// result can be passed on to the activity that started the helper.
						intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						startIntent.putExtra("extra_intent_to_launch", intent);
						startActivityForResult(startIntent, requestCode);
					}
				});
				// Dismissing the chooser rejects the request and clears the pending event.
				wrapper.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								event.setResult(TGVRequestResultType.REJECTED);
								tgvRequest.notifyGetImage(event);
								Viewer.this.event = null;
							}
						});
				wrapper.showOrStart();
			}
		}

		@Override
		public void onMessageEdit(TGVRequestMessageEdit event) {
			// More than one attachment needs ACTION_SEND_MULTIPLE; with none, the intent is sent
			// as text/plain with no stream.
			String[] paths = event.getAttachments();
			Intent intent;
			if (paths.length > 1) {
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			} else {
				intent = new Intent(Intent.ACTION_SEND);
			}
			if (paths.length == 0) {
				intent.setType("text/plain");
			} else {
				ArrayList<Uri> uris = new ArrayList<Uri>();
				// Each attachment is copied into getExternalDir() under its own file name and
				// shared by file URI; any copy failure answers ERROR and stops.
				File externalDir = getExternalDir();
				externalDir.mkdirs();
				for (String p : paths) {
					File f = new File(p);
					File fd = new File(externalDir, f.getName());
					FileInputStream in = null;
					FileOutputStream out = null;
					try {
						in = new FileInputStream(f);
						out = new FileOutputStream(fd);
						byte[] b = new byte[in.available()];
						in.read(b);
						out.write(b);
						in.close();
						out.close();
					} catch (Exception e) {
						Log.d(TAG, e.toString());
						event.setResult(TGVRequestResultType.ERROR);
						tgvRequest.notifyMessageEdit(event);
						return;
					} finally {
						closeQuietly(in);
						closeQuietly(out);
					}
					uris.add(Uri.fromFile(fd));
				}
				if (paths.length == 1) {
					intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
					intent.setType(event.getMimeTypes()[0]);
				} else {
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
							uris);
					intent.setType("*/*");
				}
			}
			String to = event.getTo();
			String cc = event.getCc();
			String bcc = event.getBcc();
			String message = event.getMessage();
			// Address fields are split on commas with no trimming, so "a,b" becomes two
			// recipients.
			if (to != null) {
				intent.putExtra(Intent.EXTRA_EMAIL, to.split(","));
			}
			if (cc != null) {
				intent.putExtra(Intent.EXTRA_CC, cc.split(","));
			}
			if (bcc != null) {
				intent.putExtra(Intent.EXTRA_BCC, bcc.split(","));
			}
			if (message != null) {
				intent.putExtra(Intent.EXTRA_TEXT, message);
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, event.getSubject());
			// Stored only after the attachments are copied, so a copy failure leaves no pending
			// event behind.
			Viewer.this.event = event;
			final ChooserDialogWrapper wrapper = new ChooserDialogWrapper();
			if (!wrapper.init(Viewer.this, intent, ACTIVITY_MESSAGE_EDIT)) {
				event.setResult(TGVRequestResultType.ERROR);
				tgvRequest.notifyMessageEdit(event);
				Viewer.this.event = null;
			} else {
				wrapper.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						event.setResult(TGVRequestResultType.REJECTED);
						tgvRequest.notifyMessageEdit(event);
						Viewer.this.event = null;
					}
				});
				wrapper.showOrStartWithResult();
			}
		}

		/**
		 * Copies the engine's temporary save file to finalPath, records that path as savedUri so
		 * later uploads overwrite it, and reports the new name with the display-name query when
		 * there is one; a copy error answers ERROR instead.
		 */
		private void doUpload(TGVRequestUploadDocument event, String finalPath) {
			File newfile, oldfile;
			oldfile = new File(event.getFileNameTemp());
			newfile = new File(finalPath);
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(oldfile);
				out = new FileOutputStream(newfile);
				// Reads in chunks sized by available() until it reports nothing left.
				while (in.available() > 0) {
					byte[] b = new byte[in.available()];
					in.read(b);
					out.write(b);
				}
				in.close();
				out.close();
			} catch (Exception e) {
				Log.d(TAG, e.toString());
				event.setResult(TGVRequestResultType.ERROR);
				tgvRequest.notifyUploadDocument(event);
				return;
			} finally {
				closeQuietly(in);
				closeQuietly(out);
			}
			savedUri = finalPath;
			if(displayName != null)
				event.setFileNameNew(finalPath + "?display-name=" + displayName);
			else
				event.setFileNameNew(finalPath);
			event.setResult(TGVRequestResultType.ACCEPTED);
			tgvRequest.notifyUploadDocument(event);
		}

		private void getFilenameForUpload(final TGVRequestUploadDocument event) {
			// Uses the last "/" segment of the original name and splits it at its last dot:
			// "report.v2.docx" gives base "report.v2" and ext ".docx"; a name with no dot fails
			// with ERROR.
			String[] oldPath = event.getFileNameOriginal().split("/");
			String oldFileName = oldPath[oldPath.length - 1];
			int extIndex = oldFileName.lastIndexOf(".");
			if (extIndex == -1) {
				event.setResult(TGVRequestResultType.ERROR);
				tgvRequest.notifyUploadDocument(event);
				return;
			}
			final String ext = oldFileName.substring(extIndex);
			final String filenameBase = oldFileName.substring(0, extIndex);
			
			EditText input = new EditText(Viewer.this);
			// The input is tinted with companyTint and prefilled with the base name, with the
			// cursor at its end.
			input.getBackground().setColorFilter(companyTint, PorterDuff.Mode.SRC_ATOP);
			input.setText(filenameBase);
			input.setSelection(filenameBase.length());
			final EditText finalInput = input;
			AlertDialogWrapper wrapper = new AlertDialogWrapper();
			if(!wrapper.init(Viewer.this)) {
				event.setResult(TGVRequestResultType.ERROR);
				tgvRequest.notifyUploadDocument(event);
				return;
			}
			wrapper.setTitle(getString(R.string.upload_enter_a_filename));
			wrapper.showMessage(false);
			wrapper.setView(finalInput);
			wrapper.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = finalInput.getText().toString().trim();
						String finalPath = null;
						// An empty or unsafe name reopens the same dialog instead of answering the
						// request.
						if (value.length() == 0 || !isPlainFileName(value + ext)) {
							getFilenameForUpload(event);
						} else {
							// The default save folder is created here on first use when no
							// SAVE_DIR extra was given.
							if (tmpDir == null) {
								tmpDir = getApplicationContext().getApplicationInfo()
										.dataDir + "/btc-office-tmp";
								new File(tmpDir).mkdirs();
							}
							// Picks the first free name among value+ext and value-1+ext up to
							// value-99+ext, for example report.docx, then report-1.docx; if all
							// 100 exist the request fails with ERROR.
							for( int i = 0; i < 100; i++ ) {
								if( i == 0 ) {
									finalPath = tmpDir + "/" + value + ext;
								} else {
									finalPath = tmpDir + "/" + value + "-" + i + ext;						
								}
								if( !(new File(finalPath)).exists() ) {
									break;
								} else {
									finalPath = null;
								}
							}
							if( finalPath != null ) {
								doUpload(event, finalPath);
							} else {
								event.setResult(TGVRequestResultType.ERROR);
								tgvRequest.notifyUploadDocument(event);			
							}
						}
					}
				});
			wrapper.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							event.setResult(TGVRequestResultType.REJECTED);
							tgvRequest.notifyUploadDocument(event);
						}
					});
			wrapper.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							event.setResult(TGVRequestResultType.REJECTED);
							tgvRequest.notifyUploadDocument(event);
						}
					});
			wrapper.show();
		}

		@Override
		public void onUploadDocument(TGVRequestUploadDocument event) {
			/*
			 * Upload saves the document. For a new document or a "Save As"
			 * (see getType()) the user is asked for a file name; otherwise the
			 * file is saved silently to the save directory.
			 */
			if (savedUri != null) {
				// The same file already exists, overwrite it
				doUpload(event, savedUri);
			} else {
				// This is a new file
				if (createDoc
						|| event.getType() == TGVRequestUploadDocumentType.SAVE_AS) {
					// This is a new file or a saveas, ask for filename
					getFilenameForUpload(event);
					// The dialog only opens here; its buttons send the notify call later, with the
					// final result.
					event.setResult(TGVRequestResultType.ACCEPTED);
				} else {
					// Paths that start with "/content/" take the segment third from the end as the
					// file name: "/content/a/b/c" gives "a"; other paths take the last segment.
					String[] oldPath = event.getFileNameOriginal().split("/");
					String savedFileName = event.getFileNameOriginal()
							.startsWith("/content/") ? oldPath[oldPath.length - 3]
							: oldPath[oldPath.length - 1];

					// Use local temp dir if no save dir was given
					if (tmpDir == null) {
						// Same default folder as in getFilenameForUpload; here the folder is
						// created only if it does not already exist.
						tmpDir = getApplicationContext().getApplicationInfo()
								.dataDir + "/btc-office-tmp";
					}
					File f = new File(tmpDir);
					if (!f.exists()) {
						try {
							f.mkdirs();
						} catch (Exception e) {
							Log.d(TAG, e.toString());
							event.setResult(TGVRequestResultType.ERROR);
							tgvRequest.notifyUploadDocument(event);
							return;
						}
					}
					// A derived name that is not a plain file name fails the request before
					// anything is copied.
					if (!isPlainFileName(savedFileName)) {
						event.setResult(TGVRequestResultType.ERROR);
						tgvRequest.notifyUploadDocument(event);
						return;
					}
					String finalPath = tmpDir + "/" + savedFileName;
					// Copy file into the save directory
					doUpload(event, finalPath);
				}
			}
		}

		@Override
		public void onTransition(TGVRequestTransitionEvent event) {
			// Transitions are accepted unconditionally.
			event.setResult(TGVRequestResultType.ACCEPTED);
			tgvRequest.notifyTransition(event);
		}

		@Override
		public void onExcelCellEdit(TGVRequestExcelCellEdit event) {
			// The cell edit dialog receives the request and the request interface and answers the
			// request itself.
			new RequestExcelCellEditDialog(Viewer.this, tgvRequest, event).show();
		}
	}
}
