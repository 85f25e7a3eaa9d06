/*
 * Pulls feeds changed since the given time and writes them, with their posts, into the local
 * content provider in two batches. sync calls the feed API, and only a successful response reaches
 * storeFeeds. storeFeeds parses the body, builds one update per feed and one per post, then
 * applies the feed batch before the post batch. Provider failures are rethrown as SyncException
 * carrying the response.
 */
package com.quanovo.btchub.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.FeedApis;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.models.Feed;
import com.quanovo.btchub.common.models.Post;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class FeedSyncTask extends SyncTask
{
    @SuppressWarnings("unused")
    private static final String TAG = FeedSyncTask.class.getSimpleName();

    public FeedSyncTask()
    {

    }

    @Override
    public String getPrefKey()
    {
        return "server_time_get_feeds";
    }

    @Override
    public boolean isDue(Auth auth)
    {
        return auth.getUpdates().getFeeds();
    }

    @Override
    public ApiResponse2 sync(double time) throws SyncException
    {
        ApiResponse2 result = FeedApis.getFeeds(time).execute();

        if (result.isSuccess())
        {
            storeFeeds(result);
        }

        return result;
    }

    private void storeFeeds(ApiResponse2 result) throws SyncException
    {
        try
        {
            // A null parse result skips both batches, and sync still returns the successful
            // response.
            List<Feed> feeds = JsonParser2.parseFeeds(result.getBody());

            if (feeds != null)
            {
                ArrayList<ContentProviderOperation> feedOps = Lists.newArrayList();
                ArrayList<ContentProviderOperation> postOps = Lists.newArrayList();

                ContentValues feedCV = new ContentValues(4);
                ContentValues postCV = new ContentValues(7);

                // With an empty list both batches are still applied, just with no operations.
                if (feeds.size() > 0)
                {
                    for (Feed feed : feeds)
                    {
                        feed.toContentValues(feedCV);

                        feedOps.add(ContentProviderOperation.newUpdate(Feed.FeedUris.URI).withValues(feedCV).build());

                        for (Post post : feed.getArticles())
                        {
                            // The post gets its parent feed's id before its values are built, so
                            // each post row points at the feed it arrived in.
                            post.setFeedId(feed.getId());
                            post.toContentValues(postCV);

                            // Yield points let the provider briefly release its transaction during
                            // a large post batch.
                            postOps.add(ContentProviderOperation.newUpdate(Post.PostContract.URI).withValues(postCV)
                                    .withYieldAllowed(true)
                                    .build());
                        }
                    }
                }

                // Feeds are written before posts, and a failure here throws before any post is
                // written.
                logBatchResults("FEED", feeds, App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", feedOps));

                logResults("POST", App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", postOps));
            }
        }
        catch (OperationApplicationException e)
        {
            throw new SyncException(e, result);
        }
        catch (RemoteException e)
        {
            throw new SyncException(e, result);
        }
    }
}
