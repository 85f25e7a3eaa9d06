/*
 * Hosts UserFragment for the profile id passed in the intent, under a fixed tag so it is reused
 * after recreation. The options menu compares that profile with the signed-in user and with the
 * set of ids the signed-in user follows in the local database, and shows follow or unfollow to
 * match. Choosing an item runs FollowTask, which calls the user API in the background. On success
 * it updates the local follow table, then reloads the ids and rebuilds the menu on the UI thread.
 */
package com.quanovo.btchub.people;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.UserApis;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.PreferenceListeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.screenlock.ControlActivity;

import java.util.Set;

public class UserActivity extends ControlActivity implements TintChangeListener
{
    private UserFragment userFragment;
    /**
     * The signed-in user's id from UserPreferences, not the profile being shown.
     */
    private int userId;
    /**
     * Ids the signed-in user follows; onPrepareOptionsMenu checks the shown profile against this
     * set.
     */
    private Set<Integer> followedUserIds;

    private Context hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // The title-bar spinner starts hidden and is shown only while a FollowTask runs.
        setProgressBarIndeterminateVisibility(false);

        setContentView(R.layout.layout_frame_container_with_toolbar);
        getSupportActionBar().setTitle(R.string.people);

        hostActivity = this;

        final Intent intent = getIntent();

        // The profile to show; 0 when the extra is absent.
        int passedUserId = intent.getIntExtra("com.quanovo.btchub.extra_user_id_key", 0);
        userId = UserPreferences.getUserId();

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so a new one is added only on the first creation.
        userFragment = (UserFragment) fragmentManager.findFragmentByTag(UserFragment.class.getSimpleName());
        if (userFragment == null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            userFragment = UserFragment.newInstance(passedUserId);
            transaction.add(R.id.frame_container, userFragment, UserFragment.class.getSimpleName());
            transaction.commit();
        }

        // Loaded on the main thread in onCreate so the set is ready before the menu is first
        // prepared.
        loadFollowedUserIds();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged()
    {
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so tintMenu applies the new
        // colours.
        invalidateOptionsMenu();
        ColorTinter.getInstance().tintActivity(this);
    }

    private void loadFollowedUserIds()
    {
        followedUserIds = HubDataAccess.getInstance().getFollowedIds(userId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_user_profile, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Own profile hides edit, follow and unfollow; a followed profile shows only unfollow; any
        // other profile shows only follow.
        if (userId == userFragment.getUserId())
        {
            menu.findItem(R.id.menuItem_edit).setVisible(false);
            menu.findItem(R.id.menuItem_follow).setVisible(false);
            menu.findItem(R.id.menuItem_unfollow).setVisible(false);
        }
        else if (followedUserIds.contains(userFragment.getUserId()))
        {
            menu.findItem(R.id.menuItem_follow).setVisible(false);
            menu.findItem(R.id.menuItem_unfollow).setVisible(true);
            menu.findItem(R.id.menuItem_edit).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.menuItem_follow).setVisible(true);
            menu.findItem(R.id.menuItem_unfollow).setVisible(false);
            menu.findItem(R.id.menuItem_edit).setVisible(false);
        }

        ColorTinter.getInstance().tintMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = true;
        switch (item.getItemId())
        {
            case R.id.menuItem_edit:
                break;
            case R.id.menuItem_follow:
                // The task takes the target user id first and the mode second.
                new FollowTask().execute(userFragment.getUserId(), FollowTask.MODE_SUBSCRIBE);
                break;
            case R.id.menuItem_unfollow:
                new FollowTask().execute(userFragment.getUserId(), FollowTask.MODE_UNSUBSCRIBE);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                isHandled = false;
        }

        return isHandled;
    }

    /**
     * Calls the follow or unfollow API off the main thread, mirrors the change in the local
     * database only on success, and reports on the UI thread.
     */
    class FollowTask extends AsyncTask<Integer, Object, Boolean>
    {
        final static int MODE_SUBSCRIBE = 0;
        final static int MODE_UNSUBSCRIBE = 1;

        /**
         * Written in doInBackground and read by showResult to pick the success message.
         */
        int mode;

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            int id = params[0];
            mode = params[1];
            ApiResponse2 response = null;
            switch (mode)
            {
                case MODE_SUBSCRIBE:
                    response = UserApis.subscribeToUser(id).execute();
                    if (response.isSuccess())
                        HubDataAccess.getInstance().followUser(userId, id);
                    break;
                case MODE_UNSUBSCRIBE:
                    response = UserApis.unsubscribeFromUser(id).execute();
                    if (response.isSuccess())
                        HubDataAccess.getInstance().unfollowUser(userId, id);
                    break;
            }

            // True only when a call ran and succeeded; a mode other than the two constants leaves
            // response null and yields false.
            return !(response == null || response.isSuccess() == false);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            showResult(result);
        }

        protected void showResult(Boolean success)
        {
            super.onPostExecute(success);

            // On success the followed ids are reloaded and the menu invalidated, so the follow and
            // unfollow items trade places.
            if (success == true)
            {
                switch (mode)
                {
                    case MODE_SUBSCRIBE:
                        Toast.makeText(hostActivity, R.string.now_following, Toast.LENGTH_SHORT).show();
                        break;
                    case MODE_UNSUBSCRIBE:
                        Toast.makeText(hostActivity, R.string.not_following_anymore, Toast.LENGTH_SHORT).show();
                        break;
                }

                loadFollowedUserIds();
                invalidateOptionsMenu();
            }
            else
            {
                Toast.makeText(hostActivity, R.string.error_occurred, Toast.LENGTH_SHORT).show();
            }

            // The spinner is hidden on both success and failure.
            setProgressBarIndeterminateVisibility(false);
        }
    }
}
