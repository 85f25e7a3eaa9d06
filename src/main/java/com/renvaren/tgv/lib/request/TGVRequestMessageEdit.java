package com.renvaren.tgv.lib.request;

/**
 * The engine asks the host to let the user edit and send an e-mail with the given attachments.
 */
public class TGVRequestMessageEdit extends TGVRequestResultEvent
{
    private final String[] attachments;
    private final String[] mimeTypes;
    private final String to;
    private final String cc;
    private final String bcc;
    private final String subject;
    private final String message;

    public TGVRequestMessageEdit(Object source, int requestId, String[] attachments,
            String[] mimeTypes, String to, String cc, String bcc, String subject, String message)
    {
        super(source, requestId);
        this.attachments = attachments;
        this.mimeTypes = mimeTypes;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.message = message;
    }

    /**
     * @return the paths of the files to attach, possibly none.
     */
    public String[] getAttachments()
    {
        return attachments;
    }

    /**
     * @return the MIME type of each attachment, in the same order.
     */
    public String[] getMimeTypes()
    {
        return mimeTypes;
    }

    /**
     * @return comma separated addresses, or null.
     */
    public String getTo()
    {
        return to;
    }

    public String getCc()
    {
        return cc;
    }

    public String getBcc()
    {
        return bcc;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getMessage()
    {
        return message;
    }
}
