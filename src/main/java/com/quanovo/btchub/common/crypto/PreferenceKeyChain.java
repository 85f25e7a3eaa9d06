/*
 * Key chain that keeps a 16-byte cipher key in the "plain" preferences, stored as Base64 of the
 * bytes passed through a cipher built on a PasswordKeyChain. setPassword must run before any key
 * is loaded or created, because both paths go through that cipher. Loaded key bytes are cached in
 * fields until clearKeys zero-fills them and removes their preference entries. lK returns fresh
 * random 12-byte values on each call. All public methods synchronize on the instance.
 */
package com.quanovo.btchub.common.crypto;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.quanovo.btchub.App;
import com.facebook.android.crypto.keychain.SecureRandomFix;
import com.facebook.crypto.b_2;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;

public class PreferenceKeyChain implements com.facebook.crypto.a.a {
    private static final String CIPHER_KEY = "cipher_key";
    private static final String IV_KEY = "iv";
    /**
     * One shared constant, created with an empty string, passed on every call to the cipher in
     * this class.
     */
    private static final com.facebook.crypto.c entity;
    private static final SecureRandomFix secureRandomFix;
    private static final String TAG;
    /**
     * Null until setPassword runs, and replaced on each later call.
     */
    private b_2 cipher;
    @SuppressLint("TrulyRandom")
    private final SecureRandom random;
    private final boolean useFixedIv;
    private byte[] cipherKey;
    private byte[] macKey;
    private byte[] iv;
    private final SharedPreferences mSharedPreferences;
    private boolean cipherKeyLoaded;
    private boolean macKeyLoaded;
    private boolean ivLoaded;

    static {
        TAG = PreferenceKeyChain.class.getSimpleName();
        secureRandomFix = new SecureRandomFix();
        entity = new com.facebook.crypto.c("");
    }

    public PreferenceKeyChain(boolean useFixedIv) {
        this.random = new SecureRandom();
        this.mSharedPreferences = App.getContext().getSharedPreferences("plain", 0);
        this.useFixedIv = useFixedIv;
    }

    /**
     * Cached keys and stored entries are left as they are, so stored keys stay wrapped under the
     * password that created them. CryptoManager calls clearKeys first when the password actually
     * changes.
     */
    public synchronized void setPassword(String password) {
        this.cipher = new b_2(new PasswordKeyChain(password, false), new com.facebook.crypto.util.c());
    }

    @Override
    public synchronized byte[] lJ() throws KeyChainException {
        if (!this.cipherKeyLoaded) {
            this.cipherKey = loadOrCreateKey(CIPHER_KEY, 16);
        }
        this.cipherKeyLoaded = true;
        // A stored value that unwraps to a length other than 16 is cached, so every later call
        // throws until clearKeys runs.
        if (this.cipherKey.length != 16) {
            throw new KeyChainException(new StringBuilder().append("Wrong key length ").append(this.cipherKey.length).toString());
        }
        return this.cipherKey;
    }


    @Override
    public synchronized byte[] lK() throws KeyChainException {
        byte[] bytes;
        // With a fixed IV, the stored 12 bytes are still loaded and checked until clearKeys.
        // Each call gets 12 fresh random bytes.
        if (this.useFixedIv) {
            if (!this.ivLoaded) {
                this.iv = loadOrCreateKey("iv", 12);
            }
            this.ivLoaded = true;
            if (this.iv.length != 12) {
                throw new KeyChainException(new StringBuilder().append("Wrong length ").append(this.iv.length).toString());
            }
            secureRandomFix.zl();
            bytes = new byte[12];
            this.random.nextBytes(bytes);
        } else {
            secureRandomFix.zl();
            bytes = new byte[12];
            this.random.nextBytes(bytes);
        }
        return bytes;
    }

    /**
     * Zero-filling happens before the fields are set to null. Because lJ hands out the cached
     * array itself, any caller still holding it sees zeros after this call.
     */
    public synchronized void clearKeys() {
        this.cipherKeyLoaded = false;
        this.macKeyLoaded = false;
        this.ivLoaded = false;
        if (this.cipherKey != null) {
            Arrays.fill(this.cipherKey, (byte) 0);
        }
        if (this.macKey != null) {
            Arrays.fill(this.macKey, (byte) 0);
        }
        if (this.iv != null) {
            Arrays.fill(this.iv, (byte) 0);
        }
        this.cipherKey = null;
        this.macKey = null;
        this.iv = null;
        // commit writes synchronously, so a key generated right afterwards does not race with
        // these removals.
        SharedPreferences.Editor edit = this.mSharedPreferences.edit();
        edit.remove("cipher_key");
        edit.remove("mac_key");
        edit.remove(IV_KEY);
        edit.commit();
    }

    /**
     * A missing entry creates a new random key. An existing entry is Base64-decoded and passed to
     * cipher.b, which depends on the password that stored it. Both library exceptions become
     * KeyChainException carrying only their message.
     */
    private byte[] loadOrCreateKey(String prefKey, int length) throws KeyChainException {
        try {
            String string = this.mSharedPreferences.getString(prefKey, null);
            if (string == null) {
                return generateAndStoreKey(prefKey, length);
            }
            return this.cipher.b(decodeBase64(string), entity);
        } catch (CryptoInitializationException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new KeyChainException(e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new KeyChainException(e.getMessage());
        }
    }

    private byte[] generateAndStoreKey(String prefKey, int length) throws KeyChainException {
        try {
            secureRandomFix.zl();
            byte[] bytes = new byte[length];
            this.random.nextBytes(bytes);
            SharedPreferences.Editor edit = this.mSharedPreferences.edit();
            // The raw bytes are returned to the caller, while only the Base64 form of cipher.a's
            // output is saved in preferences.
            edit.putString(prefKey, encodeBase64(this.cipher.a(bytes, entity)));
            edit.commit();
            return bytes;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new KeyChainException(e.getMessage());
        } catch (CryptoInitializationException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new KeyChainException(e.getMessage());
        }
    }

    /**
     * Flag 0 is Base64.DEFAULT, matching the flag encodeBase64 uses.
     */
    private byte[] decodeBase64(String encoded) {
        if (encoded == null) {
            return null;
        }
        return Base64.decode(encoded, 0);
    }

    private String encodeBase64(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return Base64.encodeToString(bytes, 0);
    }
}
