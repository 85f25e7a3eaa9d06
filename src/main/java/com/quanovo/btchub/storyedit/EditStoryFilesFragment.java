/*
 * Manages the files attached to a story being edited. It keeps every file, including files
 * converted from another file, but lists only files without a source file id. Files come from
 * newInstance, from the attach activity's result, or from content dropped on the window; the URIs
 * go to UriAttachHelper.attachUris with this fragment as its FileAddedListener, and onFileAdded
 * appends each file. Each row's edit button opens EditStoryFileDialogFragment, whose result comes
 * back through onItemChosen and is also copied to the file's converted files. onStoryChanged
 * writes the full list into a Story, and isStoryChanged compares that result with the saved story.
 */
package com.quanovo.btchub.storyedit;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.RequestHandler;
import com.quanovo.btchub.common.callbacks.SizeListener;
import com.quanovo.btchub.common.files.MyFileOpener;
import com.quanovo.btchub.common.files.fileAttach.AttachFileActivity;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class EditStoryFilesFragment extends Fragment implements SizeListener, PreferenceListeners.TintChangeListener, EditStoryActivity.StoryEditCallback, UriAttachHelper.FileAddedListener, ItemSelectionListener {
	public static final String TAG = EditStoryFilesFragment.class.getSimpleName();
	private Story.Type storyType;
    /**
     * The file whose edit dialog was last opened; onItemChosen writes the dialog's result into it.
     */
    private HubFile selectedFile;
	/**
	 * Files with no source file id, and the list behind the adapter, so additions and removals
	 * must update both this list and files, then call notifyDataSetChanged.
	 */
	private ArrayList<HubFile> localFiles;
    /**
     * Every file, including converted ones; this list is saved across recreation and written to
     * the story.
     */
    private ArrayList<HubFile> files;
	private FileListAdapter adapter;
	private ListView mListView;
	private TextView emptyView;
	private View.OnClickListener removeListener;
	private View.OnClickListener editListener;

	/**
	 * storyType and files are set as fields rather than arguments; onSaveInstanceState saves them
	 * so onCreate can restore them after recreation. Each existing file is kept unless isDuplicate
	 * matches it against the same input list.
	 */
	public static EditStoryFilesFragment newInstance(final Bundle args, final Story.Type type, final List<HubFile> existingFiles){
		EditStoryFilesFragment fragment = new EditStoryFilesFragment();
		fragment.setArguments(args);
		fragment.storyType = type;
        fragment.files = new ArrayList<>();
        if(existingFiles != null){
            for(HubFile hubFile : existingFiles){
                if(!isDuplicate(existingFiles, hubFile)) {
                    fragment.files.add(hubFile);
                }
            }
        }
		return fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);
		// On first creation, state is null and the fields set by newInstance are used.
		if(state != null){
			storyType = (Story.Type) state.getSerializable("type");
			files = state.getParcelableArrayList("files");
		}

		// localFiles is not saved; it is rebuilt from files every time, keeping only files without
		// a source file id.
		localFiles = new ArrayList<>();
		for(HubFile file : files){
			if(file.getSourceIdFile() == null){
				localFiles.add(file);
			}
		}

		// Needed for the attach menu item to reach onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
	}

	@Override
	public void onStop(){
		super.onStop();
		ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
	}

	@Override
	public void onTintChanged() {
		// Redraws the rows so getView tints the edit buttons again.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putSerializable("type", storyType);
        outState.putParcelableArrayList("files", files);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.frag_editstory_files, container, false);

		// Set on the window's decor view so a drop anywhere in the window is handled;
		// onDestroyView clears it.
		getActivity().getWindow().getDecorView().setOnDragListener(dragListener);

		removeListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The tag is set in getView to the row's file.
				final HubFile file = (HubFile) v.getTag();

                //if we are deleting an original file ensure we also delete the converted siblings
                if(file.getId() >= 0){
                    // findLinkedFile returns only the first match, so the loop scans again until
                    // no linked file is left; removing after each scan, not during it, avoids a
                    // ConcurrentModificationException on files.
                    HubFile linkedFile = findLinkedFile(file);
                    while(linkedFile != null){
                        files.remove(linkedFile);
                        linkedFile = findLinkedFile(file);
                    }
                }

                files.remove(file);
				localFiles.remove(file);

				adapter.notifyDataSetChanged();

			}
		};

		editListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                // Remembered so that onItemChosen knows which file the dialog's result belongs to.
                selectedFile = (HubFile) v.getTag();

                String name = selectedFile.getDescription();
                String fileName = selectedFile.getName();
                // The dialog's name field shows the description, or the file name when there is no
                // description.
                if(name == null){
                    name = fileName;
                }

                String ext = FileTypes.getFileExtension(fileName);

                Integer convertSettings = null;
                // Only btc, ppt and keynote extensions pass conversion settings; other types pass
                // null, which hides the dialog's presentation section.
                if(FileTypes.isBtc(ext) || FileTypes.isPpt(ext) || FileTypes.isKeynote(ext)){
                    convertSettings = selectedFile.getConvertSettings();
                }

                EditStoryFileDialogFragment dialog = EditStoryFileDialogFragment.newInstance(name, selectedFile.getShareType(), selectedFile.getWatermarkOverlay(), convertSettings);
                dialog.setCallback(EditStoryFilesFragment.this);
                dialog.show(getFragmentManager(), EditStoryFileDialogFragment.TAG);
			}
		};

        emptyView = (TextView) rootView.findViewById(R.id.empty);

        // Backed by localFiles, so converted files are never shown as rows.
        adapter = new FileListAdapter(getActivity(), localFiles);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Visibility depends on the full files list, not on the rows shown.
                if (files != null && files.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
            }
        });
        // mListView is assigned before the first notifyDataSetChanged because the observer above
        // reads it; that first call sets the initial empty-or-list state.
        mListView = (ListView) rootView.findViewById(R.id.list);
        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Clears the window-level drag listener so drops no longer reach this fragment once its
		// view is gone.
		getActivity().getWindow().getDecorView().setOnDragListener(null);
		super.onDestroyView();
	}

    @Override
    public void onItemChosen(final String name, final String shareType, final int watermark, final Integer convertSettings) {
        // The dialog's name is stored as the description; the file name itself is not changed.
        selectedFile.setDescription(name);
        selectedFile.setShareType(shareType);
        selectedFile.setWatermarkOverlay(watermark);
        selectedFile.setConvertSettings(convertSettings);

        //Files converted from the selected file take over its convert settings
        for(HubFile hubFile : files){
            Integer sourceIdFile = hubFile.getSourceIdFile();
            if(sourceIdFile != null && sourceIdFile == selectedFile.getId()){
                hubFile.setConvertSettings(convertSettings);
            }
        }

        adapter.notifyDataSetChanged();
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
            case R.id.menuItem_attach:
                // A QUICK_FILE story allows one listed file; localFiles is counted, so converted
                // files do not count toward the limit.
                if (storyType == Story.Type.QUICK_FILE && localFiles.size() > 0) {
                    DeviceUtils.showToast(getActivity(), R.string.one_file_only);
                } else {
                    // The activity must implement RequestHandler, or this cast throws. The picker
                    // opens here when handleRequest returns true, and otherwise from
                    // onPermissionResult after the permission is granted.
                    RequestHandler requestHandler = (RequestHandler) getActivity();
                    if (requestHandler.handleRequest(this, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_external_storage_for_camera_explanation)) {
                        launchFileAttach();
                    }
                }
                return true;

            default:
                return false;
        }
	}

    private void launchFileAttach(){
        Intent intent = new Intent(getActivity(), AttachFileActivity.class);
        // Started through the parent fragment with request code 65432, the same code that
        // onActivityResult checks.
        getParentFragment().startActivityForResult(intent, 65432);
    }

    @Override
    public void onFileAdded(final HubFile file) {
        // The new file goes into both lists, and the adapter refresh also updates the empty view.
        files.add(file);
        localFiles.add(file);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean canDiscard() {

		//Ensure if we are a QUICKFILE we have a file
		if(storyType == Story.Type.QUICK_FILE && files.size() == 0){
			DeviceUtils.showToast(getActivity(), R.string.one_file_requred);
			return false;
		}

		return true;
	}

	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null result Intent is ignored.
        if(requestCode == 65432 && data != null) {
            @SuppressWarnings("unchecked")
            final ArrayList<Uri> result = (ArrayList<Uri>) data.getSerializableExtra("key_extra_result_uris");

            try {
                // A false return and a URISyntaxException both show the same error toast; only the
                // exception is logged to Crashlytics.
                if (!UriAttachHelper.attachUris(getActivity(), this, result)) {
                    DeviceUtils.showToast(getActivity(), R.string.error_occurred);
                }
            } catch (URISyntaxException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
                DeviceUtils.showToast(getActivity(), R.string.error_occurred);
            }
        }
    }

    /**
     * Returns the first file whose source file id equals the given file's id, or null if there is
     * none.
     */
    private HubFile findLinkedFile(final HubFile linkToFile){
        HubFile result = null;
        for(HubFile file : files){
            Integer linkedFileId = file.getSourceIdFile();
            if(linkedFileId != null && linkedFileId == linkToFile.getId()){
                result = file;
                break;
            }
        }
        return result;
    }

	class FileListAdapter extends ArrayAdapter<HubFile>{
		public FileListAdapter(Context context, ArrayList<HubFile> list) {
			super(context, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Fallback icon used by Picasso when the large file-type icon fails to load.
			int defaultId = ImageProcessor.getUnknownIconRes(ImageProcessor.IconSize.Small);
			HubFile immyFileBrowser = getItem(position);
			View view = convertView;
			// Recycled row views are reused, so every field below is set again on each bind.
			if (view == null) {
				LayoutInflater vi = ViewUtils.inflaterFor(getContext());
				view = vi.inflate(R.layout.item_editstory_file, parent, false);
			}

			ImageView icon = (ImageView) view.findViewById(R.id.imageView_icon);
			TextView title = (TextView) view.findViewById(R.id.textView_title);
			ImageButton edit = (ImageButton) view.findViewById(R.id.imageView_edit);
			ImageButton remove_image_button = (ImageButton) view.findViewById(R.id.imageView_remove_selfile_button);
			ImageView watermark = (ImageView) view.findViewById(R.id.imageView_watermark);

			TextView shareStatus = (TextView) view.findViewById(R.id.textView_shareStatus);

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
				for(Drawable d : shareStatus.getCompoundDrawables()){
					if(d != null){
						d.setColorFilter(getResources().getColor(R.color.gray_medium_light), PorterDuff.Mode.SRC_IN);
					}
				}
			}


			if(immyFileBrowser.getWatermarkOverlay() != 0){
				watermark.setVisibility(View.VISIBLE);
			}
			else{
				watermark.setVisibility(View.GONE);
			}

			// The remove and edit listeners are shared by all rows; the tag is what tells them
			// which file the row shows.
			remove_image_button.setOnClickListener(removeListener);
			remove_image_button.setTag(immyFileBrowser);

			ColorTinter.getInstance().tintImageButton(edit);
			edit.setOnClickListener(editListener);
			edit.setTag(immyFileBrowser);

			PicassoProvider.getPicasso(getActivity()).load(ImageProcessor.getFileIconRes(immyFileBrowser.getPath(), ImageProcessor.IconSize.Large)).error(defaultId).into(icon);

			String titleString = immyFileBrowser.getDescription();
			if(titleString == null){
				titleString = immyFileBrowser.getName();
			}
			title.setText(titleString);

			// A missing share type is filled first from the configured file defaults, then with
			// "optional". It is written into the model, so the default stays on the file and
			// reaches the story.
			if(immyFileBrowser.getShareType() == null){
				immyFileBrowser.setShareType(ConfigurationBundlePreferenceContainer.getInstance().getDefaults().getFileDefaults().getDefaultShareType());
			}
			if(immyFileBrowser.getShareType() == null){
				immyFileBrowser.setShareType("optional");
			}

			String shareTypeString;
			switch(immyFileBrowser.getShareType()){
			case "mandatory":
				shareTypeString = getString(R.string.files_mandatory);
				break;
            case "optional":
                shareTypeString = getString(R.string.files_optional);
                break;
            case "blocked":
                shareTypeString = getString(R.string.files_blocked);
                break;
            // An unknown share type is shown as blocked and logged to Crashlytics.
            default:
                shareTypeString = getString(R.string.files_blocked);
                Crashlytics.logException(new IllegalArgumentException("Unrecognised share type " + immyFileBrowser.getShareType()));
                break;
			}

			shareStatus.setText(shareTypeString);

			return view;
		}
	}

	/**
	 * Only a file with a non-empty source is checked. It counts as a duplicate when its
	 * description matches, ignoring case, the extension-less name of a file with no source file
	 * id. For example, "Report" matches "report.pdf". The tested file's description must not be
	 * null here.
	 */
	private static boolean isDuplicate(final List<HubFile> immyFiles, final HubFile testFile) {
		//check is dupe
		if(!DateTextFormatter.isEmpty(testFile.getSource())){
			for(HubFile immyFile : immyFiles) {
				if (testFile.getDescription().equalsIgnoreCase(FileUtils.removeExtension(immyFile.getName()))) {
                    //if we get a name match, check it is not a conversion
                    if(immyFile.getSourceIdFile() == null){
                        return true;
                    }
				}
			}
		}
		return false;
	}

	@Override
	public void onStoryChanged(final Story story) {
		// Replaces the story's files with the full list, converted files included.
		story.clearFiles();
		for(HubFile f : files){
			story.addFile(f);
		}
	}


	@Override
	public boolean isStoryChanged(final Story story, final Story original) {
		// A throwaway Story built from the current list gives the post-edit files to compare.
		Story test = new Story();
		onStoryChanged(test);

		List<HubFile> filesList = test.getFiles();

		//ensure all are present in newStory list
		int newCount = 0;
		int existingCount = 0;
		if(filesList != null){
			for(HubFile f : filesList){
				// A file counts as new if its id is negative or it belongs to a story other than
				// the original.
				if(f.getId() < 0 || f.getStoryId() != original.getId()){
					//new item
					newCount++;
				}
				else{
					//previously existing item
					existingCount++;
				}
			}
		}

		//test if storyFiles are different
		int storyFileCount = 0;
		boolean storyFileSame = true;
		List<HubFile> storyFiles = story.getFiles();
		if(storyFiles != null){
			storyFileCount = storyFiles.size();

			if(filesList != null){
				// Files are matched by id; any matched pair whose fields differ marks the story as
				// changed.
				for(HubFile storyFile : storyFiles){
					for(HubFile testFile : filesList){
						if(storyFile.getId() == testFile.getId() && !storyFile.equalsFields(testFile)){
							Log.e(TAG, testFile + " " + storyFile);
							storyFileSame = false;
						}
					}
				}
			}
		}



		// For example, if story holds 3 files and the list still has 2 of them and nothing new,
		// then existingCount is 2 and storyFileCount is 3, so the result is true.
		return newCount > 0 //test if there are any new files on story
				|| !storyFileSame //test if file properties are different
				|| existingCount != storyFileCount; //test if we have the same number of files in both pre and post lists
	}

	@Override
	public void onPermissionResult(int requestCode, int grantResult) {
		// The request code is not checked; any grant opens the picker.
		if (grantResult == android.content.pm.PackageManager.PERMISSION_GRANTED)
			launchFileAttach();
	}

	private final View.OnDragListener dragListener = new View.OnDragListener(){
		@Override
		public boolean onDrag(final View v, final DragEvent event) {
			boolean result = false;
			if(isAdded()){
				// Returning true for ACTION_DRAG_STARTED is what lets this listener receive the
				// later drag events.
				result = event.getAction() == DragEvent.ACTION_DRAG_STARTED;
				final ClipData clipData = event.getClipData();
				// Drop events carry clip data, so copying starts once content is dropped.
				if (clipData != null) {
					result = true;
					// The dropped content is copied into the app's files folder in the background,
					// then each copy becomes a URI for attachUris.
					FileUtils.copyClipDataAsync(clipData, FileUtils.getMyFilesDir(), new FileUtils.CopyListener() {
						@Override
						public void onResult(final List<File> resultFiles, final IOException e) {
							// A copy error, a false attach result and a URISyntaxException all
							// show the same paste_error toast.
							if (e == null) {
								final List<Uri> uris = new ArrayList<>(resultFiles.size());
								for (File resultFile : resultFiles) {
									uris.add(MyFileOpener.buildMyFileUri(resultFile));
								}
								try {
									if (!UriAttachHelper.attachUris(getActivity(), EditStoryFilesFragment.this, uris)) {
										Toast.makeText(getActivity(), R.string.paste_error, Toast.LENGTH_LONG).show();
									}
								} catch (URISyntaxException e1) {
									e1.printStackTrace();
									Toast.makeText(getActivity(), R.string.paste_error, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(getActivity(), R.string.paste_error, Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
			return result;
		}
	};

}
