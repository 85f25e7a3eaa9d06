// Stand-in for the Facebook SDK's ShareLinkContent and its Builder (names as the app's code uses them).
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    public static class a {

        public a u(Uri contentUrl) {
            return this;
        }

        public a dP(String title) {
            return this;
        }

        public a dO(String description) {
            return this;
        }

        public ShareLinkContent CU() {
            return new ShareLinkContent();
        }
    }
}
