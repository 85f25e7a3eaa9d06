package com.quanovo.btchub.myfiles.accessadapters;

/**
 * Exception that is thrown if the communication with the cloud service was not successful.
 */
public class CommunicationException extends Exception {
    private static final long serialVersionUID = 5139582244488912117L;

    public CommunicationException(String message) {
        super(message);
    }

    /**
     * Wraps library-specific failures so callers only handle one checked type.
     */
    public CommunicationException(Throwable cause) {
        super(cause);
    }
}
