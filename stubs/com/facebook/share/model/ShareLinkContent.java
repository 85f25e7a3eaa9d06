// Stand-in for the Facebook SDK's ShareLinkContent and its Builder (names as the app's code uses them).
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent {

    public final Uri contentUrl;
    public final String title;
    public final String description;

    private ShareLinkContent(a builder) {
        contentUrl = builder.contentUrl;
        title = builder.title;
        description = builder.description;
    }

    public static class a {
        private Uri contentUrl;
        private String title;
        private String description;

        public a u(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public a dP(String title) {
            this.title = title;
            return this;
        }

        public a dO(String description) {
            this.description = description;
            return this;
        }

        public ShareLinkContent CU() {
            return new ShareLinkContent(this);
        }
    }
}
