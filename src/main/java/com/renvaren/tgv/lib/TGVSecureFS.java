package com.renvaren.tgv.lib;

/**
 * A secure file store the engine can use through {@link TGVFileSecure}. Subclasses need a public
 * no-argument constructor.
 */
public abstract class TGVSecureFS
{
    /**
     * Properties of one file; bit 4 of attrib marks a file that cannot be written.
     */
    public static class fileProperties
    {
        public int size;
        public long modificationDate;
        public long accessDate;
        public long creationDate;
        public int attrib;
    }

    public abstract boolean isSecurePath(String path);

    public abstract String getSecurePath();

    public abstract String[] getDirectoryListing(String path);

    public abstract fileProperties getFileProperties(String path);

    public abstract boolean fileCopy(String fileToCopy, String copyLocation);

    public abstract boolean fileDelete(String path);

    public abstract boolean fileExists(String path);

    public abstract boolean fileOpen(String path, int mode);

    public abstract boolean fileClose();

    public abstract int fileRead(byte[] dstBuffer, int bytesToRead);

    public abstract int fileWrite(byte[] srcBuffer, int bytesToWrite);

    public abstract int fileSeek(int offset, int seekWhence);

    public abstract boolean fileFlush();

    public abstract boolean fileTruncate(int newSize);

    public abstract int fileSize();
}
