/*
 * Opens a user's screen and loads round profile pictures into image views.
 */
package com.quanovo.btchub.people;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.CircleTransformation;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.PicassoProvider;

import java.io.File;

public class PeopleHelper {

    public static void startUserActivity(Context context, int userId) {
        Intent intent = new Intent(context, UserActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance instead of stacking
        // another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.quanovo.btchub.extra_user_id_key", userId);

        context.startActivity(intent);
    }

    public static void loadProfileImage(final String filePath, Context context, final ImageView view) {
        // Uses the generic profile drawable as the placeholder.
        loadProfileImage(filePath, context, view, R.drawable.im_generic_profile);
    }

    public static void loadProfileImage(final String filePath, Context context, final ImageView view, final int placeholderId) {
        File f = null;
        // Only the file name of filePath is kept and looked up in the profile photos directory. A
        // null or empty path leaves f null, and Picasso then shows only the placeholder.
        if (filePath != null && filePath.length() > 0) {
            f = new File(FileUtils.getProfilePhotosDir(), FileUtils.getNameFromPath(filePath));
        }

        PicassoProvider.getPicasso(context).load(f).placeholder(placeholderId).transform(new CircleTransformation()).into(view);
    }
}
