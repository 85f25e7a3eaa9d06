package com.renvaren.tgv.lib.request;

/**
 * The engine hands a saved document to the host, which stores it and answers with the file name
 * it now has.
 */
public class TGVRequestUploadDocument extends TGVRequestResultEvent
{
    private final String fileNameTemp;
    private final String fileNameOriginal;
    private final TGVRequestUploadDocumentType type;

    public TGVRequestUploadDocument(Object source, int requestId, String fileNameTemp,
            String fileNameOriginal, TGVRequestUploadDocumentType type)
    {
        super(source, requestId);
        this.fileNameTemp = fileNameTemp;
        this.fileNameOriginal = fileNameOriginal;
        this.type = type;
    }

    /**
     * @return the path of the file the engine saved the document to.
     */
    public String getFileNameTemp()
    {
        return fileNameTemp;
    }

    /**
     * @return the path the document was opened from.
     */
    public String getFileNameOriginal()
    {
        return fileNameOriginal;
    }

    public TGVRequestUploadDocumentType getType()
    {
        return type;
    }

    /**
     * Sets the file name the document has now; it is the response to the request.
     */
    public void setFileNameNew(String fileNameNew)
    {
        setResponse(fileNameNew);
    }
}
