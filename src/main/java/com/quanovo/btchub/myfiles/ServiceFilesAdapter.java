/*
 * Base list adapter for the files of one storage service, extended by concrete service adapters.
 * Subclasses hand in a listing through setFiles, a Filter narrows it by name into visibleFiles,
 * notifyDataSetChanged sorts by the chosen order, and getView draws each row in the owning
 * fragment's list or grid mode. The filter's worker swaps the lists while the UI reads them, so
 * reads and swaps go through the adapter's lock. The current directory is only a path, starting at
 * /.
 */
package com.quanovo.btchub.myfiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.views.HubFileGroupItemIconView;
import com.quanovo.btchub.common.views.HubFileGroupItemLineView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unchecked")
public abstract class ServiceFilesAdapter extends BaseAdapter implements Filterable {
	private final MyFileService service;
	private Filter filter;

	private File currentDir = new File("/");
	private FileUtils.SortOrder sortOrder = FileUtils.SortOrder.NAME;
	/**
	 * After setFiles both names refer to one list; they differ once a filter publishes a narrowed
	 * list.
	 */
	private List<? extends File> allFiles = new ArrayList<>(), visibleFiles = new ArrayList<>();
	final MyFilesGroupFragment fragment;
	final Context mContext;

	ServiceFilesAdapter(MyFileService service, MyFilesGroupFragment fragment, Context context) {
		this.service = service;
		this.fragment = fragment;
		mContext = context;
	}

	synchronized public int getCount() {
		return visibleFiles.size();
	}

	public synchronized File getFileAt(int position) {
		return visibleFiles.get(position);
	}

	public Object getItem(int position) {
		return getFileAt(position);
	}

	public long getItemId(int position) {
		return position;
	}

	synchronized public boolean isDirectoryAt(int position) {
		return visibleFiles.get(position).isDirectory();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final File file = visibleFiles.get(position);
		final boolean isDir = isDirectoryAt(position);
		final HubFileGroupItemIconView view;
		final ImageProcessor.IconSize iconSize;
		final ColorTinter tinter = ColorTinter.getInstance();

		switch (fragment.getViewMode()) {
		case 0: // list
			// Only line views are reused here; since a HubFileGroupItemLineView is assigned to
			// this variable, it is a subtype of HubFileGroupItemIconView.
			if (convertView != null && convertView instanceof HubFileGroupItemLineView) {
				view = (HubFileGroupItemIconView) convertView;
			} else {
				view = new HubFileGroupItemLineView(mContext);
			}

			((HubFileGroupItemLineView) view).setData(file.getName(),
					file.lastModified() / 1000, file.length(), file.isDirectory());

			ImageView imageView = view.getImageView();
			if (isDir) {
				imageView.setImageResource(R.drawable.ic_myfiles_folder);
				tinter.tintImageViewOverlay(imageView);
			} else {
				tinter.clearImageViewTint(imageView);
			}
			iconSize = ImageProcessor.IconSize.Tiny;
			break;
		case 1: // grid
			// A line view left over from list mode is never reused as a grid cell.
			if (convertView == null || convertView instanceof HubFileGroupItemLineView) {
				view = new HubFileGroupItemIconView(mContext, true);
			} else {
				view = (HubFileGroupItemIconView) convertView;
			}

			view.setName(file.getName());

			ImageView imageView2 = view.getImageView();
			if (isDir) {
				imageView2.setImageResource(R.drawable.ic_myfiles_folder_grid);
				tinter.tintImageViewOverlay(imageView2);
			} else {
				tinter.clearImageViewTint(imageView2);
			}
			iconSize = ImageProcessor.IconSize.Large;
			break;
		default:
			throw new IllegalArgumentException("currentViewMode "
					+ fragment.getViewMode() + " not supported.");
		}

		tinter.tintImageView(view.getOverflowIcon());

		boolean importMode = fragment.isImportMode();
		// Directories always pass false as the import flag and keep the folder image; files pass
		// the fragment's import mode and get a Picasso-loaded icon of the size chosen above, with
		// the unknown icon on error.
		if (isDir) {
			importMode = false;
		} else {
			PicassoProvider
					.getPicasso(mContext)
					.load(ImageProcessor.getFileIconRes(file.getName(), iconSize))
					.error(ImageProcessor.getUnknownIconRes(iconSize))
					.into(view.getImageView());
		}
		view.setupOverflowMenu(importMode, fragment.getOverflowListener());

		return view;
	}

	public long getServiceId() {
		return service.getId();
	}

	public File getCurrentDir() {
		return currentDir;
	}

	public String getCurrentPath() {
		return currentDir.getAbsolutePath();
	}

	public void navigateTo(File path) {
		// Records the path only; no listing is loaded here.
		currentDir = path;
	}

	public boolean isAtRoot() {
		// Service paths are rooted at /, unlike the local adapter's My Files root.
		return currentDir.getAbsolutePath().equals("/");
	}

	@Override
	public void notifyDataSetChanged() {
		synchronized (this) {
			FileUtils.sortFiles(allFiles, sortOrder);
			// When both names hold the same list, it is sorted once.
			if (allFiles != visibleFiles) {
				FileUtils.sortFiles(visibleFiles, sortOrder);
			}
		}
		super.notifyDataSetChanged();
	}

	public void connect() {
	}

	public void deleteFromDatabase() {
		// Removes this service's row, matched by _id, from the services provider.
		mContext.getContentResolver().delete(MyFileService.Contract.URI,
				"_id=?",
				new String[] { (service.getId()) + "" });
	}

	public boolean onSearchQuery(String query) {
		return false;
	}

	public void onRefresh() {
	}

	// Filterable
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// The lock pairs with getCount and getFileAt, so rows are never read while the
					// list is being swapped.
					synchronized (ServiceFilesAdapter.this) {
						// performFiltering always stores a List<File> in values, which is why the
						// cast is unchecked.
						visibleFiles = (List<File>) results.values;
					}
				}

				@Override
				protected FilterResults performFiltering(
						CharSequence constraint) {
					FilterResults results = new FilterResults();
					List<File> allFiles;
					synchronized (ServiceFilesAdapter.this) {
						// The list is copied under the lock and the copy is iterated outside it,
						// so sorting the shared list in place cannot disturb the walk.
						allFiles = new ArrayList<>(ServiceFilesAdapter.this.allFiles);
					}

					// Example: query Rep keeps report.pdf and REPLY.txt, since both sides are
					// lowercased in the default locale. A null or empty query passes the whole
					// copy through.
					if (constraint != null && constraint.length() != 0) {
						final String s = constraint.toString().toLowerCase(
								Locale.getDefault());
						final List<File> filtered = new ArrayList<>();
						for (File file : allFiles) {
							if (file.getName().toLowerCase(Locale.getDefault())
									.contains(s)) {
								filtered.add(file);
							}
						}
						results.count = filtered.size();
						results.values = filtered;
					} else {
						results.count = allFiles.size();
						results.values = allFiles;
					}

					return results;
				}
			};
		}
		return filter;
	}

	public void setSortOrder(FileUtils.SortOrder sortOrder) {
		// Takes effect at the next notifyDataSetChanged.
		this.sortOrder = sortOrder;
	}

	public FileUtils.SortOrder getSortOrder() {
		return sortOrder;
	}

	synchronized void setFiles(List<? extends File> files) {
		// Neither sorts nor notifies; notifyDataSetChanged does both.
		allFiles = files;
		visibleFiles = files;
	}
}
