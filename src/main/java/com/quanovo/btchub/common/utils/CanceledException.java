/*
 * Checked exception reporting that a running operation was cancelled, carrying only a message.
 */
package com.quanovo.btchub.common.utils;

public class CanceledException extends Exception
{
    private static final long serialVersionUID = 7537185244733953160L;

    public CanceledException(String msg)
    {
        super(msg);
    }
}
