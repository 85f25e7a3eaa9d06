/*
 * Turns strings into Base64 text and back, using the inherited a and b methods with a fixed entity
 * and the key chain given at construction. A string is encoded as UTF-8, passed through a, and
 * Base64-encoded; decrypt reverses those steps through b. Library initialization and I/O failures
 * become CryptoException, while KeyChainException passes through to the caller.
 */
package com.quanovo.btchub.common.crypto;

import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.facebook.crypto.b_2;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;

import java.io.IOException;

public class StringCryptor extends b_2{

    /**
     * One shared constant, created with an empty string, passed to both directions; decrypt
     * presumably needs the same value encrypt used.
     */
    private static final com.facebook.crypto.c entity = new com.facebook.crypto.c("");

    public StringCryptor(com.facebook.crypto.a.a keyChain) {
        super(keyChain, new com.facebook.crypto.util.c());
    }

    /**
     * Null input returns null without touching the key chain. A KeyChainException from a is not
     * caught here, which is what lets CryptoManager react to it.
     */
    public String encrypt(String plainText) throws CryptoException, KeyChainException {
        String encodedCipherText = null;
        try {
            if (plainText != null) {
                byte[] plainBytes = plainText.getBytes("UTF-8");
                byte[] cipherBytes = a(plainBytes, entity);
                encodedCipherText = Base64.encodeToString(cipherBytes, Base64.DEFAULT);
            }
        } catch (CryptoInitializationException e) {
            Crashlytics.logException(e);
            throw new CryptoException(e);
        } catch (IOException e) {
            // The IOException catch also covers UnsupportedEncodingException from the "UTF-8"
            // lookup.
            Crashlytics.logException(e);
            throw new CryptoException(e);
        }
        return encodedCipherText;
    }

    /**
     * Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
     * neither catch handles, so it reaches the caller unchanged.
     */
    public String decrypt(String encodedCipherText) throws CryptoException, KeyChainException {
        String plainText = null;
        try {
            if (encodedCipherText != null) {
                byte[] cipherBytes = Base64.decode(encodedCipherText, Base64.DEFAULT);
                byte[] plainBytes = b(cipherBytes, entity);
                plainText = new String(plainBytes, "UTF-8");
            }
        } catch (CryptoInitializationException e) {
            Crashlytics.logException(e);
            throw new CryptoException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
            throw new CryptoException(e);
        }
        return plainText;
    }
}
