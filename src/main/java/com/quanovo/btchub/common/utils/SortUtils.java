/*
 * Translates between sort-order names, spinner positions 0 to 8 and SQL ORDER BY clauses.
 * getSortIndex turns a stored name into a position and getSortOrderClause turns a position into a
 * clause, so both mappings must keep the same order.
 */
package com.quanovo.btchub.common.utils;

import android.text.TextUtils;

import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;

public class SortUtils {

    /**
     * An empty, null or unrecognized name maps to 0, the same position as "date".
     */
    public static int getSortIndex(String sortOrder) {
        if(!TextUtils.isEmpty(sortOrder)) {
            if (sortOrder.equals("date")) {
                return 0;
            } else if(sortOrder.equals("sequence")) {
                return 1;
            } else if(sortOrder.equals("rating")) {
                return 2;
            } else if(sortOrder.equals("read_count")) {
                return 3;
            } else if(sortOrder.equals("unread")) {
                return 4;
            } else if(sortOrder.equals("author_first_name")) {
                return 5;
            } else if(sortOrder.equals("author_last_name")) {
                return 6;
            } else if(sortOrder.equals("content_score")) {
                return 7;
            } else if(sortOrder.equals("title")) {
                return 8;
            }
        }

        return 0;
    }

    /**
     * Besides positions 0 to 8, -1 is accepted and treated as the date order; any other value
     * throws IllegalStateException.
     */
    public static String getSortOrderClause(int sortOrder) {
        String sqlSortOrder;
        switch (sortOrder) {
            case -1:
            case 0:
                sqlSortOrder = "created_at DESC";
                break;
            case 1:
                sqlSortOrder = "priority_order ASC";
                break;
            case 2:
                // The rating sort depends on the configured rating type, using like counts or
                // average stars; any other type throws.
                final ConfigurationBundlePreferenceContainer.RatingType ratingType = ConfigurationBundlePreferenceContainer.getInstance().getRatingType();
                if (ConfigurationBundlePreferenceContainer.RatingType.LIKES.equals(ratingType)) {
                    sqlSortOrder = "rating_count DESC";
                } else if (ConfigurationBundlePreferenceContainer.RatingType.STARS.equals(ratingType)) {
                    sqlSortOrder = "average_rating DESC";
                } else {
                    throw new IllegalArgumentException("RatingType " + ratingType + " not supported");
                }
                break;
            case 3:
                sqlSortOrder = "read_count DESC";
                break;
            case 4:
                sqlSortOrder = "has_read ASC";
                break;
            case 5:
                sqlSortOrder = "author_first_name ASC";
                break;
            case 6:
                sqlSortOrder = "author_last_name ASC";
                break;
            case 7:
                sqlSortOrder = "content_score DESC";
                break;
            case 8:
                sqlSortOrder = "title ASC";
                break;
            default:
                throw new IllegalStateException("Unknown sortOrder spinner position " + sortOrder);
        }

        // Every order other than the date order falls back to newest first
        switch (sortOrder) {
            // Default is listed first and has no break, so it appends the tie-breaker and then
            // falls through to the shared break. Position 3, for example, yields "read_count DESC,
            // created_at DESC", while -1 and 0 keep "created_at DESC" alone.
            default:
                sqlSortOrder += ", created_at DESC";
            case -1:
            case 0:
                break;
        }
        return sqlSortOrder;
    }
}
