// Stand-in for Conceal's Crypto (com.facebook.crypto.b_2, obfuscated name): AES-128-GCM through javax.crypto,
// output is the IV followed by cipher text and tag, the entity name is the associated data.
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class b_2 {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private final com.facebook.crypto.a.a keyChain;

    /**
     * The native library argument is ignored; Conceal's Crypto uses it to load and check its
     * native code.
     */
    public b_2(com.facebook.crypto.a.a keyChain, com.facebook.crypto.util.c nativeLibrary) {
        this.keyChain = keyChain;
    }

    /** Encrypts. */
    public byte[] a(byte[] plain, c entity) throws KeyChainException, CryptoInitializationException, IOException {
        byte[] iv = keyChain.lK();
        byte[] out = run(Cipher.ENCRYPT_MODE, iv, entity, plain, 0, plain.length);
        // Output starts straight with the IV; Conceal writes a version byte and a cipher id byte
        // before it, so cipher texts of the two can't be exchanged.
        byte[] result = new byte[IV_LENGTH + out.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(out, 0, result, IV_LENGTH, out.length);
        return result;
    }

    /** Decrypts what a() wrote; a wrong key or altered data throws IOException. */
    public byte[] b(byte[] cipherText, c entity) throws KeyChainException, CryptoInitializationException, IOException {
        if (cipherText == null || cipherText.length < IV_LENGTH + TAG_BITS / 8) {
            throw new IOException("Cipher text too short");
        }
        byte[] iv = Arrays.copyOfRange(cipherText, 0, IV_LENGTH);
        return run(Cipher.DECRYPT_MODE, iv, entity, cipherText, IV_LENGTH, cipherText.length - IV_LENGTH);
    }

    private byte[] run(int mode, byte[] iv, c entity, byte[] data, int offset, int length)
            throws KeyChainException, CryptoInitializationException, IOException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.lJ(), "AES"), new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(entity.getBytes());
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
        try {
            return cipher.doFinal(data, offset, length);
        } catch (AEADBadTagException e) {
            throw new IOException("Cipher text was altered or the key is wrong", e);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
