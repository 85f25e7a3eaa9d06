/*
 * Opens a story's attached file for viewing, and downloads and caches such files. The constructor
 * copies the story's annotate, sharing and protection settings into fields, and the instance
 * methods read them later. openFile switches on the file's download state (0 not downloaded, 1
 * downloaded, 2 downloading, 3 queued). It either offers to queue a download, or builds viewer
 * intents and launches the chooser, or says the file is still downloading. The static helpers
 * download a file into the story files folder, extract btc bundles into the html folder, build
 * content URIs and pick a preferred file from a list.
 */
package com.quanovo.btchub.common.files;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.FileDownloader;
import com.quanovo.btchub.api2.exceptions.DownloadFileException;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.AnalyticsController;
import com.quanovo.btchub.common.utils.CrashReporter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ZipExtractor;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.sync.OnRequestFileDownloaderService;
import com.quanovo.btcoffice.Viewer;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HubFileOpener extends FileOpener {
	
	/**
	 * Can be replaced by its converted file in openFile when the editable version is requested, so
	 * later calls act on that file.
	 */
	private HubFile mHubFile;
	/**
	 * Set once by loadStory and not refreshed; buildViewerExtras reads the story again by storyId
	 * for its own checks.
	 */
	private boolean storyAnnotatable;
	private boolean storyReadOnly;
	private int storyId;
	private int storyFlags;
	
	private static final Set<String> OFFICE_EXTENSIONS = new HashSet<String>(Arrays.asList("pdf", "doc", "docx", "xsl", "xslx", "ppt", "pptx"));
	
	
	/**
	 * The file must be non-null and its story must exist, because loadStory dereferences both.
	 */
	HubFileOpener (HubFile hubFile) {
		
		mHubFile = hubFile;
		loadStory(mHubFile.getStoryId());
	}
	
	private void loadStory (int storyId) {
		
		Story story = HubDataAccess.getInstance().getStory(storyId);
		storyAnnotatable = story.isAnnotatable();
		storyFlags = story.getSharingMask();
		storyReadOnly = story.isProtected();
		this.storyId = story.getId();
	}
	
	/**
	 * The null check only matters if mHubFile was cleared after construction, since the
	 * constructor already dereferences it.
	 */
	public void openFile (Context context, boolean useEditableVersion, boolean chooseViewer) {

		if (mHubFile == null) {
			CrashReporter.logError (TAG, "openFile with mHubFile == null");
			DeviceUtils.showToast(context, context.getString(R.string.something_wrong_please_try_again));
			return;
		}
		// download states: 0 not downloaded, 1 downloaded, 2 downloading, 3 queued
		switch (mHubFile.getDownloaded()) {
			case 0 :
				// When the connectivity check fails, no dialog is shown and nothing is queued.
				if (DeviceUtils.checkInternetWithToast(App.getContext())) {
					final String extension = FileTypes.getFileExtension(mHubFile.getName());
					String handleFileMethod;
					// Known types get a message with only the size; unknown types also show the
					// extension, so the user sees what kind of file they would cache.
					if (FileTypes.isKnownExtension(extension)) {
						handleFileMethod = context.getString(R.string.the_selected_file_is_s_do_you_want_to_download_and_cache_the_file, ViewUtils.formatSize(mHubFile.length()));
					} else {
						handleFileMethod = context.getString(R.string.the_selected_file_is_s_files_of_type_s_do_you_want_to_download_and_cache_the_file, ViewUtils.formatSize(mHubFile.length()), extension);
					}
					AlertDialogs.messageDialog(context, handleFileMethod,
							new Runnable() {
								@Override
								public void run () {
									enqueueDownload(mHubFile);
								}
							}).show();
				}
			break;
			
			case 1 : 
				Bundle extras = new Bundle();
				if (useEditableVersion) {
					// resolveConvertedFile returns {file, extras}. The ids added below are taken
					// from the possibly swapped file, and the source file's id travels in the
					// returned bundle.
					Object[] resolved = resolveConvertedFile (mHubFile);
					if (resolved[0] != null) {
						mHubFile = (HubFile)resolved[0];
					}
					if (resolved[1] != null) {
						extras = (Bundle)resolved[1];
					}
				}
				extras.putInt("story_id", mHubFile.getStoryId());
				extras.putInt("com.quanovo.btchub.extra_file_id", mHubFile.getId());
				extras.putString("filename", mHubFile.getName());
				extras.putInt("com.quanovo.btchub.extra_annotating_key", QueryUtils.toInt(storyAnnotatable));
				final ArrayList<Intent> targetIntents = buildFileIntents(context, chooseViewer, extras);
				launchChooser(context, targetIntents);

				break;
			case 2:
			case 3: 
				DeviceUtils.showToast(context, context.getString(R.string.file_is_still_downloading));
				break;
			// Any state outside 0..3 means the stored download flag is corrupt.
			default : 
				throw new IllegalStateException();
		}
	}
	
	/**
	 * Returns null, not an empty list, when the extracted index page or the local file is missing.
	 * The extras passed in may be null, and are created only where a branch needs them.
	 */
	public ArrayList<Intent> buildFileIntents (Context context, boolean chooserNeeded, Bundle extras) {
		
		ArrayList<Intent> targetIntents = new ArrayList<>();
		final String filename = mHubFile.getName();
		final String extension = FileTypes.getFileExtension(filename);
		if (FileTypes.isBtc (extension) || FileTypes.isBtcForm (extension)) {
			// btc file
			File htmlDirectory = FileUtils.getHtmlDir();
			// The folder name is the text before the first dot, matching extractBundle:
			// "deck.v2.btc" is looked up as html/deck/index.html.
			File extractedDir = new File(htmlDirectory, filename.split("\\.")[0] + "/index.html");
			if (!extractedDir.exists()) {
				File parent = extractedDir.getParentFile();
				// If the folder exists without index.html, the extraction is treated as corrupt;
				// if there is no folder, the bundle was never extracted.
				if (parent != null && parent.exists()) {
					Toast.makeText(context, R.string.corrut_btc_file, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.btc_file_not_extracted, Toast.LENGTH_LONG).show();
				}
				targetIntents = null;
			} else {
				extras = extras != null ? extras : new Bundle();
				extras.putBoolean("extra_is_btc_file", true);
				targetIntents.addAll(buildIntents(context, Uri.fromFile(extractedDir), storyFlags, extras, true));
			}
		} else if (FileTypes.isApk(extension)) {
			targetIntents.add(buildApkIntent(context, FileUtils.getStoryFile(filename), filename, extras));
		} else if (FileTypes.isCad(extension)) {
			targetIntents.add(buildCadIntent(context, FileUtils.getStoryFile(filename), filename, extras));
		} else {
			File localFile;
			// The image gallery lists are built only when the caller passed extras, because they
			// are written into that bundle.
			if (FileTypes.isImage(extension) && extras != null) {
				List<HubFile> files =  HubDataAccess.getInstance().getFiles(storyId, 1, null);
				ArrayList<String> uris = new ArrayList<>();
				ArrayList<Integer> fileIds = new ArrayList<>();
				// Each entry is swapped for its converted file when that one is downloaded, as
				// resolveConvertedFile does for the opened file, and only images are kept, so the
				// viewer can page through the story's images.
				for (HubFile f : files) {
					final Integer convertedId = f.getConvertedId();
					if (convertedId != null && convertedId != 0) {
						HubFile converted = HubDataAccess.getInstance().getHubFile(convertedId);
						f = converted != null && converted.isDownloaded() ? converted : f;
					}
					if (FileTypes.isImage(FileTypes.getFileExtension(f.getName()))) {
						uris.add(f.getUri().toString());
						fileIds.add(f.getId());
					}
				}
				extras.putStringArrayList("extra_uris", uris);
				extras.putIntegerArrayList("extra_file_ids", fileIds);
				localFile = FileUtils.getStoryFile(filename);
			} else if (mHubFile.isEditedLocally()){
				localFile = FileUtils.getEditedStoryFile(filename);
			} else {
				localFile = FileUtils.getStoryFile(filename);
			}

			if (FileTypes.isViewable(extension)) {
				extras  = extras != null ? extras : new Bundle();
				extras.putAll(buildViewerExtras(Uri.fromFile(localFile)));
			}

			if (localFile != null && localFile.exists()) {
				// When a chooser is wanted and bit 1 of the sharing mask is set, the list is
				// replaced by the buildIntents result instead of appended to.
				if (chooserNeeded && Story.isBit1Set(storyFlags) ) {
					// getUri() is used because it considers if file has been edited locally or not
					targetIntents = buildIntents (context, getUri(), storyFlags, extras, false);
				} else {
					targetIntents.addAll(buildIntents (context, getUri(), storyFlags, extras, true));
				}
			} else {
				targetIntents = null;
			}

		}
		return targetIntents;
	}
	
	/**
	 * The files_edited path is chosen whenever a local edit exists, so viewers receive the edited
	 * copy.
	 */
	private Uri getUri () {
		return mHubFile.isEditedLocally() ? buildEditedFileUri(mHubFile.getName(), mHubFile.getDescription()) : buildFileUri(mHubFile.getName(), mHubFile.getDescription());
	}
	
	@Override
	protected boolean launchChooser (Context context, ArrayList<Intent> targetIntents) {
		boolean chooserLaunched = super.launchChooser(context, targetIntents);
		if (!storyReadOnly) {
			// update viewed date only if story is not protected
			recordFileOpened();
		}
		return chooserLaunched;
	}
	
	private void recordFileOpened () {
		HubDataAccess.getInstance().markFileViewed(mHubFile.getId());
		AnalyticsController.requireInstance().getTracker()
			.send(new HitBuilders.EventBuilder()
			.setCategory("User event")
			.setAction("File opened")
			.setLabel(FileTypes.getFileExtension(mHubFile.getName()))
			.build());
	}
	
	/**
	 * When the file has a converted version, the extras carry the source file id even if the
	 * original file is returned. A downloaded conversion replaces the file. A conversion that is
	 * neither downloading (2) nor queued (3) is queued on a background thread while the original
	 * opens. A missing conversion record is only logged.
	 */
	private Object[] resolveConvertedFile (HubFile hubFile) {
		// bundle of extras to return
		Bundle extras = null;
		if (hubFile.getConvertedId() != null && hubFile.getConvertedId() != 0) {
			int sourceFileId = hubFile.getId();
			extras = new Bundle();
			extras.putInt("com.quanovo.btchub.extra_source_file_id", sourceFileId);

			HubFile convertedFile = HubDataAccess.getInstance().getHubFile(hubFile.getConvertedId());
			if (convertedFile != null) {
				if (convertedFile.isDownloaded()) {
					hubFile = convertedFile;
				} else if (convertedFile.getDownloaded() != 2 && convertedFile.getDownloaded() != 3) {
					final HubFile finalHubFile = convertedFile;
					new Thread(new Runnable() {
						@Override
						public void run () {
							enqueueDownload(finalHubFile);

						}
					}, "enqueue file for downloading").start();
				}
			} else {
				Throwable e = new IllegalArgumentException("convertedFile is null. fileId: " + hubFile.getId() + ", convertedId: " + hubFile.getConvertedId() );
				Crashlytics.getInstance().core.logException(e);
			}
		}
		return (new Object[] {hubFile, extras});
	}
	
	/**
	 * Files in state 0 or 3 proceed; null files, files whose URL is the text "null", and files
	 * already downloading or downloaded are ignored.
	 */
	public static void downloadFile(HubFile hubFile, boolean checkDownloadLimit) throws DownloadFileException {

		if ((hubFile != null) && !hubFile.getUrl().equalsIgnoreCase("null") 
				&& (hubFile.getDownloaded() != 2) 
				&& (hubFile.getDownloaded() != 1)) {
		
			final long downloadLimit = ConfigurationBundlePreferenceContainer.getInstance().getDownloadLimit(App.getNetworkType());
			// Files larger than the limit for the current network type are skipped silently,
			// leaving their state as it was.
			if (checkDownloadLimit && (hubFile.length() > downloadLimit)) return;
			
			try {
				// The state is set to 2 in the database and in the object before any network work,
				// so parallel callers skip this file.
				HubDataAccess.getInstance().setFileDownloaded(hubFile, 2);
				hubFile.setDownloaded(2);
						
				ContentValues values = new ContentValues(2);
				final String filename = hubFile.getName();
				// Rejects names such as "../x" whose canonical path leaves the story files folder.
				if (!isInsideDir(FileUtils.getStoryFilesDir(), new File(FileUtils.getStoryFilesDir(), filename))) {
					throw new DownloadFileException(filename, hubFile.getSourceUrl(), "invalid file name: " + filename);
				}
				FileDownloader.downloadFile(filename, hubFile.getUrl(), FileUtils.getStoryFilesDir());
				final String extension = FileTypes.getFileExtension(filename);
				if (FileTypes.isBtc(extension) || FileTypes.isBtcForm(extension)) {
					File storyFilesDir = FileUtils.getStoryFilesDir();
					File htmlDir = FileUtils.getHtmlDir();
					extractBundle(new File(storyFilesDir, filename), htmlDir);
				}

				// The content resolver update matches on filename, so every row with this filename
				// is marked downloaded.
				values.put("is_downloaded", 1);
				App.getContext().getContentResolver().update(HubFile.FilesContract.URI, values, "filename=?", QueryUtils.stringArgs(hubFile.getName()));
				hubFile.setDownloaded(1);
				Intent intent = new Intent("com.quanovo.btchub.file_downloaded");
				intent.putExtra("filename", hubFile.getName());
				App.getContext().sendBroadcast(intent);
			} catch (DownloadFileException error) {
				HubDataAccess.getInstance().setFileDownloaded(hubFile, 0);
				throw error;
			} catch (Exception error) {
				Crashlytics.logException(error);
				error.printStackTrace();
				Log.e (TAG, hubFile + ", " + "FileProcessor error:" + error.getMessage());
				HubDataAccess.getInstance().setFileDownloaded(hubFile, 0);
				throw new DownloadFileException(hubFile.getName(), hubFile.getSourceUrl(), error.toString ());
			}
		}
	}

	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator stops a sibling such as "/data/files2/a" matching base
		// "/data/files".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * State 3 is written before queuing, which lets openFile and resolveConvertedFile see it as
	 * pending at once.
	 */
	public static void enqueueDownload(HubFile hubFile) {
		HubDataAccess.getInstance().setFileDownloaded(hubFile, 3);
		OnRequestFileDownloaderService.enqueue(App.getContext(), hubFile.getId());
	}
	
	/**
	 * Files with a source file id are ignored. The first image anywhere in the list wins;
	 * otherwise the first file with a non-zero thumbnail version; otherwise the first remaining
	 * file. Returns null for a null or empty list, or when every file has a source id.
	 */
	public static HubFile pickPreferredFile(List<HubFile> files) {
		if ((files == null) || (files.size() == 0)) return null;
		HubFile imageFile = null;
		HubFile thumbnailFile = null;
		HubFile preferredFile = null;
		boolean imageFound = false;
		boolean thumbFound = false;

		for (HubFile f : files) {
			if ((f.getSourceIdFile() != null)) continue;
			if (f.isImage() && !imageFound) {
				imageFile = f;
				imageFound = true;
			}
			if (!imageFound && 
					!thumbFound &&
					(f.getThumbnailVersion() != 0)) {
				thumbnailFile = f;
				thumbFound = true;
			}
			if (imageFile != null) {
				preferredFile = imageFile;
			} else if (thumbnailFile != null) {
				preferredFile = thumbnailFile;
			} else if (preferredFile == null) {
				preferredFile = f;
			}
		}
		return preferredFile;
	}
		
	public static Uri buildFileUri (String filename, String title) {

        String extension = FileTypes.getFileExtension(filename);
		final String fullTitle = (extension != null && !extension.equals(FileTypes.getFileExtension(title))) ? title + "." + extension : title;
		return Uri.parse(String.format("content://%s/files/%s/%s%s", "com.quanovo.thehub.filesprovider", filename, fullTitle, ""));
	}
	
	public static Uri buildEditedFileUri (String filename, String title) {
		
		final String extension = FileTypes.getFileExtension(filename);
		// Same shape as buildFileUri but under files_edited, so the provider serves the edited
		// copy.
		final String fullTitle = (extension != null && !extension.equals(FileTypes.getFileExtension(title))) ? title + "." + extension : title;
		return Uri.parse(String.format("content://%s/files_edited/%s/%s%s", "com.quanovo.thehub.filesprovider", filename, fullTitle, ""));
	}
	
	public static Uri toLocalFileUri (Uri contentUri) {
		List<String> segs = contentUri.getPathSegments ();
		return Uri.parse("file://" + FileUtils.getStoryFilesDir().getAbsolutePath() + "/" + segs.get(1));
	}

	@Override
	protected Bundle buildViewerExtras (Uri uri) {
		Intent intent = new Intent ();
		final Story story = HubDataAccess.getInstance().getStory(storyId);
		Channel channel = HubDataAccess.getInstance().getChannelForStory(storyId);
		boolean canAnnotate = false;
		boolean canSave = false;
		String workPath = null;
		if (channel != null && channel.isWritable() &&
				(!ConfigurationBundlePreferenceContainer.getInstance().getStory().isEditRestrictedToAuthor() || (story.getAuthorId() != null && (story.getAuthorId().intValue() == UserPreferences.getUserId())))
				&& story.getQuickFile() == null) {
			final File editedDir = FileUtils.getEditedStoryFilesDir();
			workPath = editedDir.getAbsolutePath();
			canAnnotate = canSave = true;
		}

		boolean hasWaterMark = ImageProcessor.hasWatermark(uri);
		if (hasWaterMark) {
			ImageProcessor.saveWatermark(App.getContext());
		}

		Viewer.configureIntent( intent,
								canAnnotate,
								false, 
								canSave, 
								false, 
								ConfigurationBundlePreferenceContainer.getInstance().hasCopyFileViewer(),
								hasWaterMark,
								null,
								mHubFile.getDescription(),
								workPath,
								ColorTinter.getInstance().getAccentColor());
		return intent.getExtras();
	}
	
	/**
	 * Only the edited copy is removed; the downloaded original stays cached.
	 */
	public void deleteCachedFile () {
		
		FileUtils.getEditedStoryFile(mHubFile.getName()).delete();
	}
	
	/**
	 * Extracts a btc bundle into a folder of rootDir named after the bundle.
	 * @param oBundleFile the btc bundle
	 * @param rootDir the folder to extract into
	 * @return the path of the extracted folder
	 */
	public static String extractBundle (File oBundleFile, File rootDir) {

		// "deck.v2.btc" extracts to <rootDir>/deck/, the folder buildFileIntents looks for.
		String extractPath = new File(rootDir, oBundleFile.getName().split("\\.")[0]).getPath() + File.separator;
		File target = new File(extractPath);
		ZipExtractor extractor = new ZipExtractor(oBundleFile.getPath(), extractPath);
		extractor.extract();
		// Passing false skips the timestamp check, so any recognised bundle layout triggers the
		// copy.
		if (isExtracted(target, false)) {
			// only for bundles recognised as player content
			copyToSharedStorage(target);
		}
		return extractPath;
	}
	
	/**
	 * Returns true even when the copy fails; the IOException is only logged.
	 */
	public static boolean copyToSharedStorage(File root) {
		 
		try {
			FileUtils.copyFile(FileUtils.getExtractedDir(), root);
		} catch (IOException e) {
			Crashlytics.logException(e);
		}
		return true;
	}
	
	public static boolean hasPlayerInfo (File root) {
		return new File(root, "btcplayer.info").exists();
	}
	
	/**
	 * A bundle counts as extracted when it has btcplayer.info, or both excanvas.js and assets.
	 * With checkModified, the shared copy of btcplayer.info or utility.js must be at least as new
	 * as the bundle's own, otherwise it returns false.
	 */
	public static boolean isExtracted (File root, boolean checkModified) {
		
		boolean isExtracted = true;
		File playerInfo = new File(root, "btcplayer.info");
		if (playerInfo.exists()) {
			if (checkModified) {
				// compare last modified of the shared player info against that of the bundle
				File sharedPlayerInfo = new File (FileUtils.getExtractedDir(), "btcplayer.info");
				isExtracted = (sharedPlayerInfo.lastModified() >= playerInfo.lastModified());
			}
		} else if ((new File (root, "excanvas.js")).exists() && (new File (root, "assets")).exists()) {
			// we have a bundle that isn't managed by player interaction.
			if (checkModified) {
				// check modified
				File sharedUtilityJs = new File (FileUtils.getExtractedDir(), "utility.js");
				File utilityJs = new File (root, "utility.js");
				isExtracted = (sharedUtilityJs.lastModified() >= utilityJs.lastModified());
			}
		} else {
			isExtracted = false;
		}
		return isExtracted;
	}
	
	/**
	 * Only btc files with a source id are mapped back; if the source record is missing, the given
	 * file is returned.
	 */
	public static HubFile resolveOriginalFile (HubFile hubFile) {
		final String extension = FileTypes.getFileExtension(hubFile.getName());
		if (FileTypes.isBtc(extension) && (hubFile.getSourceIdFile() != null)) {
			HubFile sourceFile = HubDataAccess.getInstance().getHubFile(hubFile.getSourceIdFile());
			if (sourceFile != null) {
				hubFile = sourceFile;
			}
		}
		return hubFile;
	}
}
