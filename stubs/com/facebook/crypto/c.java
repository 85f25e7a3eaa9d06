// Stand-in for Conceal's Entity (com.facebook.crypto.c, obfuscated name): a name bound into each cipher text.
package com.facebook.crypto;

import java.nio.charset.Charset;

public class c {
    private final String name;

    public c(String name) {
        this.name = name;
    }

    byte[] getBytes() {
        return name.getBytes(Charset.forName("UTF-16"));
    }
}
