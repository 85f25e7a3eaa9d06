// Stand-in for Conceal's SecureRandomFix (com.facebook.android.crypto.keychain): the old-Android PRNG fix is not needed on the hosts here.
package com.facebook.android.crypto.keychain;

public class SecureRandomFix {
    /** tryApplyFixes */
    public void zl() {
    }
}
