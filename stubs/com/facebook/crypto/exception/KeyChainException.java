// Stand-in for Conceal's KeyChainException (com.facebook.crypto.exception).
package com.facebook.crypto.exception;

public class KeyChainException extends Exception {
    public KeyChainException(String message) {
        super(message);
    }
}
