/*
 * Wraps the app's ContentResolver in a lazily created singleton that reads and writes the hub's
 * local tables: stories, channels, tabs, users, groups, files, comments, events, interactions,
 * feeds and posts. Most methods run one query, either against a table URI or as raw SQL passed as
 * the selection to HubVContentProvider.noChangeNotificationUri. They build model objects from each
 * cursor row and close the cursor before returning. Ordering, limits and offsets come from a
 * QueryOptions object that buildOrderClause turns into a sort-order string, and that method may
 * write default ordering back into the object. Static factories return CursorLoader instances,
 * while maintenance methods trim feeds, clear protected content and reset file download flags.
 */
package com.quanovo.btchub.common.database;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.providers.HubVContentProvider;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.models.Feed;
import com.quanovo.btchub.common.models.Groups;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.Identifiable;
import com.quanovo.btchub.common.models.Interaction;
import com.quanovo.btchub.common.models.Link;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.models.RTables;
import com.quanovo.btchub.common.models.SearchResultItem;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.TabOrLink;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.SortUtils;
import com.crashlytics.android.Crashlytics;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.coocood.vcontentprovider.VContentProvider;

public class HubDataAccess
{
    private final static String TAG = HubDataAccess.class.getSimpleName();

    /**
     * Shared by every call through the singleton. It holds whatever App.getContext() returned when
     * getInstance first ran.
     */
    private static Context context;
    private static HubDataAccess instance;

    /**
     * Although written as LEFT JOINs, the WHERE tests on C and S columns drop any file whose story
     * or channel row is missing, because those comparisons are NULL for unmatched rows. What
     * remains are files of readable, visible channels, on stories that are not notes, not syncing,
     * not protected and have non-negative ids. Only files with a NULL source_id remain, which
     * excludes the converted copies that migrateOriginalFiles links back to their source. The note
     * type is compared as the lowercase enum name.
     */
    private static final String FILES_QUERY = "SELECT F.* FROM files AS F " + "LEFT JOIN stories AS S " +
            "ON S._id = F.story_id " +
            "LEFT JOIN channels as C ON C._id = S.channel_id " +
            "WHERE C.is_readable = 1 AND NOT C.is_hidden = 1 AND " +
            "NOT S.type = \"" + Story.Type.NOTE.name().toLowerCase() + "\" " +
            "AND NOT S.is_syncing = 1 AND NOT S.is_protected = 1 AND S._id>=0 " + "AND F.source_id IS NULL ";

    /**
     * The two query strings below copy this value into their text while the class initializes, so
     * assigning pageLimit later does not change them. Java runs static initializers in source
     * order, so this field must stay declared above them.
     */
    private static int pageLimit = 150;
    /**
     * Lists feeds holding more than pageLimit non-starred posts, largest first. With the value
     * 150, a feed with 200 non-starred posts appears with articles = 200, while a feed with
     * exactly 150 does not.
     */
    public static final String FEEDS_OVER_LIMIT_QUERY = "SELECT F._id, COUNT(FD._id) as articles FROM feeds AS F JOIN posts AS FD " +
            "ON F._id=FD.feed_id AND FD.status!='starred' GROUP BY F._id HAVING articles > " + pageLimit +
            " ORDER BY articles DESC";

    /**
     * Needs four arguments in this order: the feed id three times, then a status whose posts are
     * always kept. It deletes the feed's posts except the pageLimit highest _ids and every post
     * with that status. For a feed of 200 posts with 10 starred among the oldest 50, the 150
     * newest survive, the 10 starred survive, and the other 40 are deleted.
     */
    public static final String TRIM_POSTS_QUERY = "DELETE FROM posts WHERE feed_id=? AND _id NOT IN (SELECT _id FROM (SELECT _id FROM posts WHERE feed_id=? ORDER BY _id DESC LIMIT " + pageLimit + " ) UNION SELECT _id FROM posts WHERE feed_id=? AND status=?)";

    /**
     * Built on the first createStoryLoader call and reused by every later loader in the process;
     * it carries the comment-count subquery column.
     */
    private static String[] storyLoaderProjection;
    /**
     * Per-instance cache for getStories, built from the base story and image columns with no extra
     * column in front.
     */
    private String[] storyProjection;

    /**
     * Private, so instances come only from getInstance. Because the field is static, assigning it
     * here means every use of the class shares this one context.
     */
    private HubDataAccess(Context context) {
        this.context = context;
    }

    /**
     * Creates the single instance on the first call, using App.getContext(). Every later call
     * returns that same object.
     */
    public static HubDataAccess getInstance() {
        if(instance == null) {
            instance = new HubDataAccess(App.getContext());
        }
        return instance;
    }


    /**
     * Looks up revision_id of the story row with this _id. Unlike most lookups here, it throws
     * IllegalArgumentException instead of returning a default: both when the provider returns no
     * cursor and when no row matches. The finally block closes the cursor on every path, including
     * those throws.
     */
    public int getRevisionId(int _id)
    {
        String[] projection = new String[] { "revision_id" };
        String[] selectionArg =  new String[] { String.valueOf(_id) };
        Uri uri = Story.D.URI;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, "_id=?", selectionArg, null);

