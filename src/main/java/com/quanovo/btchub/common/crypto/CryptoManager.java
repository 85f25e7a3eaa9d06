/*
 * Process-wide singleton that picks an encryption state at startup and routes string encryption
 * and decryption by that state. The constructor reads the "plain" preferences, moves a legacy
 * "pin" hash to "password_key", and then either marks the key as unknown or unlocks with the
 * default password. Unlocking installs that password into the shared PreferenceKeyChain, which
 * wraps the stored keys, and StringCryptor works over those keys. Any KeyChainException during
 * encrypt or decrypt wipes the preferences and reinstalls the default password. The state field is
 * read and written under the instance lock, while the listener list is not synchronized.
 */
package com.quanovo.btchub.common.crypto;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.crashlytics.android.Crashlytics;
import com.facebook.crypto.exception.KeyChainException;

import java.util.ArrayList;
import java.util.List;

public class CryptoManager {
    private static final String TAG = CryptoManager.class.getSimpleName();

    /**
     * Values for state; the initial value 0 matches none of them, so stateName reports it as
     * "unknown" and encrypt or decrypt throw for it.
     */
    private static final int ENCRYPTION_DISABLED_STATE = 1;
    private static final int ENCRYPTION_ENABLED_DEFAULT_KEY_STATE = 2;
    private static final int ENCRYPTION_ENABLED_KEY_NOT_KNOWN_STATE = 3;
    private static final int ENCRYPTION_ENABLED_USER_KEY_STATE = 4;
    private static CryptoManager instance;
    private final List<CryptoListener> listeners;
    private final PreferenceKeyChain keyProvider;
    private final SharedPreferences mSharedPreferences;
    private final StringCryptor stringCipher;

    private int state;

    public static synchronized CryptoManager getInstance() {
        if (instance == null) {
            instance = new CryptoManager();
        }
        return instance;
    }

