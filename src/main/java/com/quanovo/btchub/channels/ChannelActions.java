/*
 * Loads a channel's list icon off the UI thread and opens the channel info screen. ChannelIconTask
 * first looks for the channel's own featured image filename. If that lookup yields null, it reads
 * the protection flag and featured image id of a story in that channel and hands that Story to
 * StoryOpener to draw the icon. The mode field tells onPostExecute which of the two results
 * doInBackground produced, so the Object can be cast to match. launchChannelInfo is independent of
 * the task and starts ChannelInfoActivity for a given channel.
 */
package com.quanovo.btchub.channels;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.channelinfo.ChannelInfoActivity;
import com.quanovo.btchub.common.database.providers.HubVContentProvider;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.story.StoryOpener;

public class ChannelActions {

    public static class ChannelIconTask extends AsyncTask<Void, Void, Object> {

        private final Context context;
        private final int id;
        private final ImageView imageView;
        private final ImageProcessor.IconSize iconSize;
        /**
         * Value 0 means the background result is the icon filename String, and value 1 means it is
         * a Story. doInBackground sets it and onPostExecute reads it; AsyncTask runs the latter
         * only after the former has returned.
         */
        int mode;

        public ChannelIconTask(Context context, int id, ImageView imageView, ImageProcessor.IconSize iconSize) {
            this.context = context;
            this.id = id;
            this.imageView = imageView;
            this.iconSize = iconSize;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // The channel's own icon takes precedence. Only a null result, from no matching row or
            // a NULL column, switches to the story-based icon.
            Object result = loadIconFilename(id);
            if (result != null) {
                mode = 0;
            } else {
                mode = 1;
                result = loadStory(context, id);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The casts below are valid only because mode was set together with the result in
            // doInBackground.
            if (mode == 0) {
                String iconFilename = (String) o;
                ImageProcessor.loadFileIconByName(context, iconFilename, imageView, iconSize, R.drawable.im_generic_channel_list);

            } else {
                Story story = (Story) o;
                if(story == null) {
                    PicassoProvider.getPicasso(App.getContext()).load(R.drawable.im_generic_channel_list).into(imageView);
                } else {
                    StoryOpener.loadIcon(context, story, imageView, iconSize);
                }
            }
        }

        /**
         * Passes a complete SELECT statement in the selection slot of the query against
         * noChangeNotificationUri, with the channel id bound to its single placeholder.
         * String.format with no format specifiers leaves the text unchanged. Only the first row is
         * read. When no row matches, the method returns a Story with default fields rather than
         * null.
         */
        private Story loadStory(Context context, int id) {
            Story story = new Story();
            String where = String.format("SELECT  S.is_protected, S.featured_img_id FROM stories AS S WHERE S.channel_id=? ", (Object[]) null);
            ContentResolver cr = context.getContentResolver();
            String[] whereArgs = new String[]{String.valueOf(id)};
            Cursor cursor = cr.query(HubVContentProvider.noChangeNotificationUri, null, where, whereArgs, null);
            if(cursor.moveToFirst()) {
                story.setFeaturedImgId(cursor.getInt(cursor.getColumnIndex("featured_img_id")));
                story.setProtected(QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("is_protected"))));
            }
            cursor.close();

            return story;
        }

        /**
         * Queries the channel row by _id. The projection has one column, so index 0 is
         * featured_img_filename. Returns null when no row matches.
         */
        private String loadIconFilename(int id) {
            String[] projection = new String[]{"featured_img_filename"};
            String selection = "_id=?";
            String[] selectionArgs = new String[]{String.valueOf(id)};

            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Channel.Columns.URI, projection, selection, selectionArgs, null);
            String iconFilename = null;
            if (cursor.moveToNext()) {
                iconFilename = cursor.getString(0);
            }
            cursor.close();

            return iconFilename;
        }

    }

    /**
     * Passes the channel id and name to ChannelInfoActivity as intent extras keyed "_id" and
     * "name".
     */
    public static void launchChannelInfo(Context context, int channelId, String channelName)
    {
        Intent i = new Intent(context, ChannelInfoActivity.class);
        i.putExtra("_id", channelId);
        i.putExtra("name", channelName);
        context.startActivity(i);
    }

}
