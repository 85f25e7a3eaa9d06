/*
 * Hosts the story editor fragment in a toolbar layout and passes it the launch extras. While the
 * activity is visible it keeps the screen tint in step with configuration changes. It lets the
 * current fragment consume back presses, and it hands a chosen category to the editor after
 * popping the top back-stack entry.
 */
package com.quanovo.btchub.storyedit;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.screenlock.ControlActivity;

public class EditStoryActivity extends ControlActivity implements TintChangeListener, CategoryNameListener {

    public static final String TAG = EditStoryActivity.class.getSimpleName();
    
    
    private EditStoryFragment storyFragment;

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so tint changes only reach a visible
        // activity.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }
    
    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Bundle extras = i.getExtras();

        View contentView = LayoutInflater.from(this).inflate(R.layout.act_framelayout_with_toolbar, null);
        setContentView(contentView);
        
        // After recreation the fragment manager restores the fragment by its tag, so a new one is
        // added only when none exists and two editors are never stacked.
        storyFragment = (EditStoryFragment) getSupportFragmentManager().findFragmentByTag(EditStoryFragment.TAG);
        
        if (null == storyFragment) {
            storyFragment = EditStoryFragment.newInstance(extras);
            storyFragment.setMenuVisibility(true);
            getSupportFragmentManager().beginTransaction().add(R.id.framelayout, storyFragment, EditStoryFragment.TAG).commit();
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onBackPressed() {
        boolean goBack = true;
        
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.framelayout);
        
        // A Checkable fragment whose handleBackPress returns true has consumed the press, so the
        // activity does not go back.
        if (null != f && f instanceof Checkable) {
            goBack = !((Checkable) f).handleBackPress();
        } 
        
        if (goBack) {
            super.onBackPressed();
        } else {
            // storyFragment takes care of it
        }
    }
    
    @Override
    public void onCategoryChosen(String categoryName) {
        // The top back-stack entry is popped in every case, but the editor is told only when a
        // category name was actually chosen.
        getSupportFragmentManager().popBackStack();
        
        if (null != categoryName) {
            storyFragment.onCategoryChosen(categoryName);
        }
    }
    
    /**
     * Contract for comparing a story with its edited copy, asking whether edits may be discarded,
     * and reporting a change.
     */
    public interface StoryEditCallback {
        boolean isStoryChanged(Story story, Story temp);
        boolean canDiscard();
        void onStoryChanged(Story story);
    }
}
