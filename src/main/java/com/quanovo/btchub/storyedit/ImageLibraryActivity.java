/*
 * Lets the user pick a featured image from a category-grouped library and returns its file id and
 * URL to the calling activity. CategoryLoadTask loads categories from a content provider,
 * optionally after a library sync. On tablets they fill a spinner, and otherwise the action bar's
 * list navigation. Both write selectedCategoryIndex, and updateGrid then swaps the grid adapter.
 * Index 0 is an "all categories" entry showing every image under sticky headers, while index n
 * shows only categories.get(n - 1). The add menu picks a gallery image, FileUploadTask uploads it,
 * and on success the sync-and-load path runs again.
 */
package com.quanovo.btchub.storyedit;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.FileApis;
import com.quanovo.btchub.common.dialogs.ChooserDialog;
import com.quanovo.btchub.common.dialogs.ProgressHubDialog;
import com.quanovo.btchub.common.models.FeaturedImage;
import com.quanovo.btchub.common.models.FeaturedImageCategory;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.DisplayPreferences;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.IntentHelper;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.screenlock.ControlActivity;
import com.quanovo.btchub.sync.ImageLibrarySyncTask;
import com.quanovo.btchub.sync.SyncManager;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageLibraryActivity extends ControlActivity implements ActionBar.OnNavigationListener, TintChangeListener{

    private static final int FILE_CODE = 0;

    private String TAG = ImageLibraryActivity.class.getSimpleName();
    /**
     * Selection shared by the spinner, the action bar navigation and both image adapters: -1
     * before any choice, 0 for the all-categories entry, n for categories.get(n - 1).
     */
    private int selectedCategoryIndex = -1;
    /**
     * Null until the first CategoryLoadTask finishes; the adapters read it without a null check.
     */
    private List<FeaturedImageCategory> categories;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * True on tablets, where categories go into the in-layout spinner; otherwise the spinner is
     * hidden and the action bar list navigation is used.
     */
    private boolean spinnerMode;
    private StickyGridHeadersGridView gridView;
    private Spinner categorySpinner;
    public CategoryAdapter categoryAdapter;
    private CategorizedImageAdapter<FeaturedImage> categorizedAdapter;
    /**
     * Makes the automatic jump to entry 0 happen once per activity instance rather than after
     * every reload.
     */
    private boolean initialSelectionDone;
    /**
     * First visible grid position captured before each load, so a sync can scroll back to it.
     */
    public int savedScrollPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        spinnerMode = DisplayPreferences.isTablet();
        setContentView(R.layout.act_image_library);
        progressBar = (ProgressBar)findViewById(com.quanovo.btcoffice.R.id.progressBar);
        emptyView = (TextView)findViewById(R.id.emptyTV);
        categorySpinner = (Spinner)findViewById(R.id.spinner);
        if( !spinnerMode )
            categorySpinner.setVisibility(View.GONE);

        gridView =(StickyGridHeadersGridView) findViewById(R.id.gridview);
        gridView.setAreHeadersSticky(true);

        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> view, View arg1, int position, long arg3) {
                // Reselecting the current entry re-applies the selection instead of changing the
                // index; either way the grid is rebuilt, so a repeat choice also refreshes it.
                if( selectedCategoryIndex != position)
                    selectedCategoryIndex = position;
                else
                    categorySpinner.setSelection(selectedCategoryIndex);
                updateGrid();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        ColorTinter.getInstance().tintActivity(this);

        // Passing false loads categories from the local provider without syncing first.
        CategoryLoadTask categoryLoadTask = new CategoryLoadTask();
        categoryLoadTask.execute(false);
    }

    @Override
    public void onStart(){
        super.onStart();
        // The tint listener is registered only between onStart and onStop, so tint changes reach
        // the activity only while it is started.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    public void onResume(){
        super.onResume();
        if( spinnerMode){
            // Restores the remembered entry, falling back to 0 (all categories) when nothing or
            // the all entry was chosen.
            if( selectedCategoryIndex != -1 && selectedCategoryIndex != 0)
                categorySpinner.setSelection(selectedCategoryIndex);
            else
                categorySpinner.setSelection(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_library, menu);
        ColorTinter.getInstance().tintMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if(item.getItemId() == R.id.menu_sync){
            sync();
        }
        else if(item.getItemId() == R.id.menu_add){
            openImagePicker();
        }
        return true;
    }

    @Override
    public void onTintChanged() {
        // Re-tints the spinner, redraws the category rows (getView tints each text view) and
        // rebuilds the menu so onCreateOptionsMenu tints its icons again.
        ColorTinter.getInstance().tintSpinner(categorySpinner);
        if( categoryAdapter != null)
            categoryAdapter.notifyDataSetChanged();

        invalidateOptionsMenu();
    }

    /**
     * Loads categories, optionally after a sync, and rebuilds the category navigation; a first
     * argument of true requests the sync. The fields carry per-run state from doInBackground to
     * onPostExecute on the UI thread.
     */
    class CategoryLoadTask extends AsyncTask<Boolean,Object,Void>{
        private boolean loadFailed;
        private boolean syncRequested;
        private List<FeaturedImageCategory> loadedCategories;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Saved before the grid is hidden so onPostExecute can scroll back after a sync.
            savedScrollPosition = gridView.getFirstVisiblePosition();
            gridView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            if( spinnerMode ){
                categorySpinner.setVisibility(View.INVISIBLE);
            }
            else{
                // In phone mode, standard navigation removes the category list from the action bar
                // until the reload completes.
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            // Only an explicit true first argument requests a sync, while null, empty or false
            // arguments just load; execute(true) from sync() sets it, and execute(false) from
            // onCreate does not.
            syncRequested = params != null &&  params.length != 0 &&  params[0] != null && params[0];
            // Starts from the activity's current list, read here on the background thread.
            loadedCategories = categories;
            if( syncRequested) {
                // The sync runs synchronously on this worker thread, and clearing the list
                // afterwards forces a re-query so server changes are shown.
                SyncManager.getInstance().runSync(new ImageLibrarySyncTask());
                loadedCategories = null;
            }

            // The query runs only while no list is loaded or after a sync; later runs keep the
            // list already loaded.
            if(loadedCategories == null) {
                // Reads categories joined with their images from the content provider, ordered by
                // _id; each FeaturedImageCategory is constructed from the cursor at its current
                // position.
                Cursor query = getContentResolver().query(FeaturedImageCategory.FeaturedImageCategoryUris.URI_VIEW_FEATURED_IMAGE_CATEGORIES_WITH_IMAGES, null, null, null, "_id");
                List<FeaturedImageCategory> list = new ArrayList<FeaturedImageCategory>();
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    list.add(new FeaturedImageCategory(query));
                }
                query.close();
                loadedCategories = list;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The list is published on the UI thread, where the adapters read it.
            categories = loadedCategories;
            // On failure an error toast and the empty view are shown, the grid stays invisible and
            // navigation is not rebuilt.
            if( loadFailed ) {
                DeviceUtils.showToast(ImageLibraryActivity.this, R.string.error_occurred);
                progressBar.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
            // A fresh adapter on each run, so its count reflects the newly loaded list.
            categoryAdapter = new CategoryAdapter();
            if( !spinnerMode ){
                ActionBar actionBar = getSupportActionBar();
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                // Phone mode: the action bar dropdown shows the categories and reports choices to
                // onNavigationItemSelected.
                actionBar.setListNavigationCallbacks(categoryAdapter, ImageLibraryActivity.this);
            }
            else{
                categorySpinner.setVisibility(View.VISIBLE);
                categorySpinner.setAdapter(categoryAdapter);
                // On the first load on a tablet, entry 0 is picked before the grid is built.
                if( !initialSelectionDone ){
                    initialSelectionDone = true;
                    if( categorySpinner.getAdapter().getCount() > 0 ){
                        selectFirstCategory();
                    }
                }
                updateGrid();
            }
            boolean restoreScroll = false;
            if( syncRequested ){
                // After a sync, the previous entry is restored only if it still exists. Counts
                // include the all entry, so with 2 categories (count 3) index 2 is kept, but index
                // 3 falls back to entry 0.
                if( selectedCategoryIndex != -1 && categoryAdapter.getCount() > selectedCategoryIndex ){
                    if( !spinnerMode )
                        getSupportActionBar().setSelectedNavigationItem(selectedCategoryIndex);
                    else
                        categorySpinner.setSelection(selectedCategoryIndex);
                    // Scrolling back only makes sense when the same entry is shown again.
                    restoreScroll = true;
                }
                else if( categoryAdapter.getCount() > 0 ){
                    selectFirstCategory();
                }
            }
            else{
                // Without a sync, entry 0 is selected only on the first load; on tablets that
                // already happened above, so this branch serves phone mode.
                if( !initialSelectionDone ){
                    initialSelectionDone = true;
                    if( categoryAdapter.getCount() > 0 ){
                        selectFirstCategory();
                    }
                }
            }
            gridView.setVisibility(View.VISIBLE);
            // Rebuilds the grid for the final selectedCategoryIndex after the selection changes
            // above.
            updateGrid();
            // Avoids scrolling past the end when the entry now holds fewer items; for example, a
            // saved position 12 with only 10 items is skipped.
            if( restoreScroll && gridView.getCount() > savedScrollPosition) {
                gridView.smoothScrollToPosition(savedScrollPosition);
            }
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Index 0 is the all-categories entry, so this shows every image grouped under headers
         * rather than the first real category.
         */
        private void selectFirstCategory() {
            selectedCategoryIndex = 0;
            if( spinnerMode )
                categorySpinner.setSelection(selectedCategoryIndex);
            else
                getSupportActionBar().setSelectedNavigationItem(selectedCategoryIndex);
        }
    }

    /**
     * Category navigation source: position 0 is the all-categories row and position n maps to
     * categories.get(n - 1). Items and ids are not used, because selection works purely by
     * position.
     */
    public class CategoryAdapter extends BaseAdapter{

        private LayoutInflater inflater;

        public CategoryAdapter() {
            inflater = ViewUtils.inflaterFor(ImageLibraryActivity.this);
        }

        @Override
        public int getCount() {
            // For example, 3 loaded categories give 4 rows, and an empty list still gives the
            // single all row.
            return categories.size() + 1;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows are inflated fresh each time rather than reusing convertView.
            convertView = inflater.inflate(R.layout.item_dropdown_spinner, parent, false);
            bindDropdownText(convertView, position);
            return convertView;
        }

        private void bindDropdownText(View convertView, int position) {
            if( position == 0)
                ((TextView)convertView).setText(R.string.all_categories);
            else{
                // Shifts past the all row before indexing into categories.
                position--;
                FeaturedImageCategory category = categories.get(position);
                // The label comes from ViewUtils.getStringByName applied to the category key, not
                // from a stored display name.
                String key = category.getKey();
                ((TextView)convertView).setText(ViewUtils.getStringByName(key, ImageLibraryActivity.this));
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if( convertView == null )
                convertView = inflater.inflate(R.layout.item_spinner, parent, false);
            bindDropdownText(convertView,position);
            // Only the collapsed view is tinted, which is why onTintChanged notifies this adapter.
            if( convertView instanceof  TextView )
                ColorTinter.getInstance().tintTextAll((TextView) convertView);
            return convertView;
        }
    }

    // Images of the single selected category (index shifted by the "all categories" entry)
    class ImageAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // Valid only when selectedCategoryIndex is at least 1, and updateGrid uses this
            // adapter only in that case.
            return categories.get(selectedCategoryIndex-1).getImages().size();
        }

        @Override
        public Object getItem(int position) {
            return getImageAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because a new adapter is built for each grid update.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            FeaturedImage FeaturedImage = (com.quanovo.btchub.common.models.FeaturedImage) getItem(position);
            return getImageView(position, view, parent, FeaturedImage);
        }

        public void registerDataSetObserver(DataSetObserver arg0) {

        }

        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public boolean isEmpty() {
            return FeaturedImageCategory.flattenImages(categories).size() == 0;
        }
    }


    /**
     * Cell builder shared by both grid adapters. It creates a square ImageView sized by the
     * file_icon_h_w dimension, or reuses the recycled one. Picasso then loads the image URL,
     * showing a placeholder until the image arrives.
     */
    public View getImageView(int position, View view, ViewGroup parent, FeaturedImage FeaturedImage) {
        int s = (int)getResources().getDimension(R.dimen.file_icon_h_w);

        ImageView imageView;
        if( view == null ){
            imageView = new ImageView(this);
            imageView.setLayoutParams(new AbsListView.LayoutParams(s, s));
            // Scales large images down to fit the square cell without cropping.
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        else
            imageView = (ImageView)view;

        Uri uri = Uri.parse(FeaturedImage.getUrl());
        // The Picasso instance comes from the application context, while the load targets this
        // activity's view.
        PicassoProvider.getPicasso(App.getContext()).load(uri).placeholder(R.drawable.im_featured_image_no_image).into(imageView);
        return imageView;
    }

    public Object getImageAt(int position) {
        // Same index shift as ImageAdapter: navigation entry n maps to categories.get(n - 1).
        return categories.get(selectedCategoryIndex - 1).getImages().get(position);
    }

    /**
     * Installs a new adapter for the current selection and reattaches the click handler. The
     * categorized adapter is kept in a field because the click handler reads items from it by flat
     * position.
     */
    public void updateGrid(){
        if( selectedCategoryIndex == 0 ){
            categorizedAdapter = new CategorizedImageAdapter<FeaturedImage>();
            gridView.setAdapter(categorizedAdapter);
        }
        else{
            gridView.setAdapter(new ImageAdapter());
        }
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                FeaturedImage FeaturedImage;
                // The index is checked at click time, which matches the adapter chosen at the last
                // grid update.
                if( selectedCategoryIndex == 0 )
                    FeaturedImage = (com.quanovo.btchub.common.models.FeaturedImage) categorizedAdapter.getItem(position);
                else
                    FeaturedImage = (com.quanovo.btchub.common.models.FeaturedImage) getImageAt(position);
                int fileId = FeaturedImage.getId();
                String uriString = FeaturedImage.getUrl();
                // The result is written into the activity's own launch intent and that intent is
                // returned, so any extras the caller sent come back with it.
                getIntent().putExtra("com.quanovo.btchub.extra_file_id", fileId);
                getIntent().putExtra("extra_uri", uriString);
                setResult(RESULT_OK, getIntent());
                finish();
            }
        });

    }


    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // Phone-mode counterpart of the spinner listener, with the same reselection handling.
        if( selectedCategoryIndex != position )
            selectedCategoryIndex = position;
        else
            getSupportActionBar().setSelectedNavigationItem(selectedCategoryIndex);
        updateGrid();
        // Returning true marks the navigation event as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that is not cancelled is handled, whatever the request code; the only request
        // started here uses FILE_CODE.
        if (resultCode != RESULT_CANCELED) {
            // Without connectivity the picked image is dropped after the helper's toast.
            if( DeviceUtils.checkInternetWithToast(this)){
                boolean error = false;
                Uri uri = null;
                if( data != null )
                    uri = data.getData();
                else{
                    error = true;
                    Log.e(TAG, "intent is null");
                }
                File file = null;
                if( uri != null){
                    // The picked URI must resolve to an existing local file; otherwise the upload
                    // is skipped and an error toast is shown.
                    file = FileUtils.resolveFile(uri, this).file;
                    if( file == null || !file.exists() ){
                        Log.e(TAG, "file not found: " + file);
                        error = true;
                    }
                }
                else{
                    Log.e(TAG, "intent did not contain data, uri is null");
                    error = true;
                }
                // file is non-null here, because error stays false only when the URI resolved to
                // an existing file.
                if( !error)
                    new FileUploadTask().execute(file);
                else
                    DeviceUtils.showToast(this, R.string.error_occurred);
            }
        }
    }

    private void sync() {
        // The sync is attempted only with connectivity, and the reload task runs it before
        // re-querying.
        if( DeviceUtils.checkInternetWithToast(this)){
            CategoryLoadTask catLoadTask = new CategoryLoadTask();
            catLoadTask.execute(true);
        }
    }

    /**
     * Uploads one picked image behind a cancelable progress dialog. On success it re-syncs the
     * library and deletes the local file.
     */
    class FileUploadTask extends AsyncTask<File,Object,ApiResponse2>{

        private File file;
        private ProgressHubDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true, this);
        }

        @Override
        protected ApiResponse2 doInBackground(File... params) {
            file = params[0];
            // The API call runs synchronously on the worker thread.
            return FileApis.addFeaturedImage(file).execute();
        }

        protected void onPostExecute(ApiResponse2 result) {
            super.onPostExecute(result);
            showProgress(false, this);
            if( result.isSuccess() ) {
                // A successful upload triggers a full sync and reload so the new image appears in
                // its category.
                sync();
                // Deletion follows only a successful upload, so a failed upload leaves the file in
                // place.
                deleteFileAsync(file);
            }
            else
                ApiErrorHandler.showError(ImageLibraryActivity.this, result);
        }

        /**
         * show creates and stores the dialog, and hide dismisses that stored one, so a hide must
         * follow a show from the same task.
         */
        private void showProgress(boolean show, final FileUploadTask task) {
            if( show ){
                progressDialog = ProgressHubDialog.showProgressDialog(ImageLibraryActivity.this, null, getString(R.string.uploading), true);
                // Touching outside does not close the dialog; only a cancel, including the back
                // key below, closes it, and that also cancels the task.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface progDIalog) {
                        // Under AsyncTask rules a cancelled task does not get onPostExecute, so no
                        // error toast or sync follows.
                        task.cancel(true);
                    }
                });
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        // The back key is routed through cancel() so the cancel listener above
                        // stops the upload.
                        if (keyCode == KeyEvent.KEYCODE_BACK ) {
                            progressDialog.cancel();
                            handled = true;
                        }
                        return handled;
                    }
                });
            }
            else
                progressDialog.dismiss();
        }
    }

    /**
     * Deletes off the UI thread in a named thread; the delete result is ignored.
     */
    private void deleteFileAsync(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                file.delete();
            }
        },"remove img lib files").start();
    }

    private void openImagePicker() {
        // Picks from the media store's external images collection.
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // The helper starts the picker through this starter, so the result arrives in
        // onActivityResult with request code FILE_CODE.
        ChooserDialog dlg = IntentHelper.createChooserDialogForIntent(this, intent, new ChooserDialog.IntentStarter(){
            @Override
            public void onStart(Intent intent, int code){
                startActivityForResult(intent, code);
            }
        }, FILE_CODE, null);
        dlg.showOrStart();
    }

    /**
     * Grid adapter for the all-categories entry. It flattens every category's images into one list
     * and groups consecutive images under sticky headers by category id.
     */
    public class CategorizedImageAdapter<T> extends
	    StickyGridHeadersSimpleArrayAdapter {
	private LayoutInflater mInflater;

	CategorizedImageAdapter() {
	    super();
	    mInflater = ViewUtils.inflaterFor(ImageLibraryActivity.this);
	    // The image list is a snapshot taken at construction, so updateGrid builds a new adapter
	    // after each reload.
	    mItems = FeaturedImageCategory.flattenImages(categories);
	}

	@Override
	public Object getItem(int i) {
	    return mItems.get(i);
	}

	@Override
	public long getHeaderId(int position) {
	    // Consecutive images with the same category id fall under one header.
	    return ((FeaturedImage) getItem(position)).getImageCategory()
		    .getId();
	}

	@Override
	public View getHeaderView(int position, View convertView,
		ViewGroup parent) {
	    if (convertView == null) {
		convertView = mInflater.inflate(R.layout.textview_listtitle_w_divider, parent, false);

	    }
        // The header label comes from the category key, resolved the same way as the navigation
        // rows.
        String key = ((FeaturedImage) getItem(position)).getImageCategory().getKey();
        TextView tv = (TextView) convertView;
        tv.setText(ViewUtils.getStringByName(key, ImageLibraryActivity.this));
	    return convertView;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
	    return getImageView(i, view, parent, (FeaturedImage) getItem(i));
	}
    }
}
