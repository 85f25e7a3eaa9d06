/*
 * Full-screen image viewer that pages through one or more image URIs with a ViewPager of
 * ImageFragments. A thumbnail Gallery strip is added when there is more than one image. The URI
 * list and an optional file id list come from intent extras, and the intent data marks the first
 * image. Gallery taps move the pager, pager scrolls move the gallery selection, and single taps
 * toggle the strip. When file ids are supplied, the current page's id is reported to the
 * interaction tracker as pages change.
 */
package com.quanovo.btchub.fileviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.reporting.TrackInteractionsActivity;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

import java.util.ArrayList;

public class ImageZoomActivity extends TrackInteractionsActivity implements AdapterView.OnItemClickListener {

    private final static String TAG= ImageZoomActivity.class.getSimpleName();

    public  Context mContext;

    private ViewPager mPager;
    private ImagePagerAdapter pagerAdapter;
    private Gallery gallery;
    /**
     * 1 when the intent supplied more than one URI and the gallery is used, 0 for a single image.
     */
    private int mode;
    private ArrayList<String> uris;
    private ArrayList<Integer> fileIds;
    private int startPosition;
    /**
     * Set only around the programmatic jump in onStart, so onPageSelected does not report a file
     * id for that jump.
     */
    private boolean suppressPageSync;
    private GestureDetectorCompat gestureDetector;
    private OnGalleryPageChangeListener pageChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(R.style.Theme_TheHub);

        super.onCreate(savedInstanceState);

        mContext=this;

        setContentView(R.layout.act_imagezoom);

        gestureDetector = new GestureDetectorCompat(this, new GestureListener());

        uris = getIntent().getStringArrayListExtra("extra_uris");
        fileIds = getIntent().getIntegerArrayListExtra("extra_file_ids");

        // Multi-image mode: the start page is the index of the intent data within the URI list,
        // compared as strings; for example, data equal to the third entry gives startPosition 2.
        if(uris != null && uris.size() > 1)
        {
            mode = 1;
            String uri = Uri.parse(getIntent().getData().toString()).toString();

            startPosition = uris.indexOf(uri);
        }
        else
        {
            // A supplied list with one entry is kept as it is; with no list, the intent data
            // becomes the only entry. startPosition keeps its default of 0 in this branch.
            if(uris == null)
            {
                uris = new ArrayList<>(1);
                uris.add(getIntent().getData().toString());
            }

            mode = 0;
        }

        pageChangeListener = new OnGalleryPageChangeListener();

        pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.viewPager);
        mPager.setAdapter(pagerAdapter);

        gallery = (Gallery) findViewById(R.id.gallery);

        if(mode == 1)
        {
            gallery.setAdapter(new ThumbnailAdapter(this));
            gallery.setOnItemClickListener(this);
        } else {
            gallery.setVisibility(View.GONE);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mPager.setOnPageChangeListener(pageChangeListener);

        // Tracking starts with the file id of the start page; without file ids, disableTracking is
        // called instead.
        if(fileIds != null) {
            startInteraction("file-closed", fileIds.get(startPosition));
        } else {
            disableTracking();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Touches reaching the activity go through the gesture detector first; its result is
        // ignored, and the default handling decides the return value.
        this.gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The initial jump happens here and only once, because startPosition is reset to 0
        // afterwards and later onStart calls skip it. The pager moves without animation while
        // suppressPageSync is set.
        if(mode == 1 && startPosition != 0) {
            gallery.setSelection(startPosition);
            suppressPageSync = true;
            mPager.setCurrentItem(startPosition, false);
            suppressPageSync = false;
            startPosition = 0;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // A gallery tap already sets the gallery selection, so the next onPageScrolled callback is
        // told not to set it again while the pager jumps without animation.
        pageChangeListener.setIgnoreNextScroll(true);
        mPager.setCurrentItem(position, false);
    }

    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ImagePagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public int getCount() { return uris.size(); }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a fresh fragment built from its URI string; the state pager adapter
            // may destroy and recreate these as pages leave the screen.
            return ImageFragment.newInstance(Uri.parse(uris.get(position)));
        }
    }

    public class ThumbnailAdapter extends BaseAdapter {
        private Context mContext;

        public ThumbnailAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return uris.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                // not recycled, create a new one
                imageView = new ImageView(mContext);

            } else {
                imageView = (ImageView) convertView;
            }

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Thumbnails are square, with both sides set from the gallery height dimension.
            // Picasso resizes each image to that size, and the view center-crops it.
            int thumbnailSize=getResources().getDimensionPixelSize(R.dimen.height_imageviewer_gallery_thumbnails);
            imageView.setLayoutParams(new Gallery.LayoutParams(thumbnailSize,thumbnailSize));

            PicassoProvider.getPicasso(App.getContext()).load(uris.get(position)).resize(thumbnailSize, thumbnailSize).into(imageView);
            return imageView;
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true from onDown keeps the detector tracking the gesture so it can report
         * single taps.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            super.onSingleTapUp(e);
            if(gallery.getVisibility()==View.GONE) gallery.setVisibility(View.VISIBLE);
            else {
                gallery.setVisibility(View.GONE);
            }
            return true;
        }
    }

    public class OnGalleryPageChangeListener implements ViewPager.OnPageChangeListener {

        private boolean ignoreNextScroll = false;

        public void setIgnoreNextScroll(boolean ignore) {
            this.ignoreNextScroll = ignore;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int position, float arg1, int arg2) {
            // The ignore flag lasts for one callback only: it is cleared after every scroll event,
            // whether or not it was used.
            if(!ignoreNextScroll)
            {
                gallery.setSelection(position);
            }
            ignoreNextScroll = false;
        }

        @Override
        public void onPageSelected(int position) {
            // Each page selection updates the tracked object id to that page's file id, except
            // during the onStart jump.
            if (!suppressPageSync && fileIds != null)
                updateObjectId(fileIds.get(position));
        }
    }
}
