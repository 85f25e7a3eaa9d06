package com.renvaren.tgv.lib.request;

/**
 * The engine asks for an image to insert; the response is the path of the image file.
 */
public class TGVRequestGetImage extends TGVRequestResultEvent
{
    private final TGVRequestImageType imageType;

    public TGVRequestGetImage(Object source, int requestId, TGVRequestImageType imageType)
    {
        super(source, requestId);
        this.imageType = imageType;
    }

    public TGVRequestImageType getImageType()
    {
        return imageType;
    }
}
