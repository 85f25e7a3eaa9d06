/*
 * Checked exception with no constructors of its own, so it carries no message.
 */
package com.quanovo.btchub.api2.exceptions;

public class HubAPIexception extends Exception 
{
    private static final long serialVersionUID = -2307061417353036431L;
}
