/*
 * Creates a new story or edits an existing one on a single screen. The story can be a regular
 * story, a quick link or a quick file. onCreate fixes the story type and the passed-in values, and
 * onCreateView picks the tab headers for that type and builds the pager. It then runs prepareStory
 * off the main thread, which loads or creates the original story and a separate draft copy. When
 * that finishes, the form is filled and the channels are loaded, or the story is saved at once if
 * the intent asks for no visual mode. On publish or exit, the child pages and header fields write
 * into the draft, and saveStoryAsync rewrites the draft's rows and related rows through the
 * content resolver before finishing the activity.
 */
package com.quanovo.btchub.storyedit;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.FeaturedImage;
import com.quanovo.btchub.common.models.Geolocation;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.RTables;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.Tag;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.common.views.EditTextFixed;
import com.quanovo.btchub.sync.UploadStoryIntentService;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the tab host and the exit handler. Child pages that implement
 * EditStoryActivity.StoryEditCallback take part in validation, change detection and value
 * collection.
 */
public class EditStoryFragment extends Fragment implements Checkable, PreferenceListeners.HeaderRefreshListener, PreferenceListeners.TintChangeListener, UriAttachHelper.FileAddedListener, CategoryNameListener {
    public static final String TAG = EditStoryFragment.class.getSimpleName();

    private Spinner channelSpinner;
    private EditTextFixed titleEdit;
    private ImageView featureImageView;
    private ImageView featureImageClickable;
    private TextView addImageText;
    private TextArrayAdapter<String> channelAdapter;
    private ProgressBar progressBar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private StoryPagerAdapter pagerAdapter;
    private TypedArray headers;
    /**
     * -1 means a new story. Any other value, taken from the "story_id" argument, switches the
     * fragment into editing mode.
     */
    private int storyId = -1;
    private boolean isEditing = false;
    private int channelId = -1;
    /**
     * -1 means no featured image has been chosen. collectFormValues copies the id into the draft
     * only when it is 0 or more.
     */
    private int featuredImageId = -1;
    private Channel channel;
    /**
     * The story as loaded from the database, or a fresh one built from the configured defaults. It
     * is handed to most child pages and used as the baseline for change checks.
     */
    private Story story;
    private String mTitle;
    /**
     * The copy that is edited and saved. For a local story this is the same object as story, so
     * edits land on it directly.
     */
    private Story draftStory;
    private Story.Type storyType;

    /**
     * A null extras bundle is replaced by an empty one, so getArguments() is never null in the
     * code below.
     */
    public static EditStoryFragment newInstance(Bundle extras) {
        EditStoryFragment props = new EditStoryFragment();
        if (extras == null) extras = new Bundle();
        props.setArguments(extras);
        return props;
    }

    /**
     * An explicit "extra_view_mode" argument wins over defaultMode. For example, argument 3 always
     * gives QUICK_FILE, while with no argument a default of 2 gives QUICK_LINK. Any value other
     * than 1, 2 or 3 throws.
     */
    private void setStoryType(int defaultMode) {
    int extraMode = getArguments().getInt("extra_view_mode", defaultMode);
    switch (extraMode) {
        case 1:
            storyType = Story.Type.REGULAR;
            break;
        case 2:
            storyType = Story.Type.QUICK_LINK;
            break;
        case 3:
            storyType = Story.Type.QUICK_FILE;
            break;
        default:
            throw new IllegalArgumentException("unknown mModeStoryType " + extraMode);
    }
}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    // A description that is a link makes a quick link, decided before the pages are built.
    String description = getArguments().getString("description");
    setStoryType(description != null && Patterns.WEB_URL.matcher(description).matches() ? 2 : 1);
    // Only a present "story_id" marks the fragment as editing. A channel or title argument alone
    // still creates a new story.
    storyId = getArguments().getInt("story_id", -1);
    if (storyId != -1) {
        isEditing = true;
    }
    mTitle = getArguments().getString("title");
    channelId = getArguments().getInt("channel_id", -1);

