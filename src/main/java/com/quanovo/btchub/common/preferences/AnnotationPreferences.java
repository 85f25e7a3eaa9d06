package com.quanovo.btchub.common.preferences;

import android.net.Uri;

import com.quanovo.btchub.common.preferences.storage.BasePreferences;

public class AnnotationPreferences {
    public static boolean isDefaultAnnotationSharing() {
        return BasePreferences.getInstance().getBoolean("is_default_annotation_sharing", false);
    }

    public static void setDefaultAnnotationSharing(boolean enabled) {
        BasePreferences.getInstance().putBoolean("is_default_annotation_sharing", enabled);
    }

    public static String getAnnotationPrivacyToggleQueue() {
        return BasePreferences.getInstance().getString("annotation_privacy_toggle_queue", "");
    }

    /**
     * Appends one "id:private:action:text@" entry. For example, annotation 12, private, action 3
     * and text "note" add "12:1:3:note@". Starting from an empty queue, the result is just that
     * entry. The text is URI-encoded, so a ':' or '@' in it can't split the entry.
     */
    public static void appendAnnotationPrivacyToggle(int annotationId, boolean isPrivate, int actionType, String textContent) {
        String newToggleQueue = getAnnotationPrivacyToggleQueue().concat(
                String.format("%d:%d:%d:%s@", annotationId, (isPrivate ? 1 : 0), actionType, Uri.encode(textContent)));
        BasePreferences.getInstance().storeString("annotation_privacy_toggle_queue", newToggleQueue);
    }

    /**
     * Replaces the whole queue. Passing "" clears it.
     */
    public static void setAnnotationPrivacyToggleQueue(String annotationToggleQueue) {
        BasePreferences.getInstance().storeString("annotation_privacy_toggle_queue", annotationToggleQueue);
    }
}
