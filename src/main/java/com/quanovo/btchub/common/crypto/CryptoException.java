/*
 * Checked exception for the crypto classes, built either around a cause or from a message.
 */
package com.quanovo.btchub.common.crypto;

public class CryptoException extends Exception {
    private static final long serialVersionUID = -5229842963724842483L;

    public CryptoException(Exception e) {
        super(e);
    }

    public CryptoException(String message) {
        super(message);
    }
}
