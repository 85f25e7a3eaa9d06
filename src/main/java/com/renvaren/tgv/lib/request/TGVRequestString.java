package com.renvaren.tgv.lib.request;

/**
 * The engine asks the user for a string; the response is the string.
 */
public class TGVRequestString extends TGVRequestResultEvent
{
    private final String caption;
    private final String defaultString;
    private final int maxChar;
    private final boolean multiline;
    private final boolean secret;

    public TGVRequestString(Object source, int requestId, String caption, String defaultString,
            int maxChar, boolean multiline, boolean secret)
    {
        super(source, requestId);
        this.caption = caption;
        this.defaultString = defaultString;
        this.maxChar = maxChar;
        this.multiline = multiline;
        this.secret = secret;
    }

    public String getCaption()
    {
        return caption;
    }

    public String getDefaultString()
    {
        return defaultString;
    }

    /**
     * @return the longest string allowed, 0 for no limit.
     */
    public int getMaxChar()
    {
        return maxChar;
    }

    public boolean getMultiline()
    {
        return multiline;
    }

    /**
     * @return true when the string is a secret, such as a password, and must not be shown.
     */
    public boolean getSecret()
    {
        return secret;
    }
}
