/*
 * Shows a single image from a URI in an ImageView, loads it through the app's Picasso instance and
 * lays a watermark view prepared by ImageProcessor over it. newInstance stores the URI as a string
 * argument, onCreate parses it back, and loading starts in onActivityCreated, after onCreateView
 * has set the image view.
 */
package com.quanovo.btchub.fileviewer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;

public class ImageFragment extends Fragment {

    private static final String TAG = ImageFragment.class.getSimpleName();

    private Uri uri;

    ImageView imageView;
    private ProgressBar progressBar;

    public static ImageFragment newInstance(Uri uri) {
        ImageFragment frag = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("extra_uri", uri.toString());
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root layout parameters in the layout file are not
        // resolved against the container.
        View v = inflater.inflate(R.layout.frag_imagezoom, null);

        ImageProcessor.applyWatermark(v.findViewById(R.id.watermark), uri, getActivity());

        imageView = (ImageView) v.findViewById(R.id.imageViewTouch);
        imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        progressBar = (ProgressBar) v.findViewById(com.quanovo.btcoffice.R.id.progressBar);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments the uri field stays null and is passed to the watermark and to Picasso
        // as null.
        uri = getArguments() != null ? Uri.parse(getArguments().getString("extra_uri")) : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        loadImage();
    }


    private void loadImage() {
        // Guards against the view not having been created yet, in which case no load is started.
        if(imageView != null)
        {
        	PicassoProvider.getPicasso(getActivity()).load(uri).into(imageView);
        }
    }
}
