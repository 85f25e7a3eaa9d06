// Stand-in for Conceal's KeyChain (com.facebook.crypto.a.a, obfuscated name): cipher key and IV source.
package com.facebook.crypto.a;

import com.facebook.crypto.exception.KeyChainException;

public interface a {
    /** The 16-byte cipher key. */
    byte[] lJ() throws KeyChainException;

    /** A 12-byte IV for the next encryption. */
    byte[] lK() throws KeyChainException;
}
