package com.quanovo.btchub.common.utils;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * One Picasso for the app, with a memory cache that can be emptied when thumbnails change.
 */
public class PicassoProvider {
    private static Picasso picasso;
    private static LruCache cache;

    public static synchronized Picasso getPicasso(Context context) {
        if (picasso == null) {
            Context appContext = context.getApplicationContext();
            cache = new LruCache(appContext);
            picasso = new Picasso.Builder(appContext).memoryCache(cache).build();
        }
        return picasso;
    }

    public static synchronized void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }
}
