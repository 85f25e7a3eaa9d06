package com.quanovo.btchub.api2.exceptions;

/**
 * Thrown while an API error is turned into a message when the failure needs an authentication
 * step instead: the type (11 sign-out, 12 password change, 13 SAML sign-in, 14 sign-in again, 15
 * too many devices, ...) tells ApiErrorHandler which one.
 */
public class AuthenticationErrorException extends Exception
{
    private final int type;

    public AuthenticationErrorException(int type)
    {
        super("Authentication error type " + type);
        this.type = type;
    }

    public int getType()
    {
        return type;
    }
}
