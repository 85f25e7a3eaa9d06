/*
 * Defines the app's database for its VContentProvider superclass in one overridden method. The
 * method builds d objects from table and column names, e objects from view names and the d objects
 * they draw on, and b objects from raw SQL with the d objects each statement lists. It stores them
 * in the three collections passed in. The d objects go into a-type objects numbered 1 to 6, added
 * to tableGroup in that order: number 1 receives thirty tables, and 2 to 6 carry later additions.
 * The method returns the database file name btchub.db.
 */
package com.quanovo.btchub.common.database.providers;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import org.coocood.vcontentprovider.VContentProvider;
import org.coocood.vcontentprovider.VTableColumn.OnCascade;
import org.coocood.vcontentprovider.a;
import org.coocood.vcontentprovider.b;
import org.coocood.vcontentprovider.d;
import org.coocood.vcontentprovider.e;

import com.quanovo.btchub.common.database.HubDataAccess;

/**
 * Overrides only the schema method a, so every other provider behaviour comes from
 * VContentProvider.
 */
public class HubVContentProvider extends VContentProvider {
    private static final String TAG = HubVContentProvider.class.getSimpleName();

    /**
     * Uses the com.quanovo.thehub.provider authority, which is distinct from the file provider's
     * com.quanovo.thehub.filesprovider.
     */
    public static final Uri noChangeNotificationUri = Uri.parse("content://com.quanovo.thehub.provider/select_query_no_change_notification");

