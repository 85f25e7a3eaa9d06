/*
 * Derives 16 key bytes from a password with PBKDF2 and a constant salt, and supplies 12-byte IV
 * bytes that are either a decoded constant or fresh random bytes. PreferenceKeyChain creates one
 * of these per password, with useFixedIv false, to wrap its stored keys. No state is kept apart
 * from the password and the flag.
 */
package com.quanovo.btchub.common.crypto;

import android.os.Build;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.facebook.android.crypto.keychain.SecureRandomFix;
import com.facebook.crypto.exception.KeyChainException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordKeyChain implements com.facebook.crypto.a.a {
    private static final String CIPHER_SALT_BASE64 = "G0UckPhhn6SsOziS";
    private static final SecureRandomFix secureRandomFix;
    private final SecureRandom random;
    private final boolean useFixedIv;
    private final String mPassword;

    static {
        secureRandomFix = new SecureRandomFix();
    }

    public PasswordKeyChain(String password, boolean useFixedIv) {
        this.random = new SecureRandom();
        this.useFixedIv = useFixedIv;
        this.mPassword = password;
    }

    @Override
    public byte[] lJ() throws KeyChainException {
        return deriveKey(Base64.decode(CIPHER_SALT_BASE64, 0), 16);
    }

    @Override
    public byte[] lK() throws KeyChainException {
        byte[] bytes;
        // When true, every call returns the same decoded constant. Otherwise each call returns 12
        // new random bytes.
        if (this.useFixedIv) {
            bytes = Base64.decode("90lc4w4YXoBF01WL", 0);
        } else {
            secureRandomFix.zl();
            bytes = new byte[12];
            this.random.nextBytes(bytes);
        }
        return bytes;
    }

    private byte[] deriveKey(byte[] salt, int keyLength) throws KeyChainException {
        byte[] encoded;
        try {
            SecretKeyFactory keyFactory;
            // On Android, the "And8bit" variant keeps the pre-API-19 behaviour of using only the
            // low 8 bits of each password char, so a password yields the same key on every API
            // level.
            if (Build.VERSION.SDK_INT >= 19) {
                keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
            } else {
                keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            }
            // Runs 10000 iterations, and the requested length is in bits: a keyLength of 16 asks
            // for 16 * 8 = 128 bits, which is 16 bytes.
            encoded = keyFactory.generateSecret(new PBEKeySpec(this.mPassword.toCharArray(), salt, 10000, keyLength * 8)).getEncoded();
            if (encoded.length != keyLength) {
                throw new KeyChainException("Wrong key length " + encoded.length);
            }
            return encoded;
        } catch (InvalidKeySpecException e) {
            Crashlytics.logException(e);
            throw new KeyChainException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.logException(e);
            throw new KeyChainException(e.getMessage());
        }
    }
}
