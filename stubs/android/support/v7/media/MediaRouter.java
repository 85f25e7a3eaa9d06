// Stand-in for the support library's MediaRouter (mediarouter-v7, not served): no route provider
// runs here, so discovery never finds a device and no route is ever selected.
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    public static final int UNSELECT_REASON_STOPPED = 2;

    private static MediaRouter sInstance;
    private final List<Callback> mCallbacks = new ArrayList<>();

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /**
     * The selector and flags are ignored here and no discovery starts, whereas the library uses
     * them to find matching routes.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /** Nothing is ever selected, so there is nothing to unselect. */
    public void unselect(int reason) {
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRoutePresentationDisplayChanged(MediaRouter router, RouteInfo route) {
        }
    }

    public static class RouteInfo {
        public static final int PLAYBACK_TYPE_LOCAL = 0;

        private final Bundle mExtras = new Bundle();

        /**
         * Always false in this stub; the library answers from the route's control filters.
         */
        public boolean supportsControlCategory(String category) {
            return false;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public int getPlaybackType() {
            return PLAYBACK_TYPE_LOCAL;
        }

        public Display getPresentationDisplay() {
            return null;
        }
    }
}