    // Saved state overrides the arguments for the title, channel and featured image, so a
    // recreated fragment keeps what the user had picked.
    if (savedInstanceState != null) {
        mTitle = savedInstanceState.getString("title");
        channelId = savedInstanceState.getInt("channel_id", -1);
        featuredImageId = savedInstanceState.getInt("featured_image_id", -1);
    }
}

    @Override
    public void onSaveInstanceState(Bundle outState) {
    // Views exist only after onCreateView, and the draft only after prepareStory. Before that,
    // the last stored field values are saved unchanged.
    if (titleEdit != null && draftStory != null) {
    collectFormValues();
}
    outState.putSerializable("extra_view_mode", storyType);
    outState.putInt("channel_id", channelId);
    outState.putString("title", mTitle);
    outState.putInt("featured_image_id", featuredImageId);
}

    /**
     * Supplies the type label used in action bar titles, dialogs and error messages. Regular
     * stories use the configured custom name, and any type not covered by the switch yields null.
     */
    private String getStoryTypeTitle() {
    switch (storyType) {
        case REGULAR:
            return ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getStoryName();
        case QUICK_FILE:
            return getString(R.string.quickfile);
        case QUICK_LINK:
            return getString(R.string.quicklink);
    }
    return null;
}

    /**
     * Runs as a header refresh listener while the fragment is started. The title reads "edit" when
     * a story id was given and "create" otherwise.
     */
    @Override
    public void refreshHeaders() {
    final android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
    if (storyId != -1) {
        actionBar.setTitle(getString(R.string.edit_entity, getStoryTypeTitle()));
    } else {
        actionBar.setTitle(getString(R.string.create_entity, getStoryTypeTitle()));
    }
}
}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.frag_editstory, container, false);
    findViews(root);
    // The header array decides both which pages exist and their order. StoryPagerAdapter maps each
    // header string resource to its page fragment.
    switch (storyType) {
        case QUICK_FILE:
            headers = getResources().obtainTypedArray(R.array.headers_editstory_quickfile);
            break;
        case QUICK_LINK:
            headers = getResources().obtainTypedArray(R.array.headers_editstory_quicklink);
            break;
        default:
            headers = getResources().obtainTypedArray(R.array.headers_editstory_regular);
            break;
    }
    pagerAdapter = new StoryPagerAdapter(getChildFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    // Up to three pages on either side of the current page stay alive. Their fragments therefore
    // remain in getFragments(), which validation, change checks and collectFormValues all walk.
    viewPager.setOffscreenPageLimit(3);
    viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.tiny));
    // prepareStory reads the database, so it runs on a background thread. The form stays hidden
    // behind the progress bar until it returns.
    new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... v) {
            return prepareStory();
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            // The fragment may have been detached while the task ran; touching getActivity() then
            // would fail, so the result is dropped.
            if (!isAdded()) {
                return;
            }
            // A non-null message comes from a missing story or a missing current user. The message
            // is shown and the activity closes.
            if (errorMsg != null) {
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                getActivity().finish();
            } else {
                final Intent intent = getActivity().getIntent();
                populateFields();
                loadChannels();
                // With "mode_visual" set to false, the form is never revealed and the story goes
                // straight to validation and publishing.
                if (!intent.getBooleanExtra("mode_visual", true)) {
                    validateAndSave(false);
                } else {
                    getView().findViewById(R.id.linearlayout_editstory).setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }.execute(new Void[]{null, null});
    tabLayout.setupWithViewPager(viewPager);
    // Moving to the new page also clears focus and hides the keyboard, so a field on the old page
    // does not keep the keyboard open.
    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
            getActivity().getWindow().getDecorView().clearFocus();
            ViewUtils.hideKeyboard(viewPager);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    });

    return root;
}

    /**
     * Registering here and removing in onStop means tint and header callbacks reach this fragment
     * only while it is started.
     */
    @Override
    public void onStart() {
    super.onStart();
    ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    ConfigurationBundlePreferenceContainer.getInstance().addHeaderRefreshListener(this);
}

    @Override
    public void onStop() {
    super.onStop();
    ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    ConfigurationBundlePreferenceContainer.getInstance().removeHeaderRefreshListener(this);
}

    /**
     * Runs on a background thread and returns an error message, or null on success. It sets story,
     * channel and draftStory, fills in the title and featured image when none were saved, and
     * copies files onto the draft. A local story is used as its own draft; otherwise a separate
     * draft row is found or created and credited to the current user.
     */
    private String prepareStory() {
    boolean errorOccured = false;
    String errorMsg = null;
    final ConfigurationBundlePreferenceContainer.Defaults.Story newStoryDefaults = ConfigurationBundlePreferenceContainer.getInstance().getDefaults().getStory();
    if (isEditing) {
        // When editing, an existing draft of this story (a row whose original_of_draft_id is
        // storyId) is preferred. Only if none exists is the story itself loaded by id.
        story = HubDataAccess.getInstance().queryFirst(Story.D.URI_VIEW_STORY_WITH_DESCRIPTION_AND_FEATURED_IMG, null, "original_of_draft_id=?", QueryUtils.intArgs(storyId), null, Story.class);
        if (story == null) {
            story = HubDataAccess.getInstance().queryById(Story.D.URI_VIEW_STORY_WITH_DESCRIPTION_AND_FEATURED_IMG, storyId, Story.class);
        }
        if (story == null) {
            return App.getContext().getString(R.string.entity_was_not_found, getStoryTypeTitle());
        }
        story.loadLocationConstraints(App.getContext());
        story.loadEvents(App.getContext());
        story.loadTags(App.getContext());
        story.loadFiles(App.getContext());
        // The story's own channel is used only when no channel id came from the arguments or saved
        // state.
        if (channelId == -1) {
            channel = HubDataAccess.getInstance().getChannel(story.getChannelId());
        }
    } else {
        story = new Story(0, newStoryDefaults);
    }

    // A title from the arguments or saved state wins. Otherwise the story's current title is used.
    if (mTitle == null) {
        mTitle = story.getTitle();
    }

    // A description matching Patterns.WEB_URL becomes the quick link and forces the QUICK_LINK
    // type. Any other text becomes the story message.
    if (getArguments().containsKey("description")) {
        String mDescription = getArguments().getString("description");
        if (mDescription != null) {
            if (Patterns.WEB_URL.matcher(mDescription).matches()) {
                setStoryType(2);
                story.setQuicklink(mDescription);
            } else {
                story.setMessage(mDescription);
            }
        }
    }
    // The story's featured image is taken only when editing and when no image id was already
    // restored from saved state.
    if (featuredImageId == -1 && storyId != -1) {
        final Integer featuredImgId = story.getFeaturedImgId();
        if (featuredImgId != null) {
            featuredImageId = featuredImgId;
        }
    }
    if (channel == null && channelId != -1) {
        channel = HubDataAccess.getInstance().getChannel(channelId);
    }
    if (story.isLocal()) {
        draftStory = story;
    } else {
        if (isEditing) {
            // A non-local edit reuses an existing draft row, or copies the story under a new id
            // from queryMinId. A new story gets a draft with that id built from the defaults.
            draftStory = HubDataAccess.getInstance().queryFirst(Story.D.URI, null, "original_of_draft_id=?", QueryUtils.intArgs(storyId), null, Story.class);
            if (draftStory == null) {
                draftStory = Story.copyForId(QueryUtils.queryMinId(Story.D.URI, null), story);
            }
        } else {
            draftStory = new Story(QueryUtils.queryMinId(Story.D.URI, null), newStoryDefaults);
        }

        // Without the current user's row, the error message is set and the draft gets no author
        // and no files.
        final User me = HubDataAccess.getInstance().queryById(User.D.URI, UserPreferences.getUserId(), User.class);
        if (me == null) {
            errorMsg = App.getContext().getString(R.string.error_occurred);
        } else {
            // A score that is not a number is logged and the author is credited with 0.
            int userScore = 0;
            try {
                userScore = Integer.parseInt(me.getScore());
            } catch (NumberFormatException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
            draftStory.setAuthor(me.getId(), me.getFirstName(), me.getLastName(), userScore);

            // Names in "remove_files" are left out of the copy, compared by exact file name. For
            // example, a list holding "a.pdf" skips the story file named "a.pdf" and copies the
            // rest.
            List<String> removeFiles = new ArrayList<>();
            if (getArguments().containsKey("remove_files")) {
                removeFiles = getArguments().getStringArrayList("remove_files");
            }
            if (story.getFiles() != null) {
                for (HubFile astoryFile : story.getFiles()) {
                    boolean isRemoveFile = false;
                    if (removeFiles != null) {
                        for (String removeName : removeFiles) {
                            if (astoryFile.getName().equals(removeName)) {
                                isRemoveFile = true;
                            }
                        }
                    }
                    if (!isRemoveFile) {
                        // For a new story, a file that does not exist is skipped and flagged as an
                        // error. When editing, missing files are still copied.
                        if (!isEditing && !astoryFile.exists()) {
                            Log.e(TAG, "file with name " + astoryFile.getName() + " is null");
                            errorOccured = true;
                            continue;
                        }
                        // Each kept file is cloned and re-pointed at the draft's id, so the
                        // draft's file list does not share objects with the original story.
                        final HubFile addStoryFile = (HubFile) astoryFile.clone();
                        addStoryFile.setStoryId(draftStory.getId());
                        draftStory.addFile(addStoryFile);
                    }
                }
            }
            // This fragment is passed as the FileAddedListener, and its onFileAdded appends files
            // to draftStory. A URI syntax error or a false result only flags an error.
            final ArrayList<Uri> mNewFileUris = getArguments().getParcelableArrayList("new_files");
            if (mNewFileUris != null && mNewFileUris.size() > 0) {
                try {
                    if (!UriAttachHelper.attachUris(App.getContext(), this, mNewFileUris)) {
                        Log.e(TAG, "files were not attached.");
                        errorOccured = true;
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    errorOccured = true;
                }
            }
            // File errors only raise a toast. errorMsg stays null, so the form still opens with
            // whatever was attached.
            if (errorOccured) {
                DeviceUtils.showToast(getActivity(), R.string.error_occurred);
            }
        }
    }
    return errorMsg;
}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Request code 1 is the image library started from the featured image view. It returns a file
     * id and a URI, which replace the shown image and featuredImageId. Every OK result, including
     * code 1, is then passed on to each child fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                final int fileId = data.getIntExtra("com.quanovo.btchub.extra_file_id", -1);
                final String featuredImageUri = data.getStringExtra("extra_uri");
                PicassoProvider.getPicasso(getActivity()).load(Uri.parse(featuredImageUri)).placeholder(R.drawable.im_featured_image_placeholder).into(featureImageView);
                addImageText.setText("");
                featuredImageId = fileId;
            }
            final List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    /**
     * Passes the chosen category on to every child page that listens for it.
     */
    @Override
    public void onCategoryChosen(String categoryName) {
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof CategoryNameListener) {
                    ((CategoryNameListener) fragment).onCategoryChosen(categoryName);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_editstory, menu);
    }

    /**
     * Quick links carry no attachments, so the attach item is hidden for them. Tinting runs on
     * every menu preparation, which is how onTintChanged recolors the menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (storyType == Story.Type.QUICK_LINK) {
            menu.findItem(R.id.menuItem_attach).setVisible(false);
        }
        ColorTinter.getInstance().tintMenu(menu);
    }

    /**
     * Each "add" item jumps to the page whose header matches. If the current type's headers lack
     * that page, nothing happens. These items still return false, while publish and home return
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuItem_addtag: {
                for (int i = 0; i < headers.length(); i++) {
                    final int header = headers.getResourceId(i, 0);
                    if (header == R.string.tags) {
                        viewPager.setCurrentItem(i, true);
                        break;
                    }
                }
            }
            break;
            case R.id.menuItem_addevent: {
                for (int i = 0; i < headers.length(); i++) {
                    final int header = headers.getResourceId(i, 0);
                    if (header == R.string.events) {
                        viewPager.setCurrentItem(i, true);
                        break;
                    }
                }
            }
            break;
            case R.id.menuItem_attach: {
                for (int i = 0; i < headers.length(); i++) {
                    final int header = headers.getResourceId(i, 0);
                    if (header == R.string.files) {
                        viewPager.setCurrentItem(i, true);
                        break;
                    }
                }
            }
            break;
            case R.id.menuItem_publish: {
                validateAndSave(false);
                return true;
            }
            case android.R.id.home: {
                handleExit();
                return true;
            }
        }
        return false;
    }

    /**
     * Back is always consumed and sent through the same exit path as the home button.
     */
    @Override
    public boolean handleBackPress() {
        handleExit();
        return true;
    }

    /**
     * Does nothing until prepareStory has set both story and draftStory. A local story is saved as
     * a draft at once; if validation fails, for example on an empty title, the user is asked
     * whether to discard. A non-local story prompts to save or delete the draft only when
     * something changed.
     */
    private void handleExit() {
        if (story != null && draftStory != null) {
            if (story.isLocal()) {
                if (validateAndSave(true)) {
                    getActivity().finish();
                } else {
                    AlertDialogs.yesNoDialog(getActivity(), getString(R.string.discard_changes_), null, new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    }).show();
                }
            } else {
                // check for changes in form
                final List<Fragment> fragments = getChildFragmentManager().getFragments();
                boolean isChanged = false;
                if (fragments != null) {
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof EditStoryActivity.StoryEditCallback) {
                            if (((EditStoryActivity.StoryEditCallback) fragment).isStoryChanged(story, draftStory)) {
                                isChanged = true;
                                break;
                            }
                        }
                    }
                }
                // Runs after the child pages' own change checks and before isSameContentAs, so the
                // draft holds the form's current values when it is compared.
                collectFormValues();
                if (!story.isSameContentAs(draftStory) || isChanged) {
                    // "Delete draft" only finishes the activity, with no database write. "Save
                    // draft" runs validateAndSave(true), which finishes the activity once the save
                    // completes.
                    AlertDialogs.buttonResDialog(getActivity(), getString(R.string.save_entity_, getStoryTypeTitle()), null, R.string.delete_draft, new Runnable() {
                        @Override
                        public void run() {
                            getActivity().finish();
                        }
                    }, R.string.save_draft, new Runnable() {
                        @Override
                        public void run() {
                            validateAndSave(true);
                        }
                    }).show();
                } else {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Reapplies colors to the views and invalidates the options menu, so onPrepareOptionsMenu
     * tints it again.
     */
    @Override
    public void onTintChanged() {
        final ColorTinter tinter = ColorTinter.getInstance();
        tinter.tintSpinner(channelSpinner);
        tinter.tintEditText(titleEdit);
        if (channelAdapter != null) channelAdapter.notifyDataSetChanged();
        tinter.tintProgressBar(progressBar);
        tinter.tintTabLayout(tabLayout);
        getActivity().invalidateOptionsMenu();
    }

    private void findViews(View root) {
        channelSpinner = (Spinner) root.findViewById(R.id.spinner_channel);
        titleEdit = (EditTextFixed) root.findViewById(R.id.editText_title);
        featureImageView = (ImageView) root.findViewById(R.id.imageView_feature);
        addImageText = (TextView) root.findViewById(R.id.textView_addImage);
        featureImageClickable = (ImageView) root.findViewById(R.id.imageView_feature_clickable);
        // The image library opens only when the device is online. Request code 1 is the one
        // onActivityResult treats as a featured image result.
        featureImageClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (
                        DeviceUtils.checkInternetWithToast(getActivity())) {
                    final Intent library = new Intent(getActivity(), ImageLibraryActivity.class);
                    startActivityForResult(library, 1);
                }
            }
        });
        tabLayout = (TabLayout) root.findViewById(R.id.tabLayout);
        viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_bar);
    }

    /**
     * Shows the title and the featured image. The image row is looked up by id, and if several
     * rows match, the last one wins. A downloaded image loads from its local file, otherwise from
     * its URL. The "add image" hint is cleared whenever an id is set, even if no row was found.
     */
    private void populateFields() {
        if (mTitle != null) {
            titleEdit.setText(mTitle);
        }
        if (featuredImageId != -1) {
            FeaturedImage featuredImage = null;
            final Cursor query = getActivity().getContentResolver().query(FeaturedImage.D.URI, null, "_id = ?", new String[]{String.valueOf(featuredImageId)}, null);
            while (query.moveToNext()) {
                featuredImage = new FeaturedImage(query);
            }
            query.close();
            if (featuredImage != null) {
                if (featuredImage.isDownloaded()) {
                    PicassoProvider.getPicasso(getActivity()).load(new File(featuredImage.getAbsolutePath())).into(featureImageView);
                } else {
                    PicassoProvider.getPicasso(getActivity()).load(featuredImage.getUrl()).into(featureImageView);
                }
            }
            addImageText.setText("");
        }
    }

    /**
     * Spinner positions match indexes in the channels list, so the listener can map a position
     * straight to a channel id. With no writable channels, no adapter or listener is set.
     */
    private void loadChannels() {
        final List<Channel> channels = HubDataAccess.getInstance().getWritableChannels();
        final String[] channelTitles = new String[channels.size()];
        int i = 0;
        for (Channel channel : channels) {
            channelTitles[i] = channel.getName();
            i++;
        }
        if (channelTitles.length != 0) {
            channelAdapter = new TextArrayAdapter<>(getActivity(), R.layout.item_spinner, channelTitles);
            channelAdapter.setDropDownViewResource(R.layout.item_dropdown_spinner);
            channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    channelId = channels.get(position).getId();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            channelSpinner.setAdapter(channelAdapter);
        }
        if (channel != null) {
            // This local variable hides the field of the same name. The field itself changes only
            // through the spinner listener that the selection triggers.
            int channelId = channel.getId();
            for (int i1 = 0; i1 < channels.size(); i1++) {
                if (channelId == channels.get(i1).getId()) {
                    channelSpinner.setSelection(i1);
                    break;
                }
            }
        }
    }

    /**
     * Returns false if any child page refuses via canDiscard, or if the title is empty. true means
     * the asynchronous save was started, not that it finished.
     */
    private boolean validateAndSave(boolean isDraft) {
        titleEdit.setError(null);
        final String title = titleEdit.getText().toString();
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof EditStoryActivity.StoryEditCallback) {
                    if (!((EditStoryActivity.StoryEditCallback) fragment).canDiscard()) {
                        return false;
                    }
                }
            }
        }
        if (DateTextFormatter.isEmpty(title)) {
            titleEdit.setError(getString(R.string.this_field_is_required));
            titleEdit.requestFocus();
            return false;
        } else {
            saveStoryAsync(isDraft);
        }
        return true;
    }

    /**
     * Form values are collected on the main thread before the task starts, and the task writes
     * only from the draft. The activity is captured up front so the task can still finish it after
     * the fragment is detached.
     */
    private void saveStoryAsync(final boolean isDraft) {
        collectFormValues();
        final Activity activity = getActivity();
        new AsyncTask<Story, Void, Void>() {

            @Override
            protected Void doInBackground(Story... stories) {

                Story aStory = stories[0];
                // 38 is only the map's starting capacity.
                ContentValues values = new ContentValues(38);
                aStory.toContentValues(values);
                activity.getContentResolver().update(Story.D.URI, values, "_id=?", QueryUtils.intArgs(aStory.getId()));

                // The message lives in its own table, keyed by the story id. A null message is
                // stored as an empty string.
                values = new ContentValues(38);
                values.put("_id", aStory.getId());
                String message = aStory.getMessage();
                if (message != null) {
                    values.put("message", message);
                } else {
                    values.put("message", "");
                }
                activity.getContentResolver().update(Story.Message.URI, values, "_id=?", QueryUtils.intArgs(aStory.getId()));

                // geolocations (constraints)

                if (isEditing && !story.isLocal()) {
                    story.loadLocationConstraints(activity);

                    activity.getContentResolver().delete(Geolocation.D.URI, "story_id=?", QueryUtils.intArgs(aStory.getId()));
                    List<Geolocation> locations = story.getLocationConstraints();
                    if (locations != null && !locations.isEmpty()) {
                        for (Geolocation location : locations) {
                            ContentValues content = new ContentValues(6);
                            location.setId(QueryUtils.queryMinId(Geolocation.D.URI, null));
                            location.setStoryId(aStory.getId());
                            location.toContentValues(content);
                            activity.getContentResolver().update(Geolocation.D.URI, content, "_id=?", QueryUtils.intArgs(location.getId()));
                        }
                    }
                }

                // events

                activity.getContentResolver().delete(HubEvent.D.URI, "story_id=?", QueryUtils.intArgs(aStory.getId()));
                // Events follow a replace pattern: the delete above drops every row for this id,
                // then each draft event is written back with a fresh id.
                List<HubEvent> events = draftStory.getEvents();
                if (events != null && !events.isEmpty()) {
                    for (HubEvent event : events) {
                        ContentValues content = new ContentValues(6);
                        event.setId(QueryUtils.queryMinId(HubEvent.D.URI, null));
                        event.setStoryId(aStory.getId());
                        event.toContentValues(content);
                        activity.getContentResolver().update(HubEvent.D.URI, content, "_id=?", QueryUtils.intArgs(event.getId()));
                    }
                }

                // files

                activity.getContentResolver().delete(HubFile.D.URI, "story_id=?", QueryUtils.intArgs(aStory.getId()));
                // Files use the same delete-then-write pattern. aStory is draftStory, so these
                // include files added through onFileAdded.
                List<HubFile> files = aStory.getFiles();
                if (files != null) {
                    for (HubFile file : files) {
                        ContentValues content = new ContentValues(15);
                        file.setId(QueryUtils.queryMinId(HubFile.D.URI, null));
                        file.setStoryId(aStory.getId());
                        file.toContentValues(content);
                        activity.getContentResolver().update(HubFile.D.URI, content, "_id=?", QueryUtils.intArgs(file.getId()));
                    }
                }

                // tags

                List<Integer> storyTagIds = HubDataAccess.getInstance().queryList(RTables.URI_STORIES_TAGS, new String[]{"c_tag_id"},
                        "c_story_id=?", new String[]{Integer.toString(aStory.getId())}, null, Integer.class);
                activity.getContentResolver().delete(RTables.URI_STORIES_TAGS, "c_story_id=?", QueryUtils.intArgs(aStory.getId()));
                if (storyTagIds != null && !storyTagIds.isEmpty()) {
                    activity.getContentResolver().delete(Tag.D.URI, "_id " + QueryUtils.placeholders(storyTagIds.size()), QueryUtils.idArgs(storyTagIds));
                }
                List<Tag> tags = aStory.getTags();
                if (tags != null && !tags.isEmpty()) {
                    for (Tag tag : tags) {
                        ContentValues values1 = new ContentValues(2);
                        tag.setId(QueryUtils.queryMinId(Tag.D.URI, null));
                        values1.put("_id", tag.getId());
                        values1.put("name", tag.getName());
                        activity.getContentResolver().update(Tag.D.URI, values1, null, null);

                        ContentValues values2 = new ContentValues(2);
                        values2.put("c_tag_id", tag.getId());
                        values2.put("c_story_id", aStory.getId());
                        activity.getContentResolver().insert(RTables.URI_STORIES_TAGS, values2);
                    }
                }
                // mark the saved story as ready to upload
                if (!isDraft) {
                    // Publishing sets the ready-to-upload flag. A draft only shows a toast, which
                    // is posted to the main looper because this code runs on a background thread.
                    HubDataAccess.getInstance().setBooleanById(Story.D.URI, "draft_ready_to_upload", true, aStory.getId());
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, R.string.draft_saved, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Only published stories start the upload service. Both paths set result code 222
                // and finish.
                if (!isDraft) {
                    UploadStoryIntentService.start();
                }
                activity.setResult(222);
                activity.finish();
            }
        }.execute(new Story[]{draftStory});
    }

    /**
     * Child pages write into draftStory first, then the header fields overwrite the type, channel
     * and title. A featured image id of -1 leaves whatever image the draft already had.
     */
    private void collectFormValues() {
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof EditStoryActivity.StoryEditCallback) {
                    ((EditStoryActivity.StoryEditCallback) fragment).onStoryChanged(draftStory);
                }
            }
        }
        mTitle = titleEdit.getText().toString();
        draftStory.setType(storyType);
        draftStory.setChannelId(channelId);
        draftStory.setTitle(mTitle);
        if (featuredImageId >= 0) {
            draftStory.setFeaturedImgId(featuredImageId);
        }
    }

    /**
     * Called for each file attached from the "new_files" URIs during prepareStory.
     */
    @Override
    public void onFileAdded(HubFile f) {
        draftStory.addFile(f);
    }

    /**
     * The page count and titles come from headers, and getItem maps each header resource to its
     * page. An unknown header throws. Every page except files gets the original story, while the
     * files page gets the draft's file list.
     */
    class StoryPagerAdapter extends FragmentPagerAdapter {

        public StoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return headers.length();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return headers.getString(position);
        }

        @Override
        public Fragment getItem(int position) {
            final int headerRes = headers.getResourceId(position, 0);
            switch (headerRes) {
                case R.string.description:
                    return EditStoryDescriptionFragment.newInstance(storyType, story, isEditing);
                case R.string.tags:
                    return EditStoryTagsFragment.newInstance(story);
                case R.string.events:
                    return EditStoryEventsFragment.forStory(story);
                case R.string.files:
                    return EditStoryFilesFragment.newInstance(getArguments(), storyType, draftStory.getFiles());
                case R.string.options:
                    return EditStoryOptionsFragment.newInstance(storyType, story);
                default:
                    throw new IllegalArgumentException("Unknown page index");
            }
        }
    }
}
