/*
 * A model of an authentication response with OAuth2 tokens, the server time, user and company
 * identity, the user's own channel id, and a set of update flags. It exposes only getters, so the
 * values are filled reflectively. Oauth2 and Updates are inner, non-static classes, so each
 * instance belongs to an enclosing Auth.
 */
package com.quanovo.btchub.common.models;

public class Auth {
    /**
     * The token fields are public and have no getters.
     */
    public class Oauth2 {
        public String tokenType;
        public String accessToken;
        public String refreshToken;
        public String scope;
        public int expiresIn;
    }

    /**
     * Each flag tells whether a data area should be fetched; any flag that was never set stays
     * false.
     */
    public class Updates {
        private boolean getStructure;
        private boolean getAnnotations;
        private boolean getFeeds;
        private boolean getHomeScreen;
        private boolean getBrowserRestrictions;
        private boolean getBtcPlayer;
        private boolean getImageLibrary;
        private boolean getUserPraises;

        public boolean getStructure(){
            return getStructure;
        }

        public boolean getAnnotations(){
            return getAnnotations;
        }

        public boolean getFeeds(){
            return getFeeds;
        }

        public boolean getHomeScreen(){return getHomeScreen;}

        public boolean getBrowserRestrictions() { return  getBrowserRestrictions; }

        public boolean getBtcPlayer() { return getBtcPlayer; }

        public boolean getImageLibrary() { return getImageLibrary; }

        public boolean getUserPraises() { return getUserPraises; }
    }

    private Oauth2 oauth2;
    /**
     * Kept as a double, so fractional server time values are preserved.
     */
    private double serverTime;
    private int userId;
    private int companyId;
    private String companyName;
    private int myChannelId;
    private Updates updates;

    public int getCompanyId() {
        return companyId;
    }

    public double getServerTime() {
        return serverTime;
    }

    public int getUserId() {
        return userId;
    }

    public Oauth2 getOauth2() {
        return oauth2;
    }

    public Updates getUpdates() {
        return updates;
    }

    public String getCompanyName() {
        return companyName;
    }

    public int getMyChannelId() {
        return myChannelId;
    }

}
