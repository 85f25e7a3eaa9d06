/*
 * Shows a single story: it reads the story id from the launching intent's "_id" extra, inflates a
 * frame layout with a toolbar, and places a StoryFragment in that frame. On recreation it reuses
 * the StoryFragment found by its tag instead of adding another. Opening the screen sends an
 * analytics event and starts an interaction named "story-closed" keyed by the "revision_id" extra.
 * Between onStart and onStop the activity is registered as a tint listener, so tint changes retint
 * it while it is visible.
 */
package com.quanovo.btchub.story;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.TintChangeListener;
import com.quanovo.btchub.common.reporting.TrackInteractionsActivity;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.AnalyticsController;
import com.google.android.gms.analytics.HitBuilders;

/**
 * Activity showing a single story
 */
public class StoryActivity extends TrackInteractionsActivity implements TintChangeListener {

    private int storyId;
    private StoryFragment storyFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this precedes
        // super.onCreate and setContentView; the spinner it enables is hidden right after.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setProgressBarIndeterminateVisibility(false);

        // Requires the launching intent to carry extras; an absent "_id" key reads as 0.
        Bundle args = getIntent().getExtras();
        storyId = args.getInt("_id");

        LayoutInflater inflater = LayoutInflater.from(this);
        View rootFrameLayout = inflater.inflate(R.layout.act_framelayout_with_toolbar, null);
        setContentView(rootFrameLayout);
        getSupportActionBar().setTitle("");

        FragmentManager manager = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the fragment, and looking it
        // up by tag keeps a second copy from being stacked in the same frame.
        storyFragment = (StoryFragment) manager.findFragmentByTag(StoryFragment.TAG);
        if (storyFragment == null) {
            storyFragment = StoryFragment.newInstance(storyId);
            manager.beginTransaction()
                    .add(R.id.framelayout, storyFragment, StoryFragment.TAG)
                    .commit();
        }
        storyFragment.setMenuVisibility(true);

        // Google Analytics
        AnalyticsController.requireInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("User event")
                .setAction("Story opened").build());

        // An absent "revision_id" extra reads as 0 here.
        startInteraction("story-closed", args.getInt("revision_id"));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 111 is handled entirely here and only result code 222 closes this screen;
        // any other result for 111 is dropped and does not reach super.
        if (requestCode == 111) {
            if (resultCode == 222) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the shared preference container only holds this
        // activity while it is started.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true so that the home item counts as consumed after finish; every other item
        // defers to super.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    protected void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }


    @Override
    public void onTintChanged() {
        // Called by the preference container whenever the tint changes while this activity is
        // registered.
        ColorTinter.getInstance().tintActivity(this);
    }
}
