package com.quanovo.btchub.common.models;

import android.content.Context;
import android.net.Uri;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.BrowserRestrictionPreferences;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A restriction list whose type string makes it a blacklist or a whitelist, with scheme, domain
 * and URL entries.
 */
public class BrowserRestrictionList {

    private enum ListType {
        BLACK_LIST("blacklist"),
        WHITE_LIST("whitelist");

        String key;

        ListType(String key) {
            this.key = key;
        }
    }

    public enum RestrictionType {
        URL,
        DOMAIN,
        SCHEME
    }
    private String type;
    private ArrayList<String> domain;
    private ArrayList<String> url;
    private ArrayList<String> scheme;

    /**
     * Matching is case-insensitive, and a missing or unknown type gives null, which
     * checkRestriction treats like a blacklist.
     */
    public ListType getListType() {
        if (ListType.BLACK_LIST.key.equalsIgnoreCase(type)) {
            return ListType.BLACK_LIST;
        } else if (ListType.WHITE_LIST.key.equalsIgnoreCase(type)) {
            return ListType.WHITE_LIST;
        } else {
            return null;
        }
    }

    public ArrayList<String> getDomain() {
        return domain;
    }

    public ArrayList<String> getUrl() {
        return url;
    }

    public ArrayList<String> getScheme() { return scheme; }

    //Inner class for validating browser restriction list
    public static class BrowserRestrictionListUtility {
        public static class BrowserRestrictionResponse {
            private boolean isRestricted;
            private RestrictionType restrictedDueToType;
            private String restrictedDueToUri;

            public BrowserRestrictionResponse(boolean isRestricted, RestrictionType restrictedDueToType,
                                              String restrictedDueToUri) {
                this.isRestricted = isRestricted;
                this.restrictedDueToType = restrictedDueToType;
                this.restrictedDueToUri = restrictedDueToUri;
            }

            public boolean isRestricted() {
                return isRestricted;
            }

            public RestrictionType getRestrictedDueToType() {
                return restrictedDueToType;
            }

            public String getRestrictedDueToUri() {
                return restrictedDueToUri;
            }
        }

        /**
         * This function checks if the provided url is restricted for the provided list of
         * restriction objects and returns a BrowserRestrictionResponse object which contains
         * information on if url is restricted, which type of restriction was applied if restricted and
         * the specific uri understood to be restricted, if restricted.
         *
         * Files inside the app's data directory and javascript api calls are never restricted.
         * Otherwise the scheme list, then the domain list, then the url list are checked in turn:
         * In context of 'blacklist' type the uri is considered NON RESTRICTED only if:
         *      - No entry of the scheme array list equals the scheme part of uri.
         *      - The domain part of uri does NOT match any entry of the domain array list.
         *      - The uri itself does NOT START WITH any uri in the uri array list.
         * In context of 'whitelist' type the uri is considered NON RESTRICTED if any of the above matches.
         *
         * @param url input uri to the webpage
         * @param browserRestrictionListObj restriction list to check against the provided uri
         * @return restriction response object which contains information on if url is restricted.
         */
        public static BrowserRestrictionResponse checkRestriction(final String url, final BrowserRestrictionList browserRestrictionListObj) {
            // For a whitelist the default outcome is restricted and a match allows the uri. A
            // blacklist is the reverse.
            final boolean globalRestriction = browserRestrictionListObj.getListType() == ListType.WHITE_LIST;

            final Uri parsedUri = Uri.parse(url);
            final String authority = parsedUri.getEncodedAuthority();
            final String host = parsedUri.getHost();
            final String scheme = parsedUri.getScheme();
            final String strippedUrl = DateTextFormatter.stripUrlScheme(url);

            // Files inside the app's data directory bypass every list and are reported as type
            // URL.
            if ("file".equals(scheme) && isInsideDataDir(parsedUri.getPath())) {

                return new BrowserRestrictionResponse(false, RestrictionType.URL, url);

            } else if ("btcjsapi".equals(scheme)){

                // Always allow javascript api calls to pass through
                return new BrowserRestrictionResponse(false, RestrictionType.SCHEME, scheme);

            } else {

                // The checks go scheme, then domain, then URL, and the first match decides.
                for (final String s : browserRestrictionListObj.getScheme()) {

                    if (s.equals(scheme)) {

                        return new BrowserRestrictionResponse(!globalRestriction, RestrictionType.SCHEME, scheme);
                    }
                }

                for (final String s : browserRestrictionListObj.getDomain()) {

                    if (domainMatches(host, authority, s)){

                        // The authority is reported, so any port or user info appears in the
                        // message.
                        return new BrowserRestrictionResponse(!globalRestriction, RestrictionType.DOMAIN, authority);
                    }
                }

                for (final String s : browserRestrictionListObj.getUrl()) {

                    // Both sides are lowercased and passed through stripUrlScheme, then compared
                    // as a prefix.
                    if (strippedUrl.toLowerCase().startsWith(DateTextFormatter.stripUrlScheme(s.toLowerCase()))) {

                        return new BrowserRestrictionResponse(!globalRestriction, RestrictionType.URL, url);
                    }
                }

                // Nothing matched, so only a whitelist restricts.
                return new BrowserRestrictionResponse(globalRestriction, RestrictionType.URL, url);
            }
        }

