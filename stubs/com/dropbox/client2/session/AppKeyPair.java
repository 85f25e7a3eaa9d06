// Stand-in for the Dropbox Core SDK's app key pair (the Dropbox server can't be had).
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
