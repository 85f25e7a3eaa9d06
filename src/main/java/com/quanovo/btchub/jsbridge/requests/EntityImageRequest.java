/*
 * Returns a Base64 image string for one entity chosen by type and numeric id, which the page can
 * use as an icon. Tabs, links and channels use their featured image file under the featured-images
 * directory. Users use the file named by their profile photo URL under the profile-photos
 * directory. Stories are loaded through StoryOpener, and files use an image, thumbnail or type
 * icon. Each type's loader gets its own generic drawable. Any case that ends with a null string is
 * reported as ObjectNotFound.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Entity;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.Link;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.quanovo.btchub.story.StoryOpener;

import java.io.File;
import java.util.Map;

/**
 * Gets an Image for the specified entity, as a string.
 */

public class EntityImageRequest extends JsBridgeRequest {

    public EntityImageRequest(String callbackId, Map<String, String> paramsMap, RequestType requestType, WebViewBridge bridge) {
        super(callbackId, paramsMap, requestType, bridge);
    }

    @Override
    public RequestResult executeRequest(Context context) throws JSBridgeException {
        // The id is always numeric here. Unlike GetEntityRequest, names such as "myProfileId" are
        // not resolved.
        final int id = getIntParam("id");
        final String iconStr;
        final Entity entity = getEntity();

        // Each case must assign iconStr or throw. A missing row or a missing image filename leaves
        // iconStr null rather than throwing inside the case.
        switch (entity) {
            case Tab:
                final HubTab tab = HubDataAccess.getInstance().queryById(HubTab.D.URI, id, HubTab.class);
                final String tabIcon = tab != null ? tab.getFeaturedImgFilename() : null;
                // The image path is built from the featured-images directory plus the tab's stored
                // filename; R.drawable.im_generic_tab_list is passed along with it.
                iconStr = tabIcon != null ? ImageProcessor.getThumbnailBase64(new File(FileUtils.getFeaturedImagesDir(), tabIcon), R.drawable.im_generic_tab_list) : null;
                break;
            case Link:
                final Link link = HubDataAccess.getInstance().queryById(Link.D.URI, id, Link.class);
                final String linkIcon = link != null ? link.getFeaturedImgFilename() : null;
                iconStr = linkIcon != null ? ImageProcessor.getThumbnailBase64(new File(FileUtils.getFeaturedImagesDir(), linkIcon), R.drawable.im_generic_tab_web_list) : null;
                break;
            case File:
                final HubFile file = HubDataAccess.getInstance().queryById(HubFile.D.URI, id, HubFile.class);
                // The order of preference is: the file itself if it is a downloaded image, then
                // its thumbnail, then a medium-size type icon picked from the file name. Only a
                // missing database row leaves bitmap null.
                Bitmap bitmap = null;
                if (file != null) {
                    if (file.isImage() && file.isDownloaded()) {
                        bitmap = ImageProcessor.decodeScaledBitmap(file.getAbsolutePath(), -1);
                    } else if (file.hasThumbnail()) {
                        bitmap = ImageProcessor.decodeScaledBitmap(file.getThumbnailFile().getPath(), -1);
                    } else {
                        bitmap = BitmapFactory.decodeResource(App.getContext().getResources(), ImageProcessor.getFileIconRes(file.getName(), ImageProcessor.IconSize.Medium));
                    }
                }

                iconStr = bitmap != null ? DeviceUtils.encodeBitmapBase64(bitmap) : null;
                break;
            case Story:
                // Unlike the other cases, the story is matched on its revision_id column and read
                // through a view that also holds its alias and featured image.
                final Story story = HubDataAccess.getInstance().queryFirst(Story.D.URI_VIEW_STORY_WITH_ALIAS_AND_FEATURED_IMG,null, "revision_id=?", QueryUtils.intArgs(id), null, Story.class);
                iconStr = story != null ? StoryOpener.loadIconString(story, ImageProcessor.IconSize.Large, R.drawable.im_generic_story_list) : null;
                break;
            case Channel:
                final Channel channel = HubDataAccess.getInstance().queryById(Channel.D.URI, id, Channel.class);
                final String channelIcon = channel != null ? channel.getFeaturedImgFilename() : null;
                iconStr = channelIcon != null ? ImageProcessor.getThumbnailBase64(new File(FileUtils.getFeaturedImagesDir(), channelIcon), R.drawable.im_generic_channel_list) : null;
                break;
            case User:
                final User user = HubDataAccess.getInstance().queryById(User.D.URI, id, User.class);
                final String avatarUrl = user != null ? user.getProfilePhotoUrl() : null;
                // Only the last path segment of the profile photo URL is used, taken as a filename
                // inside the local profile-photos directory.
                iconStr = avatarUrl != null ? ImageProcessor.getThumbnailBase64(new File(FileUtils.getProfilePhotosDir(), FileUtils.getNameFromPath(avatarUrl)), R.drawable.im_generic_profile) : null;
                break;
            default:
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntity, "" + getEntity());
        }

        // The error carries only the id. A missing row, a missing filename and a null result from
        // the image helpers all give the same ObjectNotFound error.
        if (iconStr == null) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "" + id);
        } else {
            return new RequestResult(String.class, iconStr);
        }
    }
}
