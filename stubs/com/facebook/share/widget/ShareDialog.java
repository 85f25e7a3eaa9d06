// Stand-in for the Facebook SDK's ShareDialog: Facebook can't be reached here, so showing reports an error to the callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookException;
import com.facebook.d;
import com.facebook.e;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private e callback;

    public ShareDialog(Activity activity) {
    }

    public void a(d callbackManager, e callback) {
        this.callback = callback;
    }

    public void w(ShareLinkContent content) {
        if (callback != null) {
            callback.a(new FacebookException("Facebook sharing is not available"));
        }
    }
}
