/*
 * Decides how a story is shown when the user opens it, and holds static helpers for story icons,
 * launching the editor, favourites and deletion. A StoryOpener is built from a Story or from a
 * database id, and openStory then routes it. Protected stories go to the password screen, and the
 * rest go to openStoryContent. That method marks the story read, then tries the downloaded quick
 * file, the quicklink and the quicklink fallback in turn, each through a chooser dialog. With no
 * quicklink it opens the story screen. intentFlags and startInNewTask are set before opening and
 * apply to every intent built afterwards.
 */
package com.quanovo.btchub.story;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.ImageView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.StoryApis;
import com.quanovo.btchub.authentication.AskStoryPasswordActivity;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.ChooserDialog;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.IntentHelper;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.storyedit.EditStoryActivity;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class StoryOpener {
	
	private static final String TAG = StoryOpener.class.getSimpleName();
	
	/**
	 * Null when the id constructor finds no row; openStory checks for this, but openStoryContent
	 * expects a non-null story.
	 */
	private Story story;
	private Context context;
	/**
	 * When non-null, replaces the default launch of the story screen in openStoryActivity.
	 */
	private Runnable onOpenRunnable;
	/**
	 * -1 means no flags were requested; any other value, e.g. FLAG_ACTIVITY_NEW_TASK after
	 * openInNewTask, is set on every intent this opener starts.
	 */
	private int intentFlags = -1;
	/**
	 * When true, openStoryActivity starts the story screen above its parent stack through the
	 * application context instead of through context.
	 */
	private boolean startInNewTask;
	
	public StoryOpener(Story story, Context context) {
		this.story = story;
		this.context = context;
	}
	
	/**
	 * If no story has this id the field stays null, and openStory then only logs an error.
	 */
	public StoryOpener(int id, Context context) {
		this.context = context;
		this.story = HubDataAccess.getInstance().getStory(id);
	}
	
	/**
	 * Sets startInNewTask and the new-task flag together before opening.
	 */
	public void openInNewTask() {
		this.startInNewTask = true;
		this.openWithFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	
	/**
	 * Protected stories never reach openStoryContent from here; they go first to the password
	 * screen, which gets the story id as "_id".
	 */
	public void openStory() {
		if (story == null) {
			Log.e(TAG, "Story doesn't exist!");
		} else if (story.isProtected()) {
			Intent intent = new Intent(context, AskStoryPasswordActivity.class);
			intent.putExtra("_id", story.getId());
			if (!(context instanceof Activity)) {
				// without an activity a new task with the story activity back stack is needed
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getContext());
				stackBuilder.addParentStack(StoryActivity.class);
				stackBuilder.addNextIntent(intent);
				stackBuilder.startActivities();
			} else {
				context.startActivity(intent);
			}
		} else {
			// A null request code makes the chooser start its target without asking for a result.
			openStoryContent(null);
		}
	}
	
	private void openWithFlags(int flags) {
		this.intentFlags = flags;
		this.openStory();
	}

    /**
     * Returns true only when a chooser was shown or a target was started. It returns false when
     * the story is syncing, its quick file record is missing, the story screen opened instead, or
     * nothing could be opened. A null requestCode counts as 0, meaning no result is wanted; any
     * other value, e.g. 5, makes the chooser use showOrStartWithResult.
     */
    public boolean openStoryContent(Integer requestCode) {
		if (requestCode == null) {
			requestCode = 0;
		}
		final boolean requestCodePresent = requestCode != 0;

		// Runs before any check, so even a syncing story is marked read.
		updateLastViewed(story.getId());
		if (story.isSyncing()) {
			DeviceUtils.showToast(context, R.string.story_syncing);
			return false;
		} else if (Story.Type.QUICK_FILE.equals(story.getType()) && !story.isProtected() && story.getQuickFile() != null) {
			HubFile hubFile = HubDataAccess.getInstance().getHubFile(story.getQuickFile());

			// A converted copy, when one exists, is opened in place of the original file.
			if (hubFile != null && hubFile.getConvertedId() != null) {
				hubFile = HubDataAccess.getInstance().getHubFile(hubFile.getConvertedId());
			}

			// A missing file record ends the method without trying the quicklink or the story
			// screen.
			if (hubFile == null) {
				return false;
			}

			if (hubFile.isDownloaded()) {

				// The story id and file id are handed to buildFileIntents as extras.
				Bundle bundle = new Bundle();
				bundle.putInt("story_id", story.getId());
				bundle.putInt("com.quanovo.btchub.extra_file_id", hubFile.getId());

				ArrayList<Intent> intents = FileOpener.forHubFile(hubFile)
						.buildFileIntents(context, false, bundle);

				if (intents != null) {
					if (intentFlags != -1) {
						IntentHelper.setFlagsForAll(intents, intentFlags);
					}
					try {
						ChooserDialog chooserDialog = IntentHelper.createChooserDialog(context, intents, new ChooserDialog.IntentStarter() {
							@Override
							public void onStart(Intent intent, int index) {
								StoryOpener.this.context.startActivity(intent);
							}
						}, requestCode, null);

						if (requestCodePresent) {
							chooserDialog.showOrStartWithResult();
						} else {
							chooserDialog.showOrStart();
						}

						return true;
					} catch (final Exception e) {
						Crashlytics.logException(e);
						e.printStackTrace();
					}
				}
			}
		}
		// With no quicklink the story's own screen opens, yet the method still returns false.
		if (DateTextFormatter.isEmpty(story.getQuicklink())) {
			openStoryActivity();
			return false;
		} else {

			Uri uri = Uri.parse(story.getQuicklink());
			// A null host becomes the text "null" here, so the contains check below cannot throw.
			String url = "" + uri.getHost();

			// Links to this host skip the chooser and open with a plain view intent, without the
			// request code or intentFlags.
			if (url.contains("examplecorp")) {

				Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(mIntent);
				return true;

			}

			// Candidate intents for the link, carrying the story's sharing mask, ids and title;
			// null means no target was built.
			ArrayList<Intent> intents = IntentHelper.buildIntentsForUrl(context, story.getQuicklink(),
					story.getSharingMask(), story.getId(), story.getRevisionId(), story.getTitle(), false);

			boolean somethingOpened = false;

			if (intents == null) {
				somethingOpened = false;
			} else {
				if (intentFlags != -1) {
					IntentHelper.setFlagsForAll(intents, intentFlags);
				}
				try {
					ChooserDialog chooserDialog = IntentHelper.createChooserDialog(context, intents, new ChooserDialog.IntentStarter() {
						@Override
						public void onStart(Intent intent, int index) {
							StoryOpener.this.context.startActivity(intent);
						}
					}, requestCode, null);

					if (requestCodePresent) {
						chooserDialog.showOrStartWithResult();
					} else {
						chooserDialog.showOrStart();
					}

					return true;
				} catch (final Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					somethingOpened = true;
				}
			}

			// The fallback link is tried when the primary link gave no intents or its chooser
			// threw.
			if (!DateTextFormatter.isEmpty(story.getQuicklinkFallback())) {
				try {
					ArrayList<Intent> intents2 = IntentHelper.buildIntentsForUrl(context, story.getQuicklinkFallback(),
							story.getSharingMask(), story.getId(), story.getRevisionId(), story.getTitle(), false);

					if (intents2 != null) {
						if (intentFlags != -1) {
							IntentHelper.setFlagsForAll(intents2, intentFlags);
						}
						ChooserDialog chooserDialog = IntentHelper.createChooserDialog(context, intents2, new ChooserDialog.IntentStarter() {
							@Override
							public void onStart(Intent intent, int index) {
								StoryOpener.this.context.startActivity(intent);
							}
						}, requestCode, null);

						somethingOpened = true;

						if (requestCodePresent) {
							chooserDialog.showOrStartWithResult();
						} else {
							chooserDialog.showOrStart();
						}

						return true;
					}
					somethingOpened = false;
				} catch (final Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
					somethingOpened = false;
				}
			}

			// The error dialog needs an Activity; from any other context the failure is only
			// logged.
			if (!somethingOpened) {
				if (context instanceof Activity) {
					AlertDialogs
							.activityMessageDialog((Activity) context,
									context.getString(R.string.message_sorry_no_able_open_file), null)
							.show();
				} else {
					Crashlytics.logException(new IllegalArgumentException("Could not show dialog as context is not an activity."));
				}
			}

			return false;
		}
    }
	
	/**
	 * The database write runs on its own named thread, so the caller does not wait for it.
	 */
	private void updateLastViewed(final Integer id) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HubDataAccess.getInstance().markStoryRead(id);
			}
		}, "updateStoryLastViewedDateTime").start();
	}
	
	private void openStoryActivity() {
		if (onOpenRunnable != null) {
			onOpenRunnable.run();
		} else {
			Intent intent = new Intent(context, StoryActivity.class);
			intent.putExtra("_id", story.getId());
			intent.putExtra("revision_id", story.getRevisionId());

			if (intentFlags != -1) {
				intent.setFlags(intentFlags);
			}

			// Same parent-stack launch as for protected stories opened without an activity.
			if (startInNewTask) {
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getContext());
				stackBuilder.addParentStack(StoryActivity.class);
				stackBuilder.addNextIntent(intent);
				stackBuilder.startActivities();
			} else {
				context.startActivity(intent);
			}
		}

	}
	
	/**
	 * Shows the lock icon for protected stories, the featured image when there is one, and
	 * otherwise the empty placeholder. Thumbnails are drawn only when both the configuration
	 * bundle and the user preference allow them.
	 */
	public static void loadIcon(Context context, Story story, ImageView view, ImageProcessor.IconSize size) {
		if (story.isProtected()) {
			int icon = ImageProcessor.getLockIconRes(size);
			PicassoProvider.getPicasso(context).load(icon).into(view);
		} else {
			File file = story.getFeaturedImageFile();
			
			if (file != null) {
				ImageProcessor.loadFileIcon(context, file, view, size, null,
						ConfigurationBundlePreferenceContainer.getInstance().areFileThumbnailsEnabled()
								&& GeneralPreferences.isFileThumbnails());
			} else {
				int icon = ImageProcessor.getEmptyIconRes(size);
				PicassoProvider.getPicasso(context).load(icon).into(view);
			}
		}
	}
	
	public static void launchStory(Context context, Story story) {
		new StoryOpener(story, context).openStory();
	}
	
	/**
	 * Text counts as empty when it is empty itself or when its HTML converts to empty text. Text
	 * containing a YouTube address skips the conversion, so an embed with no visible words still
	 * counts as non-empty.
	 */
	public static boolean isEmpty(String text) {
		boolean result = DateTextFormatter.isEmpty(text);
		
		if (!result) {
			if (!text.contains("www.youtube.com")) {
				result = DateTextFormatter.isEmpty(DateTextFormatter.htmlToText(text));
			}
		}
		return result;
	}
	
	/**
	 * Non-null while a cleanup runs, and read and written only under the class lock, so at most
	 * one cleanup thread exists at a time.
	 */
	private static Thread cleanThread;
	
	/**
	 * A call made while a cleanup is running does nothing; it does not queue a second pass.
	 */
	public static void cleanProtectedStories() {
		synchronized (StoryOpener.class) {
			if (cleanThread == null) {
				cleanThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// Files are deleted before their download state is reset; afterwards
							// protected comments are deleted and protected descriptions are
							// updated.
							Set<String> filenames = HubDataAccess.getInstance().getProtectedFilenames();
							if (filenames.size() > 0) {
								FileUtils.deleteStoryFiles(filenames);
							}
							
							HubDataAccess.getInstance().resetProtectedFileDownloads();
							HubDataAccess.getInstance().deleteProtectedComments();
							HubDataAccess.getInstance().updateProtectedStoryDescriptions();
						} finally {
							// Cleared in finally, so a cleanup that fails still lets a later call
							// start a new one.
							synchronized (StoryOpener.class) {
								cleanThread = null;
							}
						}
					}
				}, "clean protected stories");
				
				cleanThread.start();
			}
		}
	}
	
	/**
	 * Protected stories always get the lock icon decoded from resources; others get their featured
	 * image file, which may be null.
	 */
	public static Bitmap loadBitmap(Story story, ImageProcessor.IconSize iconSize, Integer radius) {
		Bitmap bmp = null;
		if (story.isProtected()) {
			int icon = ImageProcessor.getLockIconRes(iconSize);
			bmp = BitmapFactory.decodeResource(App.getContext().getResources(), icon);
		} else {
			bmp = ImageProcessor.loadFileBitmap(story.getFeaturedImageFile(), iconSize, radius);
		}
		return bmp;
	}
	
	/**
	 * Returns null when no bitmap could be loaded, and otherwise the Base64 text of the bitmap.
	 */
	public static String loadIconString(Story story, ImageProcessor.IconSize iconSize, Integer radius) {
		Bitmap bmp = StoryOpener.loadBitmap(story, iconSize, radius);
		String result = null;
		
		if (bmp != null) {
			result = DeviceUtils.encodeBitmapBase64(bmp);
		}
		
		return result;
	}
	
	/**
	 * Each extra is added only when its argument differs from its absent value: -1 for ids, null
	 * for strings and lists. newFile false adds mode_visual as false. A resultRequestCode other
	 * than -1 starts the editor for a result.
	 */
	public static void startEditor(Activity context, int storyId, boolean newFile, String storyTitle, 
			String storyDescription, int channelId, ArrayList<Uri> uploadedFileUris, 
			ArrayList<String> filenames, ArrayList<String> filesToRemove, long fileSize, boolean proccessFile, int resultRequestCode) {
		Intent intent = new Intent(context, EditStoryActivity.class);
		
		if (!newFile) {
			intent.putExtra("mode_visual", false);
		}

		if (storyId != -1) {
			intent.putExtra("story_id", storyId);
		}
		
		if (channelId != -1) {
			intent.putExtra("channel_id", channelId);
		}
		
		if (storyTitle != null) {
			intent.putExtra("title", storyTitle);
		}
		
		if (storyDescription != null) {
			intent.putExtra("description", storyDescription);
		}
		
		if (uploadedFileUris != null) {
			intent.putExtra("new_files", uploadedFileUris);
		}
		
		if (filesToRemove != null) {
			intent.putExtra("remove_files", filesToRemove);
		}
		
		if (resultRequestCode != -1) {
			context.startActivityForResult(intent, resultRequestCode);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * add sends both the story id and the channel id, while remove sends only the story id; the
	 * request is executed before its response is returned.
	 */
	public static ApiResponse2 getStoryCall(boolean add, int storyId, int channelId) {
		return (add ? StoryApis.addStoryFavourite(storyId, channelId) : StoryApis.removeStoryFavourite(storyId)).execute();
	}

	/**
	 * Deletes local uploaded copies of the story's files before deleting its row. It then clears
	 * is_syncing on the story this one is a draft of, so openStoryContent no longer turns that
	 * story away as syncing.
	 */
	public static void deleteStory(int storyId, Context context) {
		Story story = HubDataAccess.getInstance().queryById(Story.Columns.URI, storyId, Story.class);
		story.loadFiles(context);

		// loadFiles above fills the list this loop reads.
		for (HubFile file : story.getFiles()) {
			if (file.hasLocalFile()) {
				FileUtils.getUploadedFile(file.getName()).delete();
			}
		}
		HubDataAccess.getInstance().deleteById(Story.Columns.URI, storyId);

		Integer draftId = story.getOriginalOfDraftId();

		if (draftId != null) {
			HubDataAccess.getInstance().setBooleanById(Story.Columns.URI, "is_syncing", false, draftId);
		}
	}
}
