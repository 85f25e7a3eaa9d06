package com.quanovo.btchub.common.crypto;

/**
 * The app-wide password the local keys are kept under while the user has set none.
 */
public class DefaultPasswordProvider {
    private static final String DEFAULT_PASSWORD = "hub-local-data-default-key";

    public String getPassword() {
        return DEFAULT_PASSWORD;
    }
}
