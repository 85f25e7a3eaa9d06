/*
 * Exception carrying a bridge error code and a message joined as the type's localized text, then
 * ": ", then the caller's detail; a null detail is appended as the word null.
 */
package com.quanovo.btchub.jsbridge;

public class JSBridgeException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String mDetailMessage;
    private final int mCode;

    public JSBridgeException(ErrorManager.ErrorType type, String detailMessage) {
        mDetailMessage = type.getLocalizedMessage() + ": " + detailMessage;
        mCode = type.getErrorCode();
    }

    public int getCode() {
        return mCode;
    }

    public String getDetailMessage() {
        return mDetailMessage;
    }
}
