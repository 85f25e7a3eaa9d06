/*
 * Browses the device's My Files directory tree and tracks which files the user selects. navigateTo
 * reloads the entries of a directory, and getView binds each entry to a line view whose click
 * either opens a directory or toggles the file's selection. Callers hear of changes through the
 * optional selection and directory listeners.
 */
package com.quanovo.btchub.myfiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.selectfiles.SelectionChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.views.HubFileGroupItemLineView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalFilesAdapter extends BaseAdapter {

	/**
	 * Selection is keyed by File and survives navigation, so files from several directories can be
	 * selected together.
	 */
	private final Set<File> selectedFiles = new HashSet<>();
	private final File rootDir;
	/**
	 * When true, non-directory rows are drawn at 40% opacity.
	 */
	private final boolean dimFiles;
	private final Context mContext;

	private File currentDir;
	private SelectionChangeListener selectionCallback;
	private DirectoryListener directoryListener;
	private List<File> entries;

	public LocalFilesAdapter(Context context, boolean dimFiles) {
		mContext = context;
		rootDir = FileUtils.getMyFilesDir();
		this.dimFiles = dimFiles;

		navigateTo(rootDir);
	}

	public void setSelectionListener(SelectionChangeListener selectionCallback) {
		this.selectionCallback = selectionCallback;
	}

	public void setDirectoryListener(DirectoryListener directoryCallback) {
		this.directoryListener = directoryCallback;
	}

	public void navigateTo(File directory) {
		// The filesystem root maps back to rootDir. A null listing, such as for an unreadable
		// path, gives an empty list. This method does not call notifyDataSetChanged.
		currentDir = directory.getAbsolutePath().equals("/") ? rootDir
				: directory;
		File[] files = getCurrentDir().listFiles();
		entries = files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<File>();
	}

	public File getCurrentDir() {
		return currentDir;
	}

	public String getRelativePath() {
		// Strips the rootDir prefix: root /a/MyFiles with current /a/MyFiles/docs gives /docs.
		return getCurrentDir().getAbsolutePath().substring(
				rootDir.getAbsolutePath().length());
	}

	public boolean isAtRoot() {
		return rootDir.getAbsolutePath().equals(currentDir.getAbsolutePath());
	}

	public int getCount() {
		return entries.size();
	}

	public File getFile(int position) {
		return entries.get(position);
	}

	public Object getItem(int position) {
		return getFile(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public Set<File> getSelectedFiles() {
		return selectedFiles;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final File file = entries.get(position);
		final HubFileGroupItemLineView view;
		if (convertView != null) {
			view = (HubFileGroupItemLineView) convertView;
		} else {
			view = new HubFileGroupItemLineView(mContext);
		}

		// lastModified is passed in seconds rather than milliseconds.
		view.setData(file.getName(), file.lastModified() / 1000, file.length(),
				file.isDirectory());
		view.setActivated(selectedFiles.contains(file));

		view.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				if (file.isDirectory()) {
					navigateTo(file);
					if (directoryListener != null) {
						directoryListener.onDirectoryOpened(file);
					}
				} else {
					// The view's activated state is the toggle source and stays in step with
					// selectedFiles.
					final boolean selected = !v.isActivated();
					v.setActivated(selected);
					if (selected) {
						selectedFiles.add(file);
					} else {
						selectedFiles.remove(file);
					}

					if (selectionCallback != null) {
						selectionCallback.onSelectionChanged();
					}
				}
			}
		});

		// Recycled views may carry alpha or tint from another row, so both are reset before being
		// set per entry type.
		view.setOverflowMenuVisible(false);
		view.setAlpha(1f);

		ImageView imageView = view.getImageView();
		if (file.isDirectory()) {
			imageView.setImageResource(R.drawable.ic_myfiles_folder);
			ColorTinter.getInstance().tintImageViewOverlay(imageView);
		} else {
			ColorTinter.getInstance().clearImageViewTint(imageView);
			if (dimFiles) {
				view.setAlpha(0.4f);
			}

			// Loads a name-based icon, falling back to the unknown-file icon on error.
			PicassoProvider
					.getPicasso(mContext)
					.load(ImageProcessor.getFileIconRes(file.getName(), ImageProcessor.IconSize.Tiny))
					.error(ImageProcessor.getUnknownIconRes(ImageProcessor.IconSize.Tiny))
					.into(imageView);
		}

		return view;
	}

	public interface DirectoryListener {
		void onDirectoryOpened(File directory);
	}

}
