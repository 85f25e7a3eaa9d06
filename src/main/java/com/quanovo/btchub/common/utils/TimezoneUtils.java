/*
 * Converts Unix times between UTC and a named zone, and picks the stored hub timezone that best
 * matches the device's default zone, falling back from an exact id match to regional matches with
 * the same rules, then the same raw offset, then Europe/London.
 */
package com.quanovo.btchub.common.utils;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.HubTimezone;

import java.util.List;
import java.util.TimeZone;

public class TimezoneUtils {
    /**
     * The offset is taken at that instant, so daylight saving applies: for a London summer time,
     * add=true adds 3600 seconds and add=false subtracts it; an unknown name resolves to GMT and
     * changes nothing.
     */
    public static int applyOffset(boolean add, int unixTime, String tzName) {
        TimeZone tz = TimeZone.getTimeZone(tzName);
        int offset = tz.getOffset((long) unixTime * 1000) / 1000;
        return unixTime + (add ? 1 : -1) * offset;
    }

    public static String getHubTimezoneId() {
        TimeZone defaultTimeZone = TimeZone.getDefault();
        String tz = defaultTimeZone.getID();
        HubTimezone hubTimezone = HubDataAccess.getInstance().queryFirst(
                HubTimezone.D.URI,
                null,
                "tz=?",
                QueryUtils.stringArgs(tz),
                "_id",
                HubTimezone.class);

        // Only ids with a region prefix are searched further: America/New_York gives the pattern
        // America%, while a bare id such as GMT goes straight to the fallback.
        if (hubTimezone == null && tz.contains("/")) {
            String regionFilter = tz.substring(0, tz.indexOf('/')) + "%";
            List<HubTimezone> timezones = HubDataAccess.getInstance().queryList(
                    HubTimezone.D.URI,
                    null,
                    "tz LIKE ?",
                    QueryUtils.stringArgs(regionFilter),
                    "_id",
                    HubTimezone.class);

            // look for a timezone with the same transitions (well, ensure it behaves exactly like the current one)
            for (HubTimezone hubTimezone1 : timezones) {
                TimeZone tzInstance = TimeZone.getTimeZone(hubTimezone1.getTz());
                if (tzInstance != null && tzInstance.hasSameRules(defaultTimeZone)) {
                    hubTimezone = hubTimezone1;
                    break;
                }
            }

            // if nothing found, go with same offset
            if (hubTimezone == null) {
                // Raw offset ignores daylight saving, so this match can differ for part of the
                // year; rows are tried in _id order and the first wins.
                for (HubTimezone hubTimezone1 : timezones) {
                    TimeZone tzInstance = TimeZone.getTimeZone(hubTimezone1.getTz());
                    if (tzInstance != null && tzInstance.getRawOffset() == defaultTimeZone.getRawOffset()) {
                        hubTimezone = hubTimezone1;
                        break;
                    }
                }
            }
        }

        String hubTimezoneId = (hubTimezone != null)
                ? hubTimezone.getTz()
                : "Europe/London"; // try to get something reasonable
        return hubTimezoneId;
    }
}
