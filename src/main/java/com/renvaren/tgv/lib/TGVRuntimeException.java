package com.renvaren.tgv.lib;

/**
 * Thrown when the native layer is in a state the wrapper cannot work with.
 */
public class TGVRuntimeException extends RuntimeException
{
    public TGVRuntimeException(String message)
    {
        super(message);
    }
}