        /**
         * Canonical paths resolve ".." and symlinks before comparing. Requiring base + separator
         * stops /data/data/pkg2/f from matching base /data/data/pkg. An IOException counts as
         * outside.
         */
        private static boolean isInsideDataDir(final String path) {

            if (path == null) return false;

            try {
                final String base = new File(App.getContext().getApplicationInfo().dataDir).getCanonicalPath();
                final String target = new File(path).getCanonicalPath();
                return target.equals(base) || target.startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * An entry with a dot matches the host or any subdomain: "example.com" matches
         * "a.example.com" but not "badexample.com". A leading dot matches subdomains only. An
         * entry without a dot matches any single host label, so "intranet" matches
         * "intranet.corp.net". Locale.US keeps case folding locale-independent.
         */
        private static boolean domainMatches(final String inputHost, final String inputAuthority, final String restrictedDomain) {

            if (inputHost == null || restrictedDomain == null) return false;

            final String host = inputHost.toLowerCase(Locale.US);
            final String restricted = restrictedDomain.toLowerCase(Locale.US);

            if (restricted.contains(".")) {

                String candidate = host;
                // An entry with a port is compared against the authority, e.g. "example.com:8080".
                if (restricted.contains(":") && inputAuthority != null) {
                    // lastIndexOf gives -1 without '@', so the whole authority is kept.
                    candidate = inputAuthority.substring(inputAuthority.lastIndexOf('@') + 1).toLowerCase(Locale.US);
                }

                if (restricted.startsWith(".")) {
                    return candidate.endsWith(restricted);
                }

                return candidate.equals(restricted) || candidate.endsWith("." + restricted);

            } else {

                List<String> domainParts = Arrays.asList(host.split("\\."));

                return domainParts.contains(restricted);
            }
        }

        /**
         * Shows a toast and returns true only when device restrictions are on, a list is stored
         * and the uri is restricted. The message is formatted with the restricted uri.
         */
        public static boolean showIfRestricted(String uri, Context context) {
            int error_string_resource = R.string.restricted_url;
            BrowserRestrictionResponse response;
            if (ConfigurationBundlePreferenceContainer.getInstance().hasDeviceBrowserRestrictions()) {
                BrowserRestrictionList browserRestrictions = BrowserRestrictionPreferences.getBrowserRestrictionList();
                if (browserRestrictions != null) {
                    response = checkRestriction(uri, browserRestrictions);
                    if (response.isRestricted()) {
                        switch(response.getRestrictedDueToType()){
                            case URL:
                                error_string_resource = R.string.restricted_url;
                                break;
                            case DOMAIN:
                                error_string_resource = R.string.restricted_domain;
                                break;
                            case SCHEME:
                                error_string_resource = R.string.restricted_scheme;
                                break;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            DeviceUtils.showToast(context, String.format(context.getString(error_string_resource), response.getRestrictedDueToUri()));
            return true;
        }
    }
}
