/*
 * Keeps a process-wide LRU cache of story item views keyed by channel type and story ID, created
 * lazily by getInstance. The instance listens to BasePreferences and clears the whole cache when
 * the file-thumbnails setting changes.
 */
package com.quanovo.btchub.common.utils;

import android.content.SharedPreferences;
import android.util.LruCache;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.storieslist.view.StoryGroupItemView;

public class ThumbnailCache implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = ThumbnailCache.class.getSimpleName();

    private static ThumbnailCache instance;
    private LruCache<CacheKey, StoryGroupItemView> cache;

    private void initCache() {
        // The limit is one eighth of the maximum heap in kilobytes, but each entry weighs 1, so
        // the limit counts entries: a 256 MB heap gives 262144 / 8 = 32768 entries.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        instance.cache = new LruCache<CacheKey, StoryGroupItemView>(cacheSize) {
            @Override
            protected int sizeOf(CacheKey key, StoryGroupItemView bitmap) {
                return weigh(key, bitmap);
            }

            protected int weigh(CacheKey key, StoryGroupItemView bitmap) {
                return 1;
            }
        };
    }

    synchronized public static ThumbnailCache getInstance() {
        if(instance == null) {
            instance = new ThumbnailCache();
            // initCache writes through the static instance field, so it must run after the
            // assignment above.
            instance.initCache();
        }
        return instance;
    }

    private ThumbnailCache() {
        BasePreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public void put(int channelType, int storyId, StoryGroupItemView bitmap) {
        CacheKey key = new CacheKey(channelType, storyId);

        // An existing entry is kept rather than replaced, so a second view for the same key is
        // dropped; the lookup also marks the entry as most recently used.
        if(instance.cache.get(key) == null) {
            instance.cache.put(key, bitmap);
        }
    }

    public StoryGroupItemView get(int channelType, int storyId) {
        CacheKey key = new CacheKey(channelType, storyId);

        return instance.cache.get(key);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if(App.getContext().getString(R.string.pref_file_thumbnails_key).equals(key)) {
            cache.evictAll();
        }
    }

    private static class CacheKey {
        final int channelId;
        final int storyId;

        CacheKey(int channelId, int storyId) {
            this.channelId = channelId; this.storyId = storyId;
        }

        @Override
        public int hashCode() {
            // Equality and hash use both IDs, so channel 2 with story 5 hashes to 31 * (31 + 2) +
            // 5 = 1028 and matches only that same pair.
            final int prime = 31;
            int result = 1;
            result = prime * result + channelId;
            result = prime * result + storyId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CacheKey other = (CacheKey) obj;
            if (channelId != other.channelId)
                return false;
            if (storyId != other.storyId)
                return false;
            return true;
        }
    }
}