            if (cursor == null) {
                throw new IllegalArgumentException("Cursor was null when fetching revisionId for id "
                        + _id);
            }

            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("revision_id"));
            }
            else {
                throw new IllegalArgumentException("id " + _id + " not found.");
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reverse of getRevisionId: maps a revision_id to the story _id, with the same
     * throw-on-missing contract and cursor cleanup. No sort order is given, so if several rows
     * share the revision, the first row the provider returns wins.
     */
    public int getIdByRevisionId(int revisionId)
    {
        String[] projection = new String[] { "_id" };
        String[] selectionArg =  new String[] { String.valueOf(revisionId) };
        Uri uri = Story.D.URI;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection,
                    "revision_id=?", selectionArg, null);

            if (cursor == null) {
                throw new IllegalArgumentException("Cursor was null when fetching revisionId for "
                        + "revisionId " + revisionId);
            }

            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }
            else {
                throw new IllegalArgumentException("revisionId " + revisionId + " not found.");
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts every row behind contentUri through a count(*) projection and reads the single result
     * at column 0. A null cursor yields 0, so 0 can mean either an empty table or a query that
     * produced no cursor.
     */
    public int countAll(Uri contentUri) {
        int amount = 0;

        ContentResolver cr = context.getContentResolver();

        String[] projection = new String[] { "count(*) AS count" };

        Cursor cursor = cr.query(contentUri, projection, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            amount = cursor.getInt(0);
            cursor.close();
        }

        return amount;
    }

    /**
     * Same as countAll but with a filter. For example, countWhere(uri, "sent=?", "0") counts rows
     * whose sent column is 0. A null where counts every row.
     */
    public int countWhere(Uri contentUri, String where, String... selectionArgs) {
        int amount = 0;

        ContentResolver cr = context.getContentResolver();

        String[] projection = new String[] { "count(*) AS count" };

        Cursor cursor = cr.query(contentUri, projection, where, selectionArgs, null);
        if (cursor != null) {
            cursor.moveToFirst();
            amount = cursor.getInt(0);
            cursor.close();
        }

        return amount;
    }

    /**
     * Reads all tabs ordered by buildOrderClause with alias tabs and default name ascending, so
     * null options give " name ASC ". A null cursor is reported to Crashlytics and an empty list
     * is returned instead of throwing.
     */
    public List<HubTab> getTabs(QueryOptions options)
    {
        List<HubTab> tabs = new ArrayList<>();


        Cursor cursor = context.getContentResolver().query(HubTab.D.URI, null, null, null, buildOrderClause(options, "tabs", "name", true));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                tabs.add(new HubTab(cursor));
            }
            cursor.close();
        }
        else {
            Crashlytics.logException(new IllegalArgumentException("Cursor is null, return no tabs"));
        }

        return tabs;
    }

    /**
     * Builds a correlated count used as an ORDER BY expression. For fromTable S, countTable
     * comments and countJoin story_id it returns " (SELECT COUNT(*) FROM comments WHERE
     * story_id=S._id) ", the number of comments per story row. The parts are pasted into SQL
     * unquoted; buildOrderClause passes only fixed table and column names.
     */
    public String buildCountSubquery(String fromTable, String countTable, String countJoin) {
        return " (SELECT COUNT(*) FROM " + countTable + " WHERE " + countJoin + "=" + fromTable + "." + "_id" + ") ";
    }


    /**
     * Returns interactions in _id order. A sent of -1 skips the sent filter and a limit of -1
     * means no cap. The cap is applied while walking the cursor rather than in SQL.
     */
    public ArrayList<Interaction> getInteractions(int sent, int limit)
    {
        ArrayList<Interaction> interactions = new ArrayList<Interaction>();

        Cursor cursor = context.getContentResolver().query(Interaction.D.URI, null, sent != -1 ? "sent=?" : null, sent != -1 ? QueryUtils.intArgs(sent) : null, "_id ASC");
        if (cursor != null) {
            if(cursor.moveToFirst())
            {
                do
                {
                    Interaction interaction = Interaction.fromCursor(cursor);

                    interactions.add(interaction);
                } while(cursor.moveToNext() && (limit == -1 || cursor.getPosition() < limit));
            }
            cursor.close();
        }



        return interactions;
    }


    /**
     * Writes values to the single tab row keyed by tabId. When no row matched, it only logs and
     * does not throw.
     */
    public void updateTab(ContentValues values, int tabId)
    {
        int updatedTabs = context.getContentResolver().update(HubTab.D.URI, values, "_id=?", QueryUtils.intArgs(tabId));

        if(updatedTabs == 0)
            Log.e(TAG, "failed to updated tab with id: " + tabId);
    }


    /**
     * Updates every listed interaction in one statement keyed by their ids and returns the number
     * of rows the provider reports as changed.
     */
    public long updateInteractionsSent(List<Interaction> interactions, int sent)
    {
        String[] ids = new String[interactions.size()];
        ContentValues cv = new ContentValues();

        // With sent of -1 no column is put, so the update carries no values.
        if(sent != -1)
            cv.put("sent", sent);

        for(int i = 0; i < interactions.size(); i++)
        {
            ids[i] = String.valueOf(interactions.get(i).id);
        }

        // The clause is _id followed by the QueryUtils.placeholders text for ids.length
        // parameters. The ids array supplies one argument per interaction, in list order.
        String whereClause = "_id" + QueryUtils.placeholders(ids.length);


        int changed = context.getContentResolver().update(Interaction.D.URI, cv, whereClause, ids);

        if(changed == 0)
            Log.e(TAG, "failed to updated interactions with ids: " + Arrays.toString(ids));

        return changed;
    }

    /**
     * True when the selection matches at least one row. It fetches only QueryUtils.ID_PROJECTION,
     * counts the rows, and returns false when the provider gives back no cursor.
     */
    public boolean exists(Uri contentUri, String selection, String[] selectionArgs)
    {
        Cursor cursor = context.getContentResolver().query(contentUri, QueryUtils.ID_PROJECTION, selection, selectionArgs, null);
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }
        return exists;
    }

    /**
     * Maps the first row to clazz by reflection. String is built from column 0 as text and Integer
     * from column 0 as an int. Any other class goes through its public constructor taking a
     * Cursor, which reads the current row. Returns null when there is no cursor, no rows, or a
     * reflection failure; failures are logged to Crashlytics. The cursor is closed in every case.
     */
    public <E> E queryFirst(Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Class<E> clazz)
    {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                // The loop body runs at most once, because every branch returns from the first
                // row.
                while (cursor.moveToNext()) {
                    if (clazz == String.class) {
                        return clazz.getConstructor(clazz).newInstance(cursor.getString(0));
                    } else if (clazz == Integer.class) {
                        return clazz.getConstructor(int.class).newInstance(cursor.getInt(0));
                    } else {
                        return clazz.getConstructor(Cursor.class).newInstance(cursor);
                    }
                }
            }
        } catch (InstantiationException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Applies the queryFirst mapping rules to every row, collecting into a list sized to the
     * cursor's count. A null cursor, or a reflection failure partway through, returns a new empty
     * list and discards rows already mapped. The cursor is closed either way.
     */
    public <E> List<E> queryList(Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, Class<E> clazz)
    {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
            if (cursor != null) {
                List<E> list = new ArrayList<E>(cursor.getCount());
                // The class test sits outside the loops, so each loop calls a single constructor
                // form for all its rows.
                if (clazz == String.class) {
                    while (cursor.moveToNext()) {
                        list.add(clazz.getConstructor(clazz).newInstance(cursor.getString(0)));
                    }
                } else if (clazz == Integer.class) {
                    while (cursor.moveToNext()) {
                        list.add(clazz.getConstructor(int.class).newInstance(cursor.getInt(0)));
                    }
                } else {
                    while (cursor.moveToNext()) {
                        list.add(clazz.getConstructor(Cursor.class).newInstance(cursor));
                    }
                }
                return list;
            }
        } catch (InstantiationException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return new ArrayList<E>(0);
    }
    
    /**
     * Fetches rows whose _id is among ids, passing the placeholders clause for ids.size()
     * parameters and the ids as strings in the same order. No sort order is passed, so results
     * follow the provider's order, not the list's.
     */
    public  <E> List<E> queryByIds(Uri contentUri, String[] projection, List<Integer> ids, Class<E> clazz)
    {
        return queryList(contentUri, projection, "_id" + QueryUtils.placeholders(ids.size()), toStringArray(ids), null, clazz);
    }

    /**
     * Converts each id with String.valueOf, keeping list order; an empty list gives an empty
     * array.
     */
    private String[] toStringArray(List<Integer> ids) {
        String[] array = new String[ids.size()];

        for (int i=0; i<array.length; i++) {
            array[i] = String.valueOf(ids.get(i));
        }

        return array;
    }

    /**
     * Single-row lookup by _id through queryFirst with all columns. Unless clazz is String or
     * Integer, it needs a public constructor taking a Cursor.
     */
    public <E> E queryById(Uri contentUri, int id, Class<E> clazz)
    {
        return queryFirst(contentUri, null, "_id=?", QueryUtils.intArgs(id), null, clazz);
    }
    
    /**
     * Returns the number of rows the provider reports as deleted for this _id.
     */
    public int deleteById(Uri contentUri, int id) {
        return context.getContentResolver().delete(contentUri, "_id=?", QueryUtils.intArgs(id));

    }

    /**
     * Counts stories with has_read=0 in the given channel, optionally only those with
     * is_subscribed=1. The raw SQL goes as the selection to noChangeNotificationUri, with args
     * that must line up with its placeholders. That is why the args array is rebuilt with an extra
     * "1" when the subscribed clause is appended. No row gives 0.
     */
    public int countUnreadStories(int id, boolean subscribedOnly)
    {
        ContentResolver cr = context.getContentResolver();
        String sql = "SELECT count(A._id) FROM stories AS A INNER JOIN channels AS B ON A.channel_id=B._id AND A.has_read=0 " +
                "AND B._id = ?";

        String[] selectionArgs = QueryUtils.intArgs(id);

        if (subscribedOnly) {
            sql += " AND A.is_subscribed=?";
            selectionArgs = new String[] { String.valueOf(id), "1" };
        }

        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, sql,
                selectionArgs, null);
        int unreadStories = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();

        return unreadStories;
    }

    /**
     * Returns unread stories, stories, comments, files and (if requested) authors of a channel.
     */
    public int[] getChannelCounts(int channelId, boolean subscribedOnly, boolean includeAuthorCount)
    {
        // Index 0 holds unread stories, 1 stories, 2 comments, 3 files and 4 authors. Slot 4 stays
        // 0 when includeAuthorCount is false.
        int[] counts = new int[5];

        ContentResolver cr = context.getContentResolver();

        String[] selectionArgs;

        // One args array serves the files, comments, unread and author queries. Each takes the
        // channel id first and, when subscribedOnly, the is_subscribed value second. So whenever
        // these args have two entries, the subscribed clause must be appended to each of those
        // queries.
        if(subscribedOnly) {
            selectionArgs = new String[] { String.valueOf(channelId), "1" };
        }
        else {
            selectionArgs = QueryUtils.intArgs(channelId);
        }

        // Counts files on stories of this channel whose source_id_file is NULL.
        String sql = "SELECT count(F._id) FROM files AS F INNER JOIN stories AS S " +
                "ON F.story_id=S._id INNER JOIN channels AS C ON S.channel_id=C._id WHERE C._id = ? AND F.source_id_file IS NULL";

        if(subscribedOnly) {
            sql += " AND S.is_subscribed=?";
        }

        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, sql,
                selectionArgs, null);
        cursor.moveToNext();
        int countFiles = cursor.getInt(0);
        cursor.close();


        // Stories are counted through the alias view, matching either the story's own channel or
        // an alias channel. count(DISTINCT _id) counts each story id once even if the view returns
        // it on several rows. This query binds the channel id twice with its own array and inlines
        // is_subscribed=1 instead of using the shared args.
        String storySelection = "(channel_id=?  OR aliases_channel_id=?) ";

        if(subscribedOnly)
        {
            storySelection += " AND is_subscribed=1";
        }

        cursor = cr.query(Story.D.URI_VIEW_STORY_WITH_ALIAS_AND_FEATURED_IMG, new String[]
                { "count(DISTINCT _id)" }, storySelection,
                new String[] { String.valueOf(channelId), String.valueOf(channelId) }, null);
        cursor.moveToNext();
        int countStories = cursor.getInt(0);
        cursor.close();

        sql = "SELECT count(CO._id) FROM comments AS CO INNER JOIN stories AS S " +
                "ON CO.story_id=S._id INNER JOIN channels AS CH ON S.channel_id=CH._id WHERE CH._id = ?";

        if(subscribedOnly)
        {
            sql += " AND S.is_subscribed=?";
        }

        cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, sql,
                selectionArgs, null);
        cursor.moveToNext();
        int countComments = cursor.getInt(0);
        cursor.close();


        sql = "SELECT count(A._id) FROM stories AS A INNER JOIN channels AS B ON A.channel_id=B._id AND A.has_read=0 " +
                "AND B._id = ?";

        if(subscribedOnly) {
            sql += " AND A.is_subscribed=?";
        }

        cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, sql,
                selectionArgs, null);
        cursor.moveToNext();
        int countUnreadStories = cursor.getInt(0);
        cursor.close();


        // Counts distinct author_id values among the channel's stories; runs only when requested.
        if(includeAuthorCount) {
            sql = "SELECT count(DISTINCT A.author_id) FROM stories AS A INNER JOIN channels AS B ON A.channel_id=B._id AND B._id = ?";

            if(subscribedOnly) {
                sql += " AND A.is_subscribed=?";
            }

            cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, sql,
                    selectionArgs, null);
            cursor.moveToNext();
            int countAuthors = cursor.getInt(0);
            cursor.close();

            counts[4] = countAuthors;
        }

        counts[0] = countUnreadStories;
        counts[1] = countStories;
        counts[2] = countComments;
        counts[3] = countFiles;

        return counts;
    }

    /**
     * Joins users on c_follower_id for rows whose c_followed_id is userId. That is, it returns the
     * users recorded as following userId in rt_users_follow, in the form followUser writes.
     */
    public List<User> getFollowing(int userId) {
        List<User> users = new ArrayList<User>();

        ContentResolver cr = context.getContentResolver();
        String selection = "SELECT U.* FROM users AS U, rt_users_follow AS F WHERE " +
                "U._id = F.c_follower_id AND F.c_followed_id=? ";

        String[] args = QueryUtils.intArgs(userId);

        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, selection, args,
                null);

        while (cursor.moveToNext()) {
            User user = new User(cursor);
            users.add(user);
        }

        cursor.close();

        return users;
    }

    /**
     * Mirror of getFollowing: returns users whose id is c_followed_id in rows where userId is
     * c_follower_id, meaning the users that userId follows.
     */
    public List<User> getFollowers(int userId) {
        List<User> users = new ArrayList<User>();

        ContentResolver cr = context.getContentResolver();
        String selection = "SELECT U.* FROM users AS U, rt_users_follow AS F WHERE " +
                "U._id = F.c_followed_id AND F.c_follower_id=? ";

        String[] args = QueryUtils.intArgs(userId);

        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, selection, args,
                null);

        while (cursor.moveToNext()) {
            User user = new User(cursor);
            users.add(user);
        }

        cursor.close();

        return users;
    }

    /**
     * Collects column 0 (_id) from the followed-ids view for rows with c_follower_id equal to
     * followerId; the set drops repeated ids.
     */
    public Set<Integer> getFollowedIds(int followerId) {
        Set<Integer> ids = new HashSet<Integer>();

        String[] projection = new String[] { "_id" };
        Cursor cursor = context.getContentResolver().query(User.D.URI_VIEW_FOLLOWED_IDS_WITH_USER, projection,
                "c_follower_id=?", QueryUtils.intArgs(followerId), null);

        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }

        cursor.close();

        return ids;
    }

    /**
     * All users, with default order _id ascending when options give no order.
     */
    public List<User> getUsers(QueryOptions options) {
        List<User> users = new ArrayList<User>();

        Cursor cursor = context.getContentResolver().query(User.D.URI, null, null, null, buildOrderClause(options, "users", "_id", true));

        while (cursor.moveToNext()) {
            users.add(new User(cursor));
        }
        cursor.close();

        return users;
    }

    /**
     * Fills up to a limit from two sources: first the group-based recommendations, bound with the
     * current user id three times, then, if short, the general recommendations, bound with it
     * twice. An options.limit of -1 is treated as 10, though the first query then runs uncapped.
     * The remaining count is written back into options.limit, changing the caller's object. For a
     * limit of 10 where the first query returns 4, the second runs with limit 6 and the caller
     * later sees 6.
     */
    public List<User> getRecommendedUsers(QueryOptions options) {
        List<User> users = new ArrayList<User>();

        String userId = "" + UserPreferences.getUserId();
        String[] selectionArgs = new String[] { userId, userId, userId };

        queryUsers(User.D.URI_USERS_RECOMMENDED_WITH_GROUP, selectionArgs, options, users);

        int limit = options.limit == -1 ? 10 : options.limit;
        if (users.size() < limit) {
            // fill the remaining slots from the general recommendations
            options.limit = limit - users.size();

            selectionArgs = new String[] { userId, userId };
            queryUsers(User.D.URI_USERS_RECOMMENDED, selectionArgs, options, users);
        }

        return users;
    }

    /**
     * Appends rather than replaces, so both passes of getRecommendedUsers land in one list. The
     * selection is null while args are given, so the placeholders must be in whatever statement
     * the URI maps to.
     */
    private void queryUsers(Uri uri, String[] selectionArgs, QueryOptions options, List<User> users) {
        Cursor cursor = context.getContentResolver().query(uri, null, null, selectionArgs, buildDefaultOrder(options, "_id", true));

        while (cursor.moveToNext()) {
            users.add(new User(cursor));
        }
        cursor.close();
    }

    /**
     * Static loader over groups, fetching only _id and title, sorted by title ascending.
     */
    public static Loader<Cursor> createGroupsLoader(){
        Uri uri = Groups.D.URI;

        String[] projection = new String[]{"_id", "title"};
        return new CursorLoader(App.getContext(), uri, projection, null, null, "title ASC");
    }

    /**
     * All groups, with default order _id ascending when options give no order.
     */
    public List<Groups> getGroups(QueryOptions options) {
        List<Groups> groups = new ArrayList<Groups>();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Groups.D.URI, null, null, null, buildOrderClause(options, "groups", "_id", true));

        while (cursor.moveToNext()) {
            Groups group = new Groups(cursor);
            groups.add(group);
        }
        cursor.close();

        return groups;
    }

    /**
     * Returns null for a null id, a missing cursor, or no matching row.
     */
    public User getUser(Integer id)
    {
        User user = null;
        if(id != null) {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(User.D.URI, null, "_id=?", QueryUtils.intArgs(id.intValue()), "_id");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    user = new User(cursor);
                }
                cursor.close();
            }
        }
        return user;
    }


    /**
     * Reads one story from the description and featured-image view. An IllegalStateException while
     * building the Story is logged and leaves the result null; the cursor is closed in finally.
     */
    public Story getStory(int id) {
        ContentResolver cr = context.getContentResolver();


        Story story = null;

        Cursor cursor = cr.query(Story.D.URI_VIEW_STORY_WITH_DESCRIPTION_AND_FEATURED_IMG, null,
                "_id=?", new String[] { String.valueOf(id) }, null);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    story = new Story(cursor);
                }
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return story;
    }

    /**
     * Returns the file with this _id, using the first row, or null when none matches.
     */
    public HubFile getHubFile(int id)
    {
        HubFile file = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(HubFile.D.URI, null, "_id=?",
                new String[] { String.valueOf(id) }, null);

        if (cursor.moveToNext()) {
            file = new HubFile(cursor);
        }

        cursor.close();

        return file;
    }

    /**
     * Walks every row matching the exact email and keeps the last _id seen, so with repeated
     * emails the last row the provider returns wins. -1 means no match. getColumnIndexOrThrow
     * throws if the cursor lacks _id.
     */
    public int getUserIdByEmail(String email) {
        ContentResolver cr = context.getContentResolver();
        int id = -1;
        Cursor cursor = cr.query(User.D.URI, new String[] { "_id" },
                "email=?", new String[] { email }, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Looks a file up by exact filename and returns the first matching row, or null.
     */
    public HubFile getHubFileByName(String name) {
        HubFile file = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(HubFile.D.URI, null, "filename=?",
                new String[] { name }, null);

        if (cursor.moveToNext()) {
            file = new HubFile(cursor);
        }

        cursor.close();

        return file;
    }

    /**
     * Joins groups through rt_users_groups to users and returns every group that userId belongs
     * to.
     */
    public List<Groups> getGroupsForUser(int userId) {
        List<Groups> groups = new ArrayList<Groups>();

        ContentResolver cr = context.getContentResolver();
        String selection = "SELECT A.* FROM groups AS A INNER JOIN rt_users_groups AS B ON B.c_groups_id=A._id INNER" +
                " JOIN users AS U ON B.c_user_id=U._id WHERE U._id = ?";

        String[] args = new String[] { String.valueOf(userId) };

        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, selection, args, null);

        while (cursor.moveToNext()) {
            Groups group = new Groups(cursor);
            groups.add(group);
        }

        cursor.close();

        return groups;
    }

    /**
     * Comma join of users and rt_users_groups filtered by c_groups_id. SELECT * returns the
     * columns of both tables on each row handed to User.
     */
    public List<User> getUsersInGroup(int groupId) {
        List<User> users = new ArrayList<User>();

        ContentResolver cr = context.getContentResolver();
        String selection = "SELECT * FROM users u, rt_users_groups uug WHERE _id=c_user_id AND c_groups_id=?";
        String[] args = new String[] { String.valueOf(groupId) };

        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, selection, args, null);

        while (cursor.moveToNext()) {
            User user = new User(cursor);
            users.add(user);
        }

        cursor.close();

        return users;
    }

    /**
     * Joins the titles of the user's groups with ", " by appending a separator after each title,
     * then cutting the last two characters. Groups Sales and Ops give "Sales, Ops"; no groups give
     * an empty string.
     */
    public String getGroupTitles(int userId) {
        StringBuilder groupTitles = new StringBuilder();
        List<Groups> groups = this.getGroupsForUser(userId);

        for (Groups group : groups) {
            groupTitles.append(group.getTitle()).append(", ");
        }

        return groupTitles.length() > 0 ? groupTitles.substring(0, groupTitles.length() - 2) : "";
    }

    /**
     * Writes values to the single row with this _id and ignores the changed-row count.
     */
    public void updateById(Uri uri, ContentValues values, int id) {
        ContentResolver cr = context.getContentResolver();
        cr.update(uri, values, "_id=?", QueryUtils.intArgs(id));
    }

    /**
     * Sets one column on the row with id; deleteChannel uses it to flag stories as syncing.
     */
    public void setBooleanById(Uri uri, String columnName, boolean value, int id) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put(columnName, value);
        cr.update(uri, values, "_id=?", QueryUtils.intArgs(id));
    }

    /**
     * Matches by filename rather than _id, so every file row sharing file.getName() gets the same
     * is_downloaded value.
     */
    public void setFileDownloaded(HubFile file, int isDownloaded) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);

        values.put("is_downloaded", isDownloaded);
        cr.update(HubFile.D.URI, values, "filename=?",
                QueryUtils.stringArgs(file.getName()));
    }


    /**
     * Removes the channel row first, then flags each of its stories with is_syncing, one update
     * per story; the stories stay in the table. Story ids are read from the stories table by
     * channel_id, so deleting the channel row first does not change which stories are found.
     * Flagged stories drop out of FILES_QUERY and searchStories, which both exclude syncing
     * stories.
     */
    public void deleteChannel(int channelId)
    {
        ContentResolver cr = context.getContentResolver();
        int[] storyIds;

        cr.delete(Channel.D.URI, "_id=?", QueryUtils.intArgs(channelId));

        storyIds = getStoryIdsForChannel(channelId);

        if (storyIds.length > 0) {
            for (int storyId : storyIds) {
                // flag the channel's stories as syncing
                setBooleanById(Story.D.URI, "is_syncing", true, storyId);
            }
        }
    }

    /**
     * Returns ids of stories whose channel_id matches, sized to the cursor count; the array is
     * empty when none match.
     */
    private int[] getStoryIdsForChannel(int channelId)
    {
        Cursor cursor = context.getContentResolver().query(Story.D.URI,
                new String[] { "_id" }, "channel_id=?",
                QueryUtils.intArgs(channelId), null);
        int[] ids = new int[0];

        if (cursor.getCount() > 0) {
            ids = new int[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                ids[i++] = cursor.getInt(0);
            }
        }

        cursor.close();

        return ids;
    }

    /**
     * Deletes the comment and its direct replies, those whose parent_id equals the id. Replies to
     * those replies are not matched by this clause.
     */
    public void deleteComments(int parentId) {
        context.getContentResolver().delete(Comment.D.URI,
                "_id=? OR parent_id=?",
                new String[] { String.valueOf(parentId), String.valueOf(parentId) });
    }


    /**
     * Builds the filter from two optional parts. With ids [5, 7] and sent 1, whereArgs becomes
     * ["5", "7", "1"] and the clause is the _id placeholders clause plus " AND sent=?". With ids
     * null and sent 0, only "sent=?" is used. With ids null and sent -1, both stay null and the
     * delete carries no filter. Returns the provider's deleted-row count.
     */
    public int deleteInteractions(List<Interaction> interactionsIds, int sent)
    {
        String whereClause = null;
        String[] whereArgs = null;

        if(interactionsIds != null) {
            // One extra slot is reserved at the end for the sent value, which is filled after the
            // id loop.
            whereArgs = new String[sent!=-1 ? interactionsIds.size()+1 : interactionsIds.size()];

            for (int i = 0; i < interactionsIds.size(); i++)
                whereArgs[i] = String.valueOf(interactionsIds.get(i).id);

            whereClause = "_id" + QueryUtils.placeholders(interactionsIds.size());
        }

        if(sent != -1)
        {
            if(!TextUtils.isEmpty(whereClause))
                whereClause += " AND " + "sent=?";
            else
                whereClause = "sent=?";

            if(whereArgs != null)
                whereArgs[whereArgs.length-1] = String.valueOf(sent);
            else
                whereArgs = new String[] { String.valueOf(sent) };

        }


        return context.getContentResolver().delete(Interaction.D.URI, whereClause, whereArgs);
    }

    /**
     * Sets has_read to 1 and stores last_viewed as Unix seconds, the current milliseconds divided
     * by 1000.
     */
    public void markStoryRead(int storyId) {
        ContentValues values = new ContentValues(2);

        values.put("has_read", String.valueOf(1));
        values.put("last_viewed", Calendar.getInstance().getTimeInMillis() / 1000);

        context.getContentResolver().update(Story.D.URI, values, "_id"
                + "=?", QueryUtils.intArgs(storyId));
    }

    /**
     * Stamps last_viewed in Unix seconds, the same unit markStoryRead uses.
     */
    public void markFileViewed(int fileId) {
        ContentValues values = new ContentValues(1);
        values.put("last_viewed", Calendar.getInstance().getTimeInMillis() / 1000);
        context.getContentResolver().update(HubFile.D.URI, values,
                "_id=?", QueryUtils.intArgs(fileId));
    }

    public void setChannelSortingType(int channelId, int sortingType) {
        ContentValues values = new ContentValues(1);
        values.put("sorting_type", sortingType);

        context.getContentResolver().update(Channel.D.URI, values, "_id=?", QueryUtils.intArgs(channelId));
    }

    /**
     * Reports whether a story row with storyId exists. storyId must be non-null, since intValue()
     * is called on it.
     */
    public boolean storyExists(Integer storyId)
    {
        ContentResolver cr = context.getContentResolver();
        boolean exists = false;

        Cursor cursor = cr.query(Story.D.URI, new String[] { "_id" },
                "_id=?", QueryUtils.intArgs(storyId.intValue()), null);
        if (cursor.getCount() != 0) {
            exists = true;
        }
        cursor.close();

        if (!exists) {
            cursor = cr.query(Story.D.URI, new String[] { String.valueOf(storyId) }, "_id=?", QueryUtils.intArgs(storyId.intValue()), null);
            if (cursor.getCount() != 0) {
                exists = true;
            }
            cursor.close();
        }


        return exists;
    }

    /**
     * Queries only _id for the given id and reports whether any row came back. userExists,
     * groupExists, fileExists and tabExists below follow the same pattern on their own tables.
     */
    public boolean channelExists(int channelId) {
        ContentResolver cr = context.getContentResolver();
        boolean exists = false;

        Cursor cursor = cr.query(Channel.D.URI, new String[] { "_id" },
                "_id=?", QueryUtils.intArgs(channelId), null);
        if (cursor.getCount() != 0) {
            exists = true;
        }
        cursor.close();

        return exists;
    }

    public boolean userExists(int userId) {
        ContentResolver cr = context.getContentResolver();
        boolean exists = false;

        Cursor cursor = cr.query(User.D.URI, new String[] { "_id" },
                "_id=?", QueryUtils.intArgs(userId), null);
        if (cursor.getCount() != 0) {
            exists = true;
        }
        cursor.close();

        return exists;
    }

    public boolean groupExists(int groupId) {
        ContentResolver cr = context.getContentResolver();
        boolean exists = false;

        Cursor cursor = cr.query(Groups.D.URI, new String[] { "_id" },
                "_id=?", QueryUtils.intArgs(groupId), null);
        if (cursor.getCount() != 0) {
            exists = true;
        }
        cursor.close();

        return exists;
    }

    public boolean fileExists(int fileId) {
        ContentResolver cr = context.getContentResolver();
        boolean exists = false;

        Cursor cursor = cr.query(HubFile.D.URI, new String[] { "_id" },
                "_id=?", QueryUtils.intArgs(fileId), null);
        if (cursor.getCount() != 0) {
            exists = true;
        }
        cursor.close();

        return exists;
    }


    public boolean tabExists(int tabId)
    {
        ContentResolver cr = context.getContentResolver();
        boolean exists = false;

        Cursor cursor = cr.query(HubTab.D.URI, new String[]{"_id" }, "_id" +"=?", QueryUtils.intArgs(tabId), null);
        if (cursor.getCount() != 0) {
            exists = true;
        }
        cursor.close();

        return exists;
    }

    public void updateComment(Comment data) {
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues(7);

        data.toContentValues(values);

        cr.update(Comment.D.URI, values, null, null);
    }

    /**
     * Stores the interaction only while LoginPreferences reports a logged-in user, returning 1
     * then and 0 otherwise. The Uri returned by insert is not checked, so 1 means an insert was
     * attempted.
     */
    public int insertInteraction(Interaction interaction)
    {
        int result = 0;
        if(LoginPreferences.isLogged()) {
            ContentValues cv = new ContentValues();

            Interaction.fillContentValues(interaction, cv);

            context.getContentResolver().insert(Interaction.D.URI, cv);

            result = 1;
        }

        return result;
    }

    /**
     * Applies is_deleted to the comment and its direct replies, using the same id or parent_id
     * clause as deleteComments.
     */
    public void setCommentDeleted(int commentId, int value) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("is_deleted", value);
        cr.update(Comment.D.URI, values, "_id=? OR parent_id=?",
                new String[] { String.valueOf(commentId), String.valueOf(commentId) });
    }

    /**
     * Reads rating_count of the story; 0 when the story is missing.
     */
    public int getStoryRatingCount(int storyId) {
        int rating = 0;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Story.D.URI, new String[] { "rating_count" },
                "_id=?", new String[] { String.valueOf(storyId) }, null);

        if (cursor.moveToFirst()) {
            rating = cursor.getInt(0);
        }

        cursor.close();
        return rating;
    }

    /**
     * Adds a follow edge with followerId in c_follower_id and followedId in c_followed_id.
     * unfollowUser deletes the row matching both columns.
     */
    public void followUser(int followerId, int followedId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(2);
        values.put("c_follower_id", followerId);
        values.put("c_followed_id", followedId);
        cr.insert(RTables.URI_RT_FOLLOW, values);
    }

    public void unfollowUser(int followerId, int followedId) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(RTables.URI_RT_FOLLOW, "c_follower_id=? AND " +
                "c_followed_id=?", new String[] { String.valueOf(followerId), String.valueOf(followedId) });
    }

    /**
     * Adds a subscription row pairing c_story_id and c_user_id. removeStorySubscriber deletes the
     * row matching both.
     */
    public void addStorySubscriber(int storyId, int userId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues(2);
        values.put("c_story_id", storyId);
        values.put("c_user_id", userId);
        cr.insert(RTables.URI_STORY_SUBSCRIBERS, values);
    }

    public void removeStorySubscriber(int storyId, int userId) {
        ContentResolver cr = context.getContentResolver();

        cr.delete(RTables.URI_STORY_SUBSCRIBERS, "c_story_id=? AND " +
                "c_user_id=?", new String[] { String.valueOf(storyId), String.valueOf(userId) });
    }

    /**
     * Counts files attached to stories whose author is authorId by fetching the matching file ids
     * and reading getCount, rather than selecting a COUNT(*) column.
     */
    public int countFilesByAuthor(int authorId)
    {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = null;

        String sql = "SELECT F._id FROM files AS F INNER JOIN stories AS S ON S._id=F.story_id INNER JOIN users AS U ON S.author_id=U._id WHERE U._id = ?";
        String[] selectionArgs = new String[] { String.valueOf(authorId) };

        int fileCount = 0;

        cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, sql, selectionArgs,
                null);

        fileCount = cursor.getCount();
        cursor.close();

        return fileCount;
    }

    /**
     * Substring match on title. The term is wrapped in % for LIKE, so a term containing % or _
     * also acts as a wildcard. Negative ids and syncing stories are left out, and each row becomes
     * a SearchResultItem through fromStoryCursor.
     */
    public ArrayList<SearchResultItem> searchStories(String searchTerm) {
        ArrayList<SearchResultItem> stories = new ArrayList<SearchResultItem>();

        ContentResolver cr = context.getContentResolver();

        String selection = "title like ? AND _id>=0 AND is_syncing=0";

        String[] selectionArgs = new String[] { "%" + searchTerm + "%" };

        Cursor cursor = cr.query(
                Story.D.URI_VIEW_STORY_WITH_DESCRIPTION_AND_FEATURED_IMG,
                null,
                selection,
                selectionArgs,
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    stories.add(SearchResultItem.fromStoryCursor(cursor));
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return stories;
    }

    /**
     * Matches the term anywhere in first name, last name or email. The same wrapped term is bound
     * three times, once per LIKE, and the three tests are joined with OR.
     */
    public ArrayList<SearchResultItem> searchUsers(String searchTerm) {
        ArrayList<SearchResultItem> users = new ArrayList<SearchResultItem>();

        ContentResolver cr = context.getContentResolver();

        String selection = "first_name LIKE ? OR last_name" +
                " LIKE ? OR email like ?";

        String[] selectionArgs = new String[] { "%" + searchTerm + "%", "%" + searchTerm + "%",
                "%" + searchTerm + "%" };

        Cursor cursor = cr.query(User.D.URI, null, selection,
                selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    users.add(SearchResultItem.fromUserCursor(cursor));
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return users;
    }

    /**
     * Matches the term against the file description only, not the filename.
     */
    public ArrayList<SearchResultItem> searchFiles(String searchTerm) {
        ArrayList<SearchResultItem> files = new ArrayList<SearchResultItem>();

        ContentResolver cr = context.getContentResolver();

        String selection = "description like ?";

        String[] selectionArgs = new String[] { "%" + searchTerm + "%" };

        Cursor cursor = cr.query(HubFile.D.URI, null, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    files.add(SearchResultItem.fromFileCursor(cursor));
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return files;
    }

    /**
     * Returns the row as HubTab or Link, depending on which of the two URIs table equals. The sort
     * order carries LIMIT 1, so at most one row comes back: the first by name. An id of -1, or an
     * id with no row, falls back to the first row by name in the whole table. Any other URI is
     * reported to Crashlytics and yields null.
     */
    public TabOrLink getTabOrLink(int id, Uri table) {
        TabOrLink tab = null;
        Cursor cursor;

        String sortOrder = "name ASC LIMIT 1";

        if (id == -1) {
            cursor = context.getContentResolver().query(table, null, null, null, sortOrder);
        }
        else {
            cursor = context.getContentResolver().query(table, null, "_id=?", new String[] { String.valueOf(id) }, sortOrder);
        }

        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                // nothing found for the id - fall back to the first row
                cursor = context.getContentResolver().query(table, null, null, null, sortOrder);
            }

            if (cursor.moveToFirst()) {
                if (HubTab.D.URI.equals(table)) {
                    tab = new HubTab(cursor);
                } else if (Link.D.URI.equals(table)) {
                    tab = new Link(cursor);
                }
                else {
                    Exception exception = new IllegalArgumentException("unsupported uri " + table);

                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                }
            }
            cursor.close();
        }

        return tab;
    }

    /**
     * Tabs linked to channelId through rt_tabs_channels, with default order name ascending.
     * buildDefaultOrder passes no table alias, so virtual_* sort keys are not turned into count
     * subqueries here.
     */
    public List<HubTab> getTabsForChannel(int channelId, QueryOptions options) {
        List<HubTab> tabs = new ArrayList<HubTab>();

        ContentResolver cr = context.getContentResolver();
        String selection = "SELECT T.*  FROM tabs AS T, rt_tabs_channels as TC " +
                " WHERE  T._id = TC.c_tab_id AND TC.c_channel_id = ?";

        String[] args = new String[] { String.valueOf(channelId) };

        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, selection, args,
                buildDefaultOrder(options, "name", true));

        while (cursor.moveToNext()) {
            HubTab tab = new HubTab(cursor);
            tabs.add(tab);
        }

        cursor.close();

        return tabs;
    }

    /**
     * Returns an open cursor of posts, newest date_published first, which the caller must close.
     * By default it selects by the bundle's feed_id; a missing feed_id reads as 0. When the bundle
     * has a select string, it replaces the default selection. Its selectArgs must then be non-null
     * with the feed placeholder first, because element 0 is overwritten in place with the feed id.
     * For "feed_id=? AND status=?" with args [anything, "unread"], the query runs with [feedId,
     * "unread"].
     */
    public Cursor getPostsCursor(Bundle args) {
        int feedId = args.getInt("feed_id");
        String selection = "feed_id=?";
        String[] selectionArgs = new String[] { String.valueOf(feedId) };

        String argSelection;

        String[] argSelectionArgs;

        argSelection = args.getString("select");

        argSelectionArgs  = args.getStringArray("selectArgs");

        final String postSortOrder = "date_published DESC";

        if (argSelection != null) {
            selection = argSelection;

            argSelectionArgs[0] = String.valueOf(feedId);

            selectionArgs = argSelectionArgs;
        }

        return context.getContentResolver().query(Post.D.URI, null,
                selection, selectionArgs, postSortOrder);
    }

    /**
     * Lists files not yet downloaded (is_downloaded 0) and smaller than maxFileSize, smallest
     * first, from unprotected stories with non-negative file ids. When the configuration forces
     * subscribed-only downloads, the story must also be subscribed, or belong to a channel the
     * user subscribes to. A null cursor gives an empty list.
     */
    public List<HubFile> getDownloadableFiles(long maxFileSize) {
        Cursor cursor;
        String query;

        if(ConfigurationBundlePreferenceContainer.getInstance().isForceDownloadSubscribedOnly()) {
             query = "SELECT F.* FROM " +
                    "channels AS C " +
                    "INNER JOIN stories AS S ON C._id=S.channel_id " +
                    "INNER JOIN files AS F ON F.story_id=S._id AND F.is_downloaded=? AND F.size<? " +
                    "AND (C.user_is_subscribed=? OR S.is_subscribed=?) " +
                    "AND S.is_protected=? AND F._id>=0 " +
                    "ORDER BY F.size ASC";

            // Binds, in placeholder order, is_downloaded 0, the size bound, user_is_subscribed 1,
            // is_subscribed 1 and is_protected 0. Editing the query means reordering these.
            String[] args = {"0", String.valueOf(maxFileSize), "1", "1", "0"};
            cursor = context.getContentResolver().query(HubVContentProvider.noChangeNotificationUri, null, query, args, null);
        }
        else{
            query = "SELECT F.* FROM " +
                    "stories AS S " +
                    "INNER JOIN files AS F ON S._id = F.story_id AND S.is_protected=? AND F.size<? AND F.is_downloaded=? AND F._id>=0 ORDER BY F.size ASC";

            // Binds, in placeholder order, is_protected 0, the size bound and is_downloaded 0.
            String[] args = {"0", String.valueOf(maxFileSize), "0"};
            cursor = context.getContentResolver().query(HubVContentProvider.noChangeNotificationUri, null, query, args, null);
        }

        List<HubFile> hubFiles;

        if(cursor != null) {
            hubFiles = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                HubFile hubFile = HubFile.fromCursor(cursor);
                hubFiles.add(hubFile);
            }

            cursor.close();
        }else
            hubFiles = new ArrayList<>(0);

        return hubFiles;
    }

    /**
     * Reads from the channels-with-tab-ids view. If that view returns several rows for the id, the
     * loop keeps the last one; null when none.
     */
    public Channel getChannel(int id) {
        Channel channel = null;

        ContentResolver cr = context.getContentResolver();
        String selection = "_id=?";
        String[] selectionArgs = new String[] { String.valueOf(id) };
        Cursor cursor = cr.query(Channel.D.URI_VIEW_CHANNELS_WITH_TAB_IDS, null, selection,
                selectionArgs, null);

        while (cursor.moveToNext()) {
            channel = new Channel(cursor);
        }

        cursor.close();

        return channel;
    }

    /**
     * Joins the story to its channel and returns the first matching channel, or null when the
     * story or channel is missing.
     */
    public Channel getChannelForStory(int storyId) {
        ContentResolver cr = context.getContentResolver();
        Channel channel = null;
        String selectionArgs[] = new String[] { String.valueOf(storyId) };
        String selection = "SELECT C.* FROM channels AS C INNER JOIN stories AS S ON C._id = S.channel_id AND S._id=?";
        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                channel = new Channel(cursor);
            }

            cursor.close();
        }

        return channel;
    }


    /**
     * Runs getStories once per channel and keys the result by channel id. A null map, or a channel
     * absent from it, uses SortUtils.getSortOrderClause(0). A repeated channel id overwrites its
     * earlier entry.
     */
    public SparseArray<List<Story>> getStoriesByChannel(List<Channel> channels, HashMap<Integer, String> sortOrderPerChannel, boolean subscribedOnly)
    {
        SparseArray<List<Story>> storiesByChannel = new SparseArray<List<Story>>();
        String sortOrder;

        for(Channel channel : channels)
        {
            sortOrder = sortOrderPerChannel!=null ? sortOrderPerChannel.get(channel.getId()) : null;
            storiesByChannel.put(channel.getId(), getStories(channel, sortOrder!=null ? sortOrder : SortUtils.getSortOrderClause(0), subscribedOnly));
        }

        return storiesByChannel;
    }

    /**
     * Visible, writable channels ordered by name, through the singleton's queryList.
     */
    public List<Channel> getWritableChannels()
    {
        return getInstance().queryList(Channel.D.URI, null, "is_hidden=0 " +
                " AND " + "is_writable=1", null, "name", Channel.class);
    }

    /**
     * Builds the filter from two optional parts: includeHidden false adds is_hidden=0, and a tabId
     * other than -1 adds c_tab_id=?. With tabId 3 and hidden excluded, the selection is
     * "is_hidden=0  AND c_tab_id=?" bound to ["3"]. With both parts off, it is an empty string.
     */
    public List<Channel> getChannels(int tabId, boolean includeHidden, QueryOptions options)
    {
        String sel = "";

        if(!includeHidden)
            sel += "is_hidden=0 ";

        if(tabId != -1)
        {
            if(sel.length() > 0)
                sel += " AND ";
            sel += "c_tab_id=?";
        }

        String selectionArgs[] = tabId != -1 ? new String[] { String.valueOf(tabId) } : null;


        return getInstance().queryList(Channel.D.URI_VIEW_CHANNELS_WITH_TAB_IDS, null, sel, selectionArgs, buildOrderClause(options, "channels_with_tab_ids", "name", true),  Channel.class);
    }

    /**
     * The subscribed-only URI takes the args "1", "1" and the user id, with no selection. Ordering
     * uses alias C, so virtual_* sort keys become count subqueries on C._id.
     */
    public List<Channel> getSubscribedChannels(int userId, QueryOptions options)
    {
        return getInstance().queryList(Channel.D.URI_SUBSCRIBE_ONLY_CHANNELS, null, null,
                new String[] { "1", "1", String.valueOf(userId) }, buildOrderClause(options, "C", "name", true), Channel.class);
    }

    /**
     * Visible, readable channels linked to tabId, default order name ascending.
     */
    public List<Channel> getChannelsForTab(int tabId, QueryOptions options)
    {
        String selection = "is_hidden=0 AND is_readable=1 AND c_tab_id=?";
        String selectionArgs[] = new String[] { String.valueOf(tabId )};

        return getInstance().queryList(Channel.D.URI_VIEW_CHANNELS_WITH_TAB_IDS, null, selection, selectionArgs, buildOrderClause(options, "channels_with_tab_ids", "name", true),  Channel.class);
    }

    /**
     * Every channel, hidden and unreadable ones included, default order name ascending.
     */
    public List<Channel> getAllChannels(QueryOptions options)
    {
        List<Channel> channels = new ArrayList<Channel>();

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(Channel.D.URI, null, null, null, buildOrderClause(options, "channels", "name", true));

        while (cursor.moveToNext()) {
            Channel tab = new Channel(cursor);
            channels.add(tab);
        }

        cursor.close();

        return channels;
    }


    /**
     * Builds a story projection: the extra columns first, then the arrays from VContentProvider.eG
     * and VContentProvider.Z, joined by DeviceUtils.concatArrays. Prefixing the first entry with
     * DISTINCT turns the whole select into SELECT DISTINCT, so identical rows appear once. This
     * needs the combined array to have at least one element.
     */
    private static String[] buildProjection(String[] columns) {
        String[] baseColumns = new String[0];
        if (columns != null) {
            baseColumns = columns;
        }
        String[] storyColumns = VContentProvider.eG("stories");
        String[] imageColumns = VContentProvider.Z("featured_images", "featured_images_");

        String[] projection = DeviceUtils.concatArrays(baseColumns, storyColumns, imageColumns);
        projection[0] = "DISTINCT " + projection[0];
        return projection;
    }

    /**
     * Builds the projection once per process and reuses it. Its extra column counts comments with
     * a subquery correlated on story_with_alias_and_featured_img._id, exposing each row's count as
     * virtual_comments_amount.
     */
    public static Loader<Cursor> createStoryLoader(Context context, String storySelection, String[] storySelectionArgs, String sortOrder) {
        if (storyLoaderProjection == null) {
            storyLoaderProjection = buildProjection(new String[] {
                    "          ( SELECT COUNT(*) FROM comments WHERE story_id=story_with_alias_and_featured_img._id)" +
                            " AS virtual_comments_amount"
            });
        }

        return new CursorLoader(context,
                Story.D.URI_VIEW_STORY_WITH_ALIAS_AND_FEATURED_IMG,
                storyLoaderProjection,
                storySelection,
                storySelectionArgs,
                sortOrder);
    }

    /**
     * Stories whose is_favourite is not 0, through the shared story loader.
     */
    public static Loader<Cursor> createFavouriteStoryLoader(Context context, String sortOrder) {
        String storySelection = "is_favourite!=?";
        String[] storySelectionArgs = new String[] { String.valueOf(0) };
        return createStoryLoader(context, storySelection, storySelectionArgs, sortOrder);
    }

    /**
     * Loader form of getSubscribedChannels, with the same three args and sorted by name ascending.
     */
    public static Loader<Cursor> createSubscribedChannelsLoader(Context context, int userId) {

        String[] args = new String[] { "1", "1", String.valueOf(userId) };

        return new CursorLoader(context, Channel.D.URI_SUBSCRIBE_ONLY_CHANNELS, null, null, args, "name ASC");
    }


    /**
     * Binds the user id and then "0" to the popular-files URI, with no selection or sort order.
     */
    public static CursorLoader createPopularFilesLoader(Context context, int userId)
    {
        String[] args = new String[] { String.valueOf(userId), "0"};

        return new CursorLoader(context, HubFile.D.URI_POPULAR_FILES, null, null, args, null);
    }

    /**
     * Loader form of getChannelsForTab, using the same filter and sorting by name ascending.
     */
    public static Loader<Cursor> createTabChannelsLoader(Context context, int tabId) {

        String[] args = new String[] { String.valueOf(tabId) };

        String sel = "is_hidden=0 AND is_readable=1 AND c_tab_id=?";

        return new CursorLoader(context, Channel.D.URI_VIEW_CHANNELS_WITH_TAB_IDS, null, sel, args, "name ASC");
    }

    /**
     * Stories of channel c, matched by its own or an alias channel, with non-negative ids and
     * optionally only subscribed ones. sortOrder goes straight to the provider. Uses the DISTINCT
     * projection cached in storyProjection on the first call.
     */
    public List<Story> getStories(Channel c, String sortOrder, boolean onlySubscribed) {
        ContentResolver cr = context.getContentResolver();

        String selection = "(channel_id=? OR aliases_channel_id=?)";

        selection +=" AND _id>=0 ";

        String[] selectionArgs = new String[] { String.valueOf(c.getId()), String.valueOf(c.getId())};

        if(onlySubscribed)
        {
            selection += "AND is_subscribed=1" ;
        }

        if(storyProjection == null) {
            storyProjection = buildProjection(null);
        }


        Cursor cursor = cr.query(
                Story.D.URI_VIEW_STORY_WITH_ALIAS_AND_FEATURED_IMG,
                storyProjection,
                selection,
                selectionArgs,
                sortOrder
        );

        List<Story> stories = new ArrayList<Story>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Story story = new Story(cursor);
                stories.add(story);
            }

            cursor.close();
        }

        return stories;
    }

    /**
     * Stories from readable, visible channels that the current user did not write. With the
     * subscribed-only preference, only stories the user subscribes to or from channels the user
     * subscribes to.
     */
    public List<Story> getStoriesForUser(QueryOptions options, boolean onlyUnread) {
        String selection = "";

        if(GeneralPreferences.isShowSubscribedOnly())
            selection += "channels_is_readable = 1 " +
                    " AND NOT channels_is_hidden = 1 " +
                    " AND NOT author_id = ? AND _id>=0 AND " +
                    " (is_subscribed = 1 " +
                    "OR channels_user_is_subscribed = 1) ";
        else
            selection += "channels_is_readable = 1 " +
                    " AND NOT channels_is_hidden = 1 " +
                    " AND NOT author_id = ? AND _id>=0 ";

        String[] selectionArgs;
        // With onlyUnread, the extra clause NOT has_read = ? bound to "1" keeps unread stories.
        if(onlyUnread){
            selection += "AND NOT has_read = ? ";
            selectionArgs = new String[] { "" + UserPreferences.getUserId(), "1"};
        }else
            selectionArgs = new String[] { "" + UserPreferences.getUserId()};

        List<Story> stories = new ArrayList<Story>();

        queryStories(selection, selectionArgs, options, stories);

        // Tops up with read stories. The second query reuses the selection but binds 0, so it
        // returns rows whose has_read is not 0. A limit of -1 counts as 10, though the first query
        // ran uncapped. With 7 unread stories and limit -1, options.limit becomes 3 and three read
        // stories are appended. The caller's options keep the new limit, and options must be
        // non-null here.
        if(onlyUnread)
        {
            int limit = options.limit == -1 ? 10 : options.limit;
            if(stories.size() < limit) {

                options.limit = limit - stories.size();

                selectionArgs = new String[]{"" + UserPreferences.getUserId(), "0"};
                queryStories(selection, selectionArgs, options, stories);
            }
        }

        return stories;
    }

    /**
     * Appends to the given list. An IllegalStateException partway through is logged and the rows
     * already added are kept.
     */
    private void queryStories(String selection, String[] selectionArgs, QueryOptions options, List<Story> stories) {
        Cursor cursor = context.getContentResolver().query(Story.D.URI_VIEW_STORIES_WITH_DESCRIPTION_AND_CHANNEL, null, selection, selectionArgs, buildOrder(options));

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Story story = new Story(cursor);
                    stories.add(story);
                }
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Loader form of getStoriesForUser without the unread split: the same selection text and
     * current-user argument, over the view that also carries featured images.
     */
    public CursorLoader createStoriesForUserLoader(Context context, QueryOptions options) {
        String selection = GeneralPreferences.isShowSubscribedOnly()
                ? "channels_is_readable = 1  AND NOT channels_is_hidden = 1  AND NOT author_id = ? AND _id>=0 AND  (is_subscribed = 1 OR channels_user_is_subscribed = 1) "
                : "channels_is_readable = 1  AND NOT channels_is_hidden = 1  AND NOT author_id = ? AND _id>=0 ";
        String[] selectionArgs = new String[] { "" + UserPreferences.getUserId() };

        return new CursorLoader(context, Story.D.URI_VIEW_STORY_WITH_DESCRIPTION_AND_CHANNEL_AND_FEATURED_IMG, null, selection,
                selectionArgs, buildOrder(options));
    }

    /**
     * Comments of one story, or of every story when storyId is -1.
     */
    public ArrayList<Comment> getComments(int storyId, QueryOptions options) {
        ContentResolver cr = context.getContentResolver();

        ArrayList<Comment> comments = new ArrayList<Comment>();
        String selection = null;
        String[] selectionArgs = null;

        if(storyId != -1){
            selection = "story_id=?";

            selectionArgs = new String[]{ String.valueOf(storyId)};
        }

        Cursor cursor = cr.query(Comment.D.URI, null, selection, selectionArgs, buildOrder(options));

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Comment comment = new Comment(cursor);
                comments.add(comment);
            }

            cursor.close();
        }

        return comments;
    }

    /**
     * A channelId of -1 means every channel. Ordering goes through alias
     * stories_with_description_and_channel, so virtual_* sort keys become count subqueries against
     * that view's _id.
     */
    public List<Story> getStoriesForChannel(int channelId, QueryOptions options) {
        ContentResolver cr = context.getContentResolver();

        StringBuilder selection = new StringBuilder();

        selection.append("channels_is_readable = 1 ");
        selection.append(" AND _id>=0");
        if (GeneralPreferences.isShowSubscribedOnly()) {
            selection.append(" AND  (is_subscribed = 1 " +
                    "OR channels_user_is_subscribed = 1) ");
        }

        String[] selectionArgs = null;
        if (channelId != -1) {
            selection.append(" AND channel_id=?");

            selectionArgs = new String[] { String.valueOf(channelId) };
        }

        Cursor cursor = cr.query(Story.D.URI_VIEW_STORIES_WITH_DESCRIPTION_AND_CHANNEL, null, selection.toString(), selectionArgs, buildTableOrder(options, "stories_with_description_and_channel"));

        List<Story> stories = new ArrayList<Story>();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Story story = new Story(cursor);
                    stories.add(story);
                }
            } catch (IllegalStateException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return stories;
    }

    /**
     * Ids of stories that userId subscribes to, each wrapped in IdentifiedItem. Ordering uses
     * alias S.
     */
    public List<Identifiable> getStorySubscriptionIds(int userId, QueryOptions options)
    {
        List<Identifiable> storyIds = new ArrayList<>();

        ContentResolver cr = context.getContentResolver();
        String selection = "SELECT S._id  FROM stories AS S , rt_stories_subscribers" +
                " WHERE S._id = c_story_id AND c_user_id=?";

        String[] args = userId != -1 ? new String[] { String.valueOf(userId)} : null;


        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, selection, args,
                buildTableOrder(options, "S"));

        if (cursor != null) {
            while(cursor.moveToNext()) {
                int storyId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                storyIds.add(new IdentifiedItem(storyId));
            }

            cursor.close();
        }

        return storyIds;
    }

    /**
     * Deletes the oldest non-starred posts of every feed holding more posts than the limit.
     */
    public void deleteOldFeeds() {
        String[] selectionArgs;
        String argSelection = null;
        String[] argSelectionArgs = null;

        // Yields one row per feed over the post limit, with the feed id in column 0. argSelection
        // and argSelectionArgs stay null throughout.
        Cursor cursor = context.getContentResolver().query(Feed.D.URI_GET_FEEDS_COUNT_MORE_THAN_N, null, argSelection, argSelectionArgs, null);
        String feedId;
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                feedId = cursor.getString(0);
                // Binds the feed id three times and then the status to keep, matching the
                // placeholder order of TRIM_POSTS_QUERY. The trim is triggered through query(),
                // and the returned cursor is closed right away.
                selectionArgs = new String[] { feedId, feedId, feedId, "starred" };
                context.getContentResolver().query(Feed.D.URI_DELETE_OLD_FEEDS, null, argSelection, selectionArgs, null).close();
            }
        }

        cursor.close();
    }

    /**
     * Sets is_downloaded to 0 on every file belonging to a story with is_protected=1, using a
     * subquery in the where clause.
     */
    public void resetProtectedFileDownloads() {
        ContentValues values = new ContentValues(1);
        values.put("is_downloaded", 0);

        context.getContentResolver().update(HubFile.D.URI, values,
                "story_id IN (" + "SELECT _id FROM stories" +
                        " WHERE is_protected=1)", null);
    }

    /**
     * Only queries this URI with the argument "1" and closes the result; any effect comes from the
     * provider's handling of that URI.
     */
    public void deleteProtectedComments() {
        Cursor cursor = context.getContentResolver().query(Story.D.URI_DELETE_PROTECTED_COMMENTS,
                null, null, new String[] { "1" }, null);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Same pattern as deleteProtectedComments: a query with "1" whose cursor is only closed.
     */
    public void updateProtectedStoryDescriptions() {
        Cursor cursor = context.getContentResolver().query(Story.D.URI_UPDATE_PROTECTED_STORY_DESCRIPTIONS,
                null, null, new String[] { "1" }, null);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Filenames of files with positive ids attached to stories with is_protected=1; the set drops
     * repeated names.
     */
    public Set<String> getProtectedFilenames() {
        HashSet<String> files = new HashSet<String>();

        Cursor cursor = context.getContentResolver().query(HubVContentProvider.noChangeNotificationUri, null,
                "SELECT F.* FROM stories AS S " +
                        "INNER JOIN files AS F " +
                        "ON S.is_protected=? AND S._id=F.story_id AND F._id" +
                        ">?", new String[] { "1", "0" }, null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    files.add(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
                }
            }
            cursor.close();
        }

        return files;
    }

    /**
     * Puts is_downloaded back to 0 on rows where it is 2 or 3, leaving rows with other values
     * unchanged.
     */
    public void resetDownloadedFlags() {
        ContentValues values = new ContentValues(1);
        values.put("is_downloaded", 0);

        String where = "is_downloaded IN (?,?)";
        String[] whereArgs = new String[] { String.valueOf(2),
                String.valueOf(3) };

        context.getContentResolver().update(HubFile.D.URI, values, where, whereArgs);
    }

    /**
     * For each file with a converted_id, queues an update on the row whose _id equals that
     * converted_id, setting its source_id to the original row's _id. Each converted copy then
     * points back at its source, which the source_id IS NULL filters here use to hide copies. All
     * updates go in one applyBatch call to the authority string given; a failure is only logged.
     */
    public void migrateOriginalFiles() {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(HubFile.D.URI, new String[] { "_id",
                "converted_id" }, "converted_id IS NOT NULL",
                null, null);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(cursor.getCount());
        ContentProviderOperation operation;

        while (cursor.moveToNext()) {
            // Column 1 is converted_id and column 0 is _id, following the projection order above.
            operation =
                    ContentProviderOperation.newUpdate(HubFile.D.URI)
                            .withSelection("_id=?",
                                    new String[] { cursor.getString(1) })
                            .withValue("source_id", cursor.getInt(0))
                            .build();
            operations.add(operation);
        }

        if (operations.size() > 0) {
            try {
                context.getContentResolver().applyBatch("com.quanovo.thehub.provider", operations);
            } catch (RemoteException e) {
                Log.e(TAG, "performOriginalFileMigration failed. e:"
                        + e.getLocalizedMessage());
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                Log.e(TAG, "performOriginalFileMigration failed. e:"
                        + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }

        cursor.close();
    }

    /**
     * Files with no source_id and non-negative ids, optionally limited to one story and one
     * is_downloaded value; -1 skips either filter. Those two numbers are written into the clause
     * text, while the _id bound comes through whereArgs. For storyId 12 and isDownloaded 1 the
     * clause is "source_id IS NULL AND _id>=? AND story_id= 12 AND is_downloaded=1". Default order
     * is _id ascending.
     */
    public List<HubFile> getFiles(int storyId, int isDownloaded, QueryOptions options) {
        List<HubFile> files = new LinkedList<>();

        String whereClause = "source_id IS NULL" + " AND _id>=?" + (storyId != -1 ? " AND story_id" +
                "= " + storyId : "") + (isDownloaded != -1 ? " AND is_downloaded" +
                "=" + isDownloaded : "");

        String[] whereArgs = new String[] { "0" };

        Cursor cursor = App.getContext().getContentResolver().query(HubFile.D.URI, null, whereClause, whereArgs,
                buildDefaultOrder(options, "_id", true));

        if (cursor != null) {
            while (cursor.moveToNext()) {
                HubFile file = new HubFile(cursor);
                files.add(file);
            }

            cursor.close();
        }

        return files;
    }

    /**
     * Runs FILES_QUERY as raw SQL with no args. buildOrder has no alias, so virtual_* keys pass
     * through as plain column names.
     */
    public List<HubFile> getAllFiles(QueryOptions options) {
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null,
                FILES_QUERY, null, buildOrder(options));

        List<HubFile> files = new ArrayList<HubFile>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                HubFile hubFile = new HubFile(cursor);
                files.add(hubFile);
            }
            cursor.close();
        }

        return files;
    }

    /**
     * All feeds. Alias feeds lets the virtual_posts_amount key sort by each feed's post count.
     */
    public List<Feed> getFeeds(QueryOptions options) {
        List<Feed> feeds = new ArrayList<Feed>();

        Cursor cursor = context.getContentResolver().query(Feed.D.URI, null, null, null, buildTableOrder(options, "feeds"));

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Feed feed = new Feed(cursor);
                feeds.add(feed);
            }
            cursor.close();
        }

        return feeds;
    }

    /**
     * The feed with this _id, or null.
     */
    public Feed getFeed(int feedId) {
        Feed feed = null;

        Cursor cursor = context.getContentResolver().query(Feed.D.URI, null,
                "_id = ?", new String[] { String.valueOf(feedId) }, null);

        if(cursor!= null) {
            if (cursor.moveToNext())
                feed = new Feed(cursor);

            cursor.close();
        }



        return feed;
    }

    /**
     * A postId of -1 drops the filter, returning whichever post the provider yields first.
     */
    public Post getPost(int postId) {
        Post item = null;
        String selection = null;

        String[] args = null;
        if(postId != -1){
            selection = "_id=?";
            args = new String[] { String.valueOf(postId) };
        }

        Cursor cursor = context.getContentResolver().query(Post.D.URI, null, selection, args, null);

        if(cursor!= null) {
            if (cursor.moveToNext())
                item = new Post(cursor);

            cursor.close();
        }

        return item;
    }

    /**
     * Posts of one feed, or of every feed when feedId is -1, in the order from options.
     */
    public List<Post> getPosts(int feedId, QueryOptions options) {
        List<Post> items = new ArrayList<Post>();
        String selection = null;
        String[] args = null;
        if(feedId != -1){
            selection = "feed_id=?";
            args = new String[] { String.valueOf(feedId) };
        }

        Cursor cursor = context.getContentResolver().query(Post.D.URI, null, selection, args, buildOrder(options));

        if(cursor!= null) {
            while (cursor.moveToNext()) {
                items.add(new Post(cursor));
            }
            cursor.close();
        }

        return items;
    }

    /**
     * Events with non-negative ids, optionally only for one story. The cursor is used without a
     * null test.
     */
    public List<HubEvent> getEvents(int storyId, QueryOptions options) {
        List<HubEvent> items = new LinkedList<>();

        String selection = "_id>=0 ";
        String[] args = null;

        if(storyId != -1){
            selection += "AND story_id=?";
            args = new String[] {String.valueOf(storyId)};
        }

        Cursor cursor = App.getContext().getContentResolver().query(HubEvent.D.URI, null, selection, args, buildOrder(options));

        while (cursor.moveToNext()) {
            HubEvent event = new HubEvent(cursor);
            items.add(event);
        }
        cursor.close();

        return items;
    }

    /**
     * Fetches only _id and name, so tabs come from HubTab.fromCursorSummary rather than the full
     * constructor; sorted by name.
     */
    public List<HubTab> getPersonalTabs() {
        List<HubTab> tabs = new ArrayList<HubTab>();

        String selection = "is_personal=? ";
        String[] selectionArgs = new String[] { String.valueOf(1) };
        String[] projection = new String[] { "_id", "name" };

        Cursor cursor = context.getContentResolver().query(HubTab.D.URI, projection, selection,
                selectionArgs, "name");

        while (cursor.moveToNext()) {
            HubTab tab = HubTab.fromCursorSummary(cursor);
            tabs.add(tab);
        }

        cursor.close();

        return tabs;
    }

    /**
     * No default and no alias: order comes only from options, and null options give an empty
     * string.
     */
    private String buildOrder(QueryOptions options) {
        return buildDefaultOrder(options, null, false);
    }

    /**
     * Order from options only, with an alias so virtual_* keys become count subqueries.
     */
    private String buildTableOrder(QueryOptions options, String tableAlias) {
        return buildOrderClause(options, tableAlias, null, false);
    }

    /**
     * Supplies a default column and direction but no alias, so virtual_* keys stay as written.
     */
    private String buildDefaultOrder(QueryOptions options, String defaultOrderBy, boolean defaultAscending) {
        return buildOrderClause(options, null, defaultOrderBy, defaultAscending);
    }

    /**
     * Turns QueryOptions into the sortOrder string passed to query(), with LIMIT and OFFSET
     * appended to it. With a default and null options it returns just the default, such as " name
     * ASC ", with no limit. With a default and a null options.orderBy, it writes the default
     * column and direction into options, changing the caller's object. Null options without a
     * default give an empty string.
     */
    public String buildOrderClause(QueryOptions options, String tableAlias, String defaultOrderBy, boolean defaultAscending)
    {
        String countColumn = null;

        if (defaultOrderBy != null) {
            if (options == null) {
                return " " + defaultOrderBy + (defaultAscending ? " ASC " : " DESC ");
            }
            if (options.orderBy == null) {
                options.orderBy = defaultOrderBy;
                options.ascending = defaultAscending;
            }
        }

        if (options == null) {
            return "";
        }

        String orderBy = options.orderBy;

        // virtual_*_amount sort keys are replaced by a count subquery on the related table
        if (tableAlias != null) {
            String countTable;

            if ("virtual_channels_amount".equals(options.orderBy)) {
                countTable = "rt_tabs_channels";
                countColumn = "c_tab_id";
            } else if ("virtual_tabs_amount".equals(options.orderBy)) {
                countTable = "rt_tabs_channels";
                countColumn = "c_channel_id";
            } else if ("virtual_stories_amount".equals(options.orderBy)) {
                countTable = "stories";
                countColumn = "channel_id";
            } else if ("virtual_comments_amount".equals(options.orderBy)) {
                countTable = "comments";
                countColumn = "story_id";
            } else if ("virtual_events_amount".equals(options.orderBy)) {
                countTable = "events";
                countColumn = "story_id";
            } else if ("virtual_files_amount".equals(options.orderBy)) {
                countTable = "files";
                countColumn = "story_id";
            } else if ("virtual_subscribers_amount".equals(options.orderBy)) {
                countTable = "rt_stories_subscribers";
                countColumn = "c_story_id";
            } else if ("virtual_following_amount".equals(options.orderBy)) {
                countTable = "rt_users_follow";
                countColumn = "c_follower_id";
            } else if ("virtual_followers_amount".equals(options.orderBy)) {
                countTable = "rt_users_follow";
                countColumn = "c_followed_id";
            } else if ("virtual_groups_amount".equals(options.orderBy)) {
                countTable = "rt_users_groups";
                countColumn = "c_user_id";
            } else if ("virtual_subscribed_stories_amount".equals(options.orderBy)) {
                countTable = "rt_stories_subscribers";
                countColumn = "c_user_id";
            } else if ("virtual_users_amount".equals(options.orderBy)) {
                countTable = "rt_users_groups";
                countColumn = "c_groups_id";
            } else if ("virtual_posts_amount".equals(options.orderBy)) {
                countTable = "posts";
                countColumn = "feed_id";
            } else {
                countTable = null;
            }

            // With alias S and orderBy virtual_comments_amount, the key becomes " (SELECT COUNT(*)
            // FROM comments WHERE story_id=S._id) ". An unrecognised key is used as written.
            if (countTable != null) {
                orderBy = buildCountSubquery(tableAlias, countTable, countColumn);
            }
        }

        // For orderBy name, ascending, limit 20 and offset -1 the result is " name ASC  LIMIT 20".
        // When orderBy is null, only the limit part is returned.
        return (orderBy != null ? " " + orderBy + (options.ascending ? " ASC " : " DESC ") : "")
                + buildLimitClause(options);
    }

    /**
     * Always emits a LIMIT, so OFFSET can follow it. A limit of -1 becomes " LIMIT -1", which
     * SQLite treats as no upper bound. An offset of -1 omits OFFSET; limit 20 and offset 40 give "
     * LIMIT 20 OFFSET 40".
     */
    private String buildLimitClause(QueryOptions options) {
        return (options.limit == -1 ? " LIMIT -1" : " LIMIT " + options.limit)
                + (options.offset != -1 ? " OFFSET " + options.offset : "");
    }

}
