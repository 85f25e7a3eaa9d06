// Stand-in for Conceal's SystemNativeCryptoLibrary (com.facebook.crypto.util.c): the stand-in Crypto uses javax.crypto, nothing native.
package com.facebook.crypto.util;

public class c {
}