    private CryptoManager() {
        this.listeners = new ArrayList<>();
        this.state = 0;
        // Mode 0 is MODE_PRIVATE. PreferenceKeyChain opens the same "plain" file, so clearing it
        // here also erases the stored cipher key and IV.
        this.mSharedPreferences = App.getContext().getSharedPreferences("plain", 0);
        // The key chain has no password, and so cannot load keys, until setPassword or
        // storePassword runs below.
        this.keyProvider = new PreferenceKeyChain(true);
        this.stringCipher = new StringCryptor(this.keyProvider);
        // Migrate the legacy "pin" preference to "password_key"
        if (!this.mSharedPreferences.contains("password_key")) {
            if (this.mSharedPreferences.contains("pin")) {
                this.mSharedPreferences.edit().putString("password_key", this.mSharedPreferences.getString("pin", "")).apply();
            }
        }
        // On a first launch there is no "password_key" and the flag is false, so storePassword
        // runs. On the next launch the stored hash matches and only setPassword runs, leaving the
        // existing wrapped keys in place. Both paths end in state 2.
        if (this.mSharedPreferences.getBoolean("password_enabled_key", false)) {
            setState(ENCRYPTION_ENABLED_KEY_NOT_KNOWN_STATE);
        } else {
            String password = new DefaultPasswordProvider().getPassword();
            if (this.mSharedPreferences.getString("password_key", "").length() == 0) {
                storePassword(password);
            } else if (checkPassword(password)) {
                this.keyProvider.setPassword(password);
            } else {
                // A stored hash that does not match the default password means the stored keys
                // cannot be used, so every preference is wiped and a fresh default password is
                // stored.
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("<init>: not correct password, clear preferences"));
                Log.e(TAG, "<init>: not correct password, clear preferences");
                clearPassword();
            }
            setState(ENCRYPTION_ENABLED_DEFAULT_KEY_STATE);
            notifyUnlocked();
        }
    }

    /**
     * editor.clear removes every entry in "plain", including "password_enabled_key" and the
     * wrapped keys. storePassword then reinstalls the default password, so the manager is usable
     * afterwards with newly generated keys.
     */
    public void clearPassword() {
        Log.d(TAG, "clearPIN");
        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        editor.clear();
        // commit writes synchronously, so the cleared file is saved before storePassword writes
        // the new hash.
        editor.commit();
        storePassword(new DefaultPasswordProvider().getPassword());
        setState(ENCRYPTION_ENABLED_DEFAULT_KEY_STATE);
        notifyCleared();
    }

    public synchronized boolean isKeyMissing() {
        return this.state == ENCRYPTION_ENABLED_KEY_NOT_KNOWN_STATE;
    }

    /**
     * Fails in state 3 because the key chain has no password then. Otherwise lJ loads or creates
     * the 16-byte cipher key, and flag 0 (Base64.DEFAULT) adds a trailing line break to the text.
     */
    public String getEncodedCipherKey() throws KeyChainException {
        if (isKeyMissing()) {
            throw new KeyChainException("No key loaded");
        }
        return Base64.encodeToString(this.keyProvider.lJ(), 0);
    }

    public String encrypt(String value) throws CryptoException {
        if (value == null) {
            return null;
        }
        try {
            int currentState;
            synchronized (this) {
                // The state is copied under the lock so the switch acts on a single value even if
                // setState runs at the same time.
                currentState = this.state;
            }
            switch (currentState) {
                case ENCRYPTION_DISABLED_STATE:
                    // State 1 passes the value through unchanged.
                    break;
                case ENCRYPTION_ENABLED_DEFAULT_KEY_STATE:
                case ENCRYPTION_ENABLED_USER_KEY_STATE:
                    return this.stringCipher.encrypt(value);
                case ENCRYPTION_ENABLED_KEY_NOT_KNOWN_STATE:
                    throw new CryptoException(new StringBuilder().append("encrypt tried with no key loaded, value ").append(value).toString());
                default:
                    throw new CryptoException(new StringBuilder().append("unknown CryptoState ").append(currentState).toString());
            }
            return value;
        } catch (KeyChainException e) {
            clearPassword();
            Log.e(TAG, "Wrong key used, clearPIN", e);
            throw new CryptoException(e);
        }
    }

    public String decrypt(String encryptedValue) throws CryptoException {
        if (encryptedValue == null) {
            return null;
        }
        try {
            int currentState;
            synchronized (this) {
                currentState = this.state;
            }
            switch (currentState) {
                case ENCRYPTION_DISABLED_STATE:
                    break;
                case ENCRYPTION_ENABLED_DEFAULT_KEY_STATE:
                case ENCRYPTION_ENABLED_USER_KEY_STATE:
                    return this.stringCipher.decrypt(encryptedValue);
                case ENCRYPTION_ENABLED_KEY_NOT_KNOWN_STATE:
                    throw new CryptoException(new StringBuilder().append("decrypt tried with no key loaded, encryptedValue ").append(encryptedValue).toString());
                default:
                    throw new CryptoException(new StringBuilder().append("unknown CryptoState ").append(currentState).toString());
            }
            return encryptedValue;
        } catch (KeyChainException e) {
            clearPassword();
            Log.e(TAG, "Wrong key used, clearPIN", e);
            throw new CryptoException(e);
        }
    }

    /**
     * Null is ignored and duplicates are kept, so a listener added twice is notified twice.
     * removeListener drops only the first matching entry.
     */
    public void addListener(CryptoListener cryptoListener) {
        if (cryptoListener != null) {
            this.listeners.add(cryptoListener);
        }
    }

    public void removeListener(CryptoListener cryptoListener) {
        this.listeners.remove(cryptoListener);
    }

    private void notifyCleared() {
        // A listener that adds or removes listeners inside its callback causes a
        // ConcurrentModificationException from this loop.
        for (CryptoListener listener : this.listeners) {
            listener.onCleared();
        }
    }

    private void notifyUnlocked() {
        for (CryptoListener listener : this.listeners) {
            listener.onUnlocked();
        }
    }

    /**
     * Synchronized so that writes pair with the locked reads in isKeyMissing, encrypt and decrypt.
     */
    private synchronized void setState(int newState) {
        Log.d(TAG, "CryptoState: " + stateName(this.state) + " -> " + stateName(newState));
        this.state = newState;
    }

    private String stateName(int cryptoState) {
        switch (cryptoState) {
            case ENCRYPTION_DISABLED_STATE:
                return "NO_ENCRYPTION";
            case ENCRYPTION_ENABLED_DEFAULT_KEY_STATE:
                return "HARD_CODED_PASSWORD";
            case ENCRYPTION_ENABLED_KEY_NOT_KNOWN_STATE:
                return "PASSWORD_BUT_NOT_KNOWN";
            case ENCRYPTION_ENABLED_USER_KEY_STATE:
                return "PASSWORD_AND_KNOWN";
            default:
                return "unknown";
        }
    }

    /**
     * Keys are cleared before the password changes because the stored keys were wrapped under the
     * old password, and the new cipher could not unwrap them. Fresh keys are generated on the next
     * lJ call.
     */
    private void storePassword(String password) {
        this.keyProvider.clearKeys();
        this.keyProvider.setPassword(password);
        SharedPreferences.Editor edit = this.mSharedPreferences.edit();
        edit.putString("password_key", DeviceUtils.sha256Base64(password));
        edit.commit();
    }

    /**
     * An empty stored hash never matches, so a missing hash counts as a wrong password.
     */
    private boolean checkPassword(String password) {
        String string = this.mSharedPreferences.getString("password_key", "");
        if (string.length() == 0) {
            return false;
        }
        return string.equals(DeviceUtils.sha256Base64(password));
    }
}