    /**
     * Adds six entries to tableGroup, twenty to views and twelve to selectQueryMap, then returns
     * btchub.db. ArrayList.add appends and HashMap.put replaces any earlier value under the same
     * key, so the collections keep whatever they already held.
     */
    @Override
    protected String a(ArrayList<a> tableGroup, HashMap<String, e> views, HashMap<String, b> selectQueryMap) {

        // Group #1: tables, views and select queries of the initial schema
        d usersTable = new d("users", null)
                .eJ("first_name")
                .eJ("last_name")
                .eJ("email")
                .eJ("score")
                .eJ("badge_title")
                .eJ("badge_colour")
                .c("job_title", null, false)
                .c("profile_photo_url", null, false)
                .c("apple_id", null, false)
                .c("facebook_url", null, false)
                .c("skype_id", null, false)
                .c("twitter_url", null, false)
                .c("linkedin", null, false)
                .c("custom1", null, false)
                .c("custom2", null, false)
                .a("is_downloaded", 0L);

        // user_id and praised_by both name users but with different OnCascade values, BOTH and
        // UPDATE. The praiser's first and last names are stored in their own columns beside
        // praised_by.
        d userPraisesTable = new d("user_praises", null)
                .b("user_id", "users", OnCascade.BOTH)
                .a("praised_by", "users", OnCascade.UPDATE)
                .ab("praised_by_first_name", null)
                .ab("praised_by_last_name", null)
                .eJ("message")
                .eI("time_recorded");

        d groupsTable = new d("groups", null)
                .eJ("title");

        // Every rt_ table passes true where the other tables pass null, and each ends with a
        // two-column string array. users_recommended_with_group reads this table twice, as UG and
        // OUG, to find users sharing any group with a given user.
        d rtUsersGroupsTable = new d("rt_users_groups", true)
                .b("c_user_id", "users", OnCascade.BOTH)
                .b("c_groups_id", "groups", OnCascade.BOTH)
                .a(new String[] { "c_groups_id", "c_user_id" }, true);

        // A row pairs c_follower_id with c_followed_id. users_recommended lists the c_followed_id
        // values for one c_follower_id, so the direction of each pair matters when rows are
        // written.
        d rtUsersFollowTable = new d("rt_users_follow", true)
                .b("c_follower_id", "users", OnCascade.BOTH)
                .b("c_followed_id", "users", OnCascade.BOTH)
                .a(new String[] { "c_followed_id", "c_follower_id" }, true);

        // c_story_id names the stories table by string, although storiesTable is declared further
        // down and added to group1 after this table.
        d rtStoriesSubscribersTable = new d("rt_stories_subscribers", true)
                .b("c_user_id", "users", OnCascade.BOTH)
                .b("c_story_id", "stories", OnCascade.BOTH)
                .a(new String[] { "c_story_id", "c_user_id" }, true);

        // subscribe_only_channels reads is_hidden, is_readable and user_is_subscribed here. The
        // hidden and readable checks apply only to channels found through their stories, not to
        // channels matched by user_is_subscribed.
        d channelsTable = new d("channels", null)
                .eJ("name")
                .eJ("description")
                .eJ("default_order")
                .eJ("channel_type")
                .c("featured_img_url", null, false)
                .eI("user_is_subscribed")
                .eI("is_personal")
                .eI("is_hidden")
                .eI("is_writable")
                .eI("is_readable")
                .eI("has_file_encryption_enabled")
                .a("sorting_type", 0L)
                .c("featured_img_filename", null, false);

        d tabsTable = new d("tabs", null)
                .eJ("name")
                .eJ("default_layout")
                .eI("is_personal")
                .c("last_layout", null, false)
                .c("featured_img_url", null, false)
                .c("featured_img_filename", null, false);

        d linksTable = new d("links", null)
                .eJ("name")
                .c("featured_img_url", null, false)
                .c("url", null, false)
                .eI("is_sharing_enabled")
                .eI("is_personal")
                .c("featured_img_filename", null, false);

        // c_tab_id is the last filter subscribe_only_channels applies, so a channel with no row
        // here for the requested tab is left out even when subscribed.
        d rtTabsChannelsTable = new d("rt_tabs_channels", true)
                .b("c_tab_id", "tabs", OnCascade.BOTH)
                .b("c_channel_id", "channels", OnCascade.BOTH)
                .a(new String[] { "c_channel_id", "c_tab_id" }, true);

        // is_protected starts at 0L. The delete_files_from_protected_stories,
        // delete_protected_comments and update_story_descriptions statements compare it with their
        // first parameter. query_top_publisher reads author_id and channel_id, and several
        // featured image views match on featured_img_id and featured_img_filename.
        d storiesTable = new d("stories", null)
                .eI("revision_id")
                .eJ("type")
                .eK("content_score")
                .b("channel_id", "channels", OnCascade.BOTH)
                .eJ("title")
                .eI("created_at")
                .eI("updated_at")
                .a("is_protected", 0L)
                .eI("expires_at")
                .eI("sharing_mask")
                .eI("is_annotatable")
                .eI("is_highlighted")
                .eI("priority_order")
                .eK("average_rating")
                .eI("rating_count")
                .eI("are_notifications_enabled")
                .eI("read_count")
                .a("featured_img_id", "featured_images", OnCascade.UPDATE)
                .c("featured_img_url", null, false)
                .c("featured_img_from_own_files_filename", null, false)
                .eI("has_read")
                .eI("my_rating")
                .eI("is_favourite")
                .eI("is_subscribed")
                .c("quicklink", null, false)
                .c("quicklink_fallback", null, false)
                .a("quick_file", null)
                .eI("truncated")
                .eI("note_colour")
                .eI("citrix")
                .c("social_sharing_url", null, false)
                .a("author_id", "users", OnCascade.UPDATE)
                .eJ("author_first_name")
                .eJ("author_last_name")
                .eK("author_score")
                .eI("is_syncing")
                .a("last_viewed", null)
                .c("featured_img_filename", null, false);

        // Rows here share _id with their story. update_story_descriptions matches
        // story_message._id against stories._id, and stories_with_description pairs the two tables
        // on _id.
        d storyMessageTable = new d("story_message", null)
                .h("message", false);

        d aliasesTable = new d("aliases", null)
                .b("story_id", "stories", OnCascade.BOTH)
                .b("channel_id", "channels", OnCascade.BOTH)
                .eI("sequence");

        d collectionsTable = new d("collections", null)
                .eJ("name");

        d rtCollectionsStoriesTable = new d("rt_collections_stories", true)
                .b("c_collection_id", "collections", OnCascade.BOTH)
                .b("c_story_id", "stories", OnCascade.BOTH)
                .a(new String[] { "c_collection_id", "c_story_id" }, true);

        // top_commenters groups on author_id and reaches the channel through story_id;
        // delete_protected_comments also follows story_id to stories.is_protected.
        d commentsTable = new d("comments", null)
                .b("story_id", "stories", OnCascade.BOTH)
                .eJ("comment")
                .eJ("author_first_name")
                .eJ("author_last_name")
                .a("parent_id", null)
                .eI("created_at")
                .a("author_id", "users", OnCascade.UPDATE)
                .a("is_deleted", 0L);

        d geolocationsTable = new d("geolocations", null)
                .b("story_id", "stories", OnCascade.BOTH)
                .eJ("address")
                .eI("lat")
                .eI("lng")
                .eI("rad");

        // popular_files skips rows whose source_id is not null and sorts on read_count.
        // delete_files_from_protected_stories follows story_id to stories.is_protected.
        d filesTable = new d("files", null)
                .eJ("filename")
                .eJ("description")
                .b("story_id", "stories", OnCascade.BOTH)
                .eI("priority_order")
                .eI("size")
                .eJ("url")
                .eI("read_count")
                .c("citrix", null, false)
                .c("share_type", null, false)
                .c("source", null, false)
                .ab("source_id", null)
                .c("source_url", null, false)
                .a("source_id_file", null)
                .eI("created_at")
                .a("converted_id", null)
                .a("convert_settings", null)
                .a("thumbnail_version", 0L)
                .a("thumbnail_version_local", 0L)
                .a("is_downloaded", 0L)
                .a("last_viewed", 0L);

        d feedsTable = new d("feeds", null)
                .eI("last_updated")
                .h("title", false)
                .eI("is_personal");

        // feeds_with_posts_amount counts the rows here for each feed_id to produce
        // virtual_posts_amount.
        d postsTable = new d("posts", null)
                .b("feed_id", "feeds", OnCascade.BOTH)
                .h("title", false)
                .h("url", false)
                .h("description", false)
                .eI("date_published")
                .h("thubmnail", false)
                .h("status", false)
                .eI("date_added");

        d interactionsTable = new d("interactions", null)
                .eJ("action")
                .ab("extra_url", "")
                .a("duration", 0L)
                .a("object_id", 0L)
                .eI("timestamp")
                .a("sent", 0L);

        d eventsTable = new d("events", null)
                .b("story_id", "stories", OnCascade.BOTH)
                .eJ("timezone")
                .eI("start")
                .eI("end");

        d tagsTable = new d("tags", null)
                .eJ("name");

        d rtStoriesTagsTable = new d("rt_stories_tags", true)
                .b("c_story_id", "stories", OnCascade.BOTH)
                .b("c_tag_id", "tags", OnCascade.BOTH)
                .a(new String[] { "c_story_id", "c_tag_id" }, true);

        // user_id is the column every actions_ view starts from. Each view matches it against
        // users._id, and three of them also match it against a link table column; group2 later
        // passes action_id with 0L for this table.
        d actionsHistoryTable = new d("actions_history", null)
                .b("user_id", "users", OnCascade.BOTH)
                .eJ("action")
                .eJ("title")
                .eI("time_recorded");

        d featuredImagesCategoriesTable = new d("featured_images_categories", null)
                .eJ("key");

        // featured_images_with_entity compares filename here with featured_img_filename in tabs,
        // channels, links and stories. featured_images_with_category_and_story matches _id here
        // with stories.featured_img_id.
        d featuredImagesTable = new d("featured_images", null)
                .b("category_id", "featured_images_categories", OnCascade.BOTH)
                .eJ("filename")
                .eI("immutable")
                .a("is_downloaded", 0L);

        // is_private starts at 1L, while need_update and need_delete start at 0L. file_id names
        // files and story_id names stories, both with OnCascade.BOTH.
        d annotationsTable = new d("annotations", null)
                .b("story_id", "stories", OnCascade.BOTH)
                .ab("filename", null)
                .b("user_id", "users", OnCascade.BOTH)
                .ab("first_name", null)
                .ab("last_name", null)
                .b("file_id", "files", OnCascade.BOTH)
                .a("is_private", 1L)
                .a("create_at", null)
                .ab("data", null)
                .a("need_update", 0L)
                .a("need_delete", 0L);

        // story_id and user_id here are declared with eI and no table name, unlike the story_id
        // and user_id columns above that name stories and users. group4 later passes file_id and
        // filename for this table.
        d pushNotificationsTable = new d("push_notifications", null)
                .eI("story_id")
                .eJ("story_title")
                .eI("user_id")
                .eJ("username")
                .eJ("message")
                .eJ("type")
                .eI("timestamp")
                .a("shown", 0L)
                .a("clicked", 0L);

        d myfileServicesTable = new d("myfile_services", null)
                .eI("service_type")
                .ab("name", null)
                .ab("key", null)
                .ab("secret", null);

        // timezonesTable is not among the tables given to group1; group5 is the only place it is
        // passed.
        d timezonesTable = new d("timezones", null)
                .ab("tz", null)
                .ab("description", null);


        // init group and add all tables in the defined order
        a group1 = new a(1)
                .a(usersTable)
                .a(userPraisesTable)
                .a(groupsTable)
                .a(rtUsersGroupsTable)
                .a(rtUsersFollowTable)
                .a(rtStoriesSubscribersTable)
                .a(channelsTable)
                .a(tabsTable)
                .a(linksTable)
                .a(rtTabsChannelsTable)
                .a(storiesTable)
                .a(storyMessageTable)
                .a(aliasesTable)
                .a(collectionsTable)
                .a(rtCollectionsStoriesTable)
                .a(commentsTable)
                .a(geolocationsTable)
                .a(filesTable)
                .a(feedsTable)
                .a(postsTable)
                .a(interactionsTable)
                .a(eventsTable)
                .a(tagsTable)
                .a(rtStoriesTagsTable)
                .a(myfileServicesTable)
                .a(actionsHistoryTable)
                .a(featuredImagesCategoriesTable)
                .a(featuredImagesTable)

                .a(annotationsTable)
                .a(pushNotificationsTable);

        // views joining the tables above
        e channelsWithTabIdsView = new e("channels_with_tab_ids", rtTabsChannelsTable, "c_channel_id")
                .a("c_channel_id", channelsTable);

        // Pairs each story with its story_message row through the shared _id, the same pairing
        // update_story_descriptions relies on.
        e storiesWithDescriptionView = new e("stories_with_description", storiesTable)
                .a("_id", storyMessageTable);

        e usersWithGroupIdsView = new e("users_with_group_ids", rtUsersGroupsTable, "c_user_id")
                .a("c_user_id", usersTable);

        // This view and followed_ids_with_user differ only in which rt_users_follow column they
        // name. Each uses its column both as the constructor's third argument and as the column
        // matched to users.
        e followerIdsWithUserView = new e("follower_ids_with_user", rtUsersFollowTable, "c_follower_id")
                .a("c_follower_id", usersTable);

        e followedIdsWithUserView = new e("followed_ids_with_user", rtUsersFollowTable, "c_followed_id")
                .a("c_followed_id", usersTable);

        // Goes from actions_history.user_id to rt_users_follow.c_follower_id with no string, then
        // to users._id with the string users_. The next view does the same through c_followed_id.
        e actionsOfFollowerIdsWithUserView = new e("actions_of_follower_ids_with_user", actionsHistoryTable)
                .a("user_id", rtUsersFollowTable, "c_follower_id", null)
                .a("user_id", usersTable, "_id", "users_");

        e actionsOfFollowedIdsWithUserView = new e("actions_of_followed_ids_with_user", actionsHistoryTable)
                .a("user_id", rtUsersFollowTable, "c_followed_id", null)
                .a("user_id", usersTable, "_id", "users_");

        e actionsWithUserView = new e("actions_with_user", actionsHistoryTable)
                .a("user_id", usersTable, "_id", "users_");

        e actionsWithGroupIdsAndUserView = new e("actions_with_group_ids_and_user", actionsHistoryTable)
                .a("user_id", rtUsersGroupsTable, "c_user_id", null)
                .a("user_id", usersTable, "_id", "users_");

        e commentsWithUserView = new e("comments_with_user", commentsTable)
                .a("author_id", usersTable);

        e eventsWithStoryView = new e("events_with_story", eventsTable)
                .a("story_id", storiesTable, "_id", "stories_");

        e storySubscriberIdsWithUserView = new e("story_subscriber_ids_with_user", rtStoriesSubscribersTable, "c_user_id")
                .a("c_user_id", usersTable);

        e storiesWithDescriptionAndChannelView = new e("stories_with_description_and_channel", storiesTable)
                .a("_id", storyMessageTable)
                .a("channel_id", channelsTable, null, "channels_");

        // Matches featured_images._id with stories.featured_img_id from the image side.
        // story_with_alias_and_featured_img names the same link from the stories side.
        e featuredImagesWithCategoryAndStoryView = new e("featured_images_with_category_and_story", featuredImagesTable)
                .a("category_id", featuredImagesCategoriesTable, null, "featured_images_categories_")
                .a("_id", storiesTable, "featured_img_id", null);

        e featuredImagesCategoriesWithImagesView = new e("featured_images_categories_with_images", featuredImagesCategoriesTable)
                .a("_id", featuredImagesTable, "category_id", "featured_images_");

        e storyWithAliasAndFeaturedImgView = new e("story_with_alias_and_featured_img", storiesTable)
                .b("featured_img_id", featuredImagesTable, null, "featured_images_")
                .b("_id", aliasesTable, "story_id", "aliases_");

        e storyWithDescriptionAndFeaturedImgView = new e("story_with_description_and_featured_img", storiesTable)
                .b("_id", storyMessageTable)
                .b("featured_img_id", featuredImagesTable, null, "featured_images_");

        e storyWithDescriptionAndChannelAndFeaturedImgView = new e("story_with_description_and_channel_and_featured_img", storiesTable)
                .b("_id", storyMessageTable)
                .b("channel_id", channelsTable, null, "channels_")
                .b("featured_img_id", featuredImagesTable, null, "featured_images_");

        // Compares filename with featured_img_filename in four tables and gives each its own
        // string: tabs_, channels_, links_ and stories_.
        e featuredImagesWithEntityView = new e("featured_images_with_entity", featuredImagesTable)
                .b("filename", tabsTable, "featured_img_filename", "tabs_")
                .b("filename", channelsTable, "featured_img_filename", "channels_")
                .b("filename", linksTable, "featured_img_filename", "links_")
                .b("filename", storiesTable, "featured_img_filename", "stories_");

        // Starts from rt_stories_tags on c_tag_id and brings in both tags and stories, with the
        // strings tags_ and stories_.
        e tagsWithStoriesView = new e("tags_with_stories", rtStoriesTagsTable, "c_tag_id")
                .a("c_tag_id", tagsTable, null, "tags_")
                .a("c_story_id", storiesTable, null, "stories_");

        // Each key equals the name passed to that view's constructor, and all twenty views built
        // above are put here.
        views.put("stories_with_description", storiesWithDescriptionView);
        views.put("channels_with_tab_ids", channelsWithTabIdsView);
        views.put("users_with_group_ids", usersWithGroupIdsView);
        views.put("follower_ids_with_user", followerIdsWithUserView);
        views.put("followed_ids_with_user", followedIdsWithUserView);
        views.put("actions_of_follower_ids_with_user", actionsOfFollowerIdsWithUserView);
        views.put("actions_of_followed_ids_with_user", actionsOfFollowedIdsWithUserView);
        views.put("actions_with_user", actionsWithUserView);
        views.put("actions_with_group_ids_and_user", actionsWithGroupIdsAndUserView);
        views.put("comments_with_user", commentsWithUserView);
        views.put("events_with_story", eventsWithStoryView);
        views.put("story_subscriber_ids_with_user", storySubscriberIdsWithUserView);
        views.put("stories_with_description_and_channel", storiesWithDescriptionAndChannelView);
        views.put("featured_images_with_category_and_story", featuredImagesWithCategoryAndStoryView);
        views.put("featured_images_categories_with_images", featuredImagesCategoriesWithImagesView);
        views.put("story_with_alias_and_featured_img", storyWithAliasAndFeaturedImgView);
        views.put("story_with_description_and_featured_img", storyWithDescriptionAndFeaturedImgView);
        views.put("story_with_description_and_channel_and_featured_img", storyWithDescriptionAndChannelAndFeaturedImgView);
        views.put("featured_images_with_entity", featuredImagesWithEntityView);
        views.put("tags_with_stories", tagsWithStoriesView);

        // raw queries with the tables they touch
        b subscribeOnlyChannelsQuery = new b("subscribe_only_channels",
                "SELECT C_S.* FROM (SELECT * FROM channels AS C WHERE is_hidden=0 AND is_readable=1 AND C._id IN (SELECT DISTINCT(channel_id) FROM stories WHERE is_subscribed=?) UNION SELECT * FROM channels WHERE user_is_subscribed=?) AS C_S INNER JOIN rt_tabs_channels AS RT ON RT.c_channel_id=C_S._id AND c_tab_id=? ",
                channelsTable, storiesTable, rtTabsChannelsTable);

        // ?1 is a channel _id. Joins users to their comments, the comments to stories and the
        // stories to channels, then keeps one row per comment author. Authors are sorted by how
        // many of their comments fall in that channel, so an author with five comments comes
        // before one with two; ties have no set order.
        b topCommentersQuery = new b("top_commenters",
                "SELECT U.* FROM users AS U INNER JOIN comments AS A ON A.author_id = U._id INNER JOIN stories AS B ON A.story_id=B._id INNER JOIN channels AS C ON B.channel_id=C._id WHERE C._id = ? GROUP BY A.author_id ORDER BY count(A.author_id) DESC",
                commentsTable, usersTable, storiesTable, channelsTable);

        // ?1 is the user whose follows are excluded and ?2 a user left out by id. Passing 5 for
        // both, with user 5 following 3 and 8, returns every user except 3, 5 and 8.
        b usersRecommendedQuery = new b("users_recommended",
                "SELECT U.* FROM users AS U WHERE NOT U._id IN (   SELECT F.c_followed_id FROM rt_users_follow AS F   WHERE F.c_follower_id=? ) AND NOT U._id = ?",
                usersTable, rtUsersFollowTable);

        // Adds a third parameter to the users_recommended filter: only users in some group that ?3
        // belongs to remain. With ?3 in groups 1 and 2, a user only in group 4 is dropped even if
        // not yet followed.
        b usersRecommendedWithGroupQuery = new b("users_recommended_with_group",
                "SELECT U.* FROM users AS U WHERE NOT U._id IN (   SELECT F.c_followed_id FROM rt_users_follow AS F   WHERE F.c_follower_id=? ) AND NOT U._id = ?AND U._id IN (   SELECT UG.c_user_id FROM rt_users_groups AS UG   WHERE UG.c_groups_id IN   (    SELECT OUG.c_groups_id FROM rt_users_groups AS OUG     WHERE OUG.c_user_id =?  ) ) ",
                usersTable, rtUsersFollowTable, rtUsersGroupsTable);

        // Same shape as top_commenters but counts stories by author_id in channel ?1, so the user
        // with the most stories in that channel comes first.
        b topPublisherQuery = new b("query_top_publisher",
                "SELECT U.* FROM users AS U INNER JOIN stories AS B ON B.author_id=U._id INNER JOIN channels AS C ON B.channel_id=C._id WHERE C._id = ? GROUP BY B.author_id ORDER BY count(B.author_id) DESC",
                usersTable, storiesTable, channelsTable);

        // ?1 is a channel _id and ?2 an exclusive lower bound on files._id. Rows with a source_id
        // are skipped. read_count sorts descending, most read first, and the story's sharing_mask
        // is returned alongside.
        b popularFilesQuery = new b("popular_files",
                "SELECT A.*, B.sharing_mask FROM files AS A INNER JOIN stories AS B ON B._id=A.story_id INNER JOIN channels AS C ON B.channel_id=C._id WHERE C._id = ? AND source_id IS NULL AND A._id > ? ORDER BY A.read_count DESC",
                filesTable, storiesTable, channelsTable);

        // ?1 is compared with stories.is_protected and ?2 is an exclusive lower bound on
        // files._id. With 1 and 100, file 101 of a story whose is_protected is 1 is deleted, while
        // file 100 is kept.
        b deleteFilesFromProtectedStoriesQuery = new b("delete_files_from_protected_stories",
                "DELETE FROM files WHERE _id IN (SELECT F._id FROM files AS F INNER JOIN stories AS S ON S.is_protected=? AND S._id=F.story_id AND F._id>?)",
                filesTable, commentsTable, storiesTable);

        // Deletes every comment whose story has is_protected equal to ?1; unlike the files
        // statement above, there is no id bound.
        b deleteProtectedCommentsQuery = new b("delete_protected_comments",
                "DELETE FROM comments WHERE _id IN (SELECT C._id FROM comments AS C INNER JOIN stories AS S ON S.is_protected=? AND S._id=C.story_id)",
                filesTable, commentsTable, storiesTable);

        // Blanks instead of deleting: story_message rows whose _id matches a story with
        // is_protected equal to ?1 keep their row, with message set to the empty string.
        b updateStoryDescriptionsQuery = new b("update_story_descriptions",
                "UPDATE story_message SET message='' WHERE _id IN (SELECT _id FROM stories WHERE is_protected=? )",
                filesTable, commentsTable, storiesTable);

        // The SQL text for this entry and the next comes from constants in HubDataAccess. The
        // tables listed after it are feeds and posts here, and posts alone in the next entry.
        b feedsCountMoreThanNQuery = new b("get_feeds_count_more_than_n",
                HubDataAccess.FEEDS_OVER_LIMIT_QUERY,
                feedsTable, postsTable);

        b deleteOldFeedsQuery = new b("delete_old_feeds",
                HubDataAccess.TRIM_POSTS_QUERY,
                postsTable);

        // Takes no parameters and returns every feed with a virtual_posts_amount column from a
        // correlated COUNT(*). A feed with no posts gets 0 rather than being dropped.
        b feedsWithPostsAmountQuery = new b("feeds_with_posts_amount",
                "SELECT F.*,  (    SELECT COUNT(*)    FROM posts AS P    WHERE P.feed_id = F._id ) AS virtual_posts_amount FROM feeds AS F",
                feedsTable, postsTable);

        // subscribe_only_channels takes three parameters: ?1 is matched with
        // stories.is_subscribed, ?2 with channels.user_is_subscribed and ?3 with
        // rt_tabs_channels.c_tab_id. UNION merges the two channel sets without duplicates, so a
        // channel passing both branches appears once before the tab join; arguments 1, 1 and 7
        // give each qualifying channel linked to tab 7.
        selectQueryMap.put("subscribe_only_channels", subscribeOnlyChannelsQuery);
        selectQueryMap.put("top_commenters", topCommentersQuery);
        selectQueryMap.put("popular_files", popularFilesQuery);
        selectQueryMap.put("users_recommended", usersRecommendedQuery);
        selectQueryMap.put("users_recommended_with_group", usersRecommendedWithGroupQuery);
        selectQueryMap.put("query_top_publisher", topPublisherQuery);
        selectQueryMap.put("delete_files_from_protected_stories", deleteFilesFromProtectedStoriesQuery);
        selectQueryMap.put("delete_protected_comments", deleteProtectedCommentsQuery);
        selectQueryMap.put("update_story_descriptions", updateStoryDescriptionsQuery);
        selectQueryMap.put("get_feeds_count_more_than_n", feedsCountMoreThanNQuery);
        selectQueryMap.put("delete_old_feeds", deleteOldFeedsQuery);
        selectQueryMap.put("feeds_with_posts_amount", feedsWithPostsAmountQuery);

        // group1 becomes the first entry of tableGroup, ahead of groups 2 to 6, which are added
        // below in ascending order.
        tableGroup.add(group1);

        // Schema upgrades, one group per version

        // actions_history: add column 'action_id'
        a group2 = new a(2);
        group2.a(actionsHistoryTable, "action_id", 0L);
        tableGroup.add(group2);

        // events: add column 'title'
        a group3 = new a(3);
        group3.a(eventsTable, "title", null, true);
        tableGroup.add(group3);

        // Four calls share this one group, two for stories and two for push_notifications.
        // original_of_draft_id names stories itself with OnCascade.BOTH, so it points back into
        // the same table.
        a group4 = new a(4);
        // stories: draft columns
        group4.a(storiesTable, "original_of_draft_id", "stories", OnCascade.BOTH);
        group4.a(storiesTable, "draft_ready_to_upload", 0L);

        // push_notifications: file columns
        group4.a(pushNotificationsTable, "file_id", 0L);
        group4.a(pushNotificationsTable, "filename", null, true);
        tableGroup.add(group4);


        // Unlike groups 2 to 4 and 6, this group is given a whole d object, timezonesTable, rather
        // than a table, a column name and further arguments.
        a group5 = new a(5);
        group5.a(timezonesTable);
        tableGroup.add(group5);

        // Passes publish_at for stories and watermark_overlay for files, each with 0L, the same
        // argument shape group2 uses for action_id.
        a group6 = new a(6);
        group6.a(storiesTable, "publish_at", 0L);
        group6.a(filesTable, "watermark_overlay", 0L);
        tableGroup.add(group6);

        // database file name
        return "btchub.db";
    }
}
