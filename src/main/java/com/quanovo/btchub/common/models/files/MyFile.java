/*
 * Wraps a file path together with a directory flag, modification time and length captured at
 * construction, so these answers come from memory rather than the file system. It also carries an
 * optional list of ids for the file's ancestors and itself, whose last entry is this file's id.
 * getParentFile builds a parent wrapper by dropping that last id. writeToParcel writes five values
 * in the order the private Parcel constructor reads them back.
 */
package com.quanovo.btchub.common.models.files;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for {@link File} that is Serializable and Parcelable and caches
 * some basic file attributes.
 */
public class MyFile extends File implements Parcelable {
    private static final long serialVersionUID = -6074462972548336368L;

    private final boolean mDirectory;
    private final long mLastModified;
    private final long mLength;
    private List<String> mFileIdParentPath;

    /**
     * Takes a snapshot of the given file's attributes now. When the file is already a MyFile its
     * id path list is shared by reference, not copied.
     */
    public MyFile(File file) {
        this(file.getAbsolutePath(), file.isDirectory(), file.lastModified(),
                file.length(), (file instanceof MyFile) ?
                        ((MyFile) file).mFileIdParentPath : null);
    }

    public MyFile(String absolutePath, boolean isDir, long lastModified,
            long length) {
        this(absolutePath, isDir, lastModified, length, null);
    }

    public MyFile(String absolutePath, boolean isDir, long lastModified,
            long length, List<String> parentIdPath) {
        super(absolutePath);
        mDirectory = isDir;
        mLastModified = lastModified;
        mLength = length;
        mFileIdParentPath = parentIdPath;
    }

    @Override
    public boolean isDirectory() {
        return mDirectory;
    }

    @Override
    public long lastModified() {
        return mLastModified;
    }

    @Override
    public long length() {
        // -2 means no cached length; ask the file system instead.
        return mLength == -2 ? super.length() : mLength;
    }

    public String getFileId() {
        // Returns the last element of the id path, which is this file's own id.
        return mFileIdParentPath != null ?
                mFileIdParentPath.get(mFileIdParentPath.size() - 1) : null;
    }

    public List<String> getParentIdPath() {
        // Returns a copy, so callers cannot change this object's list through the result.
        return mFileIdParentPath != null ?
                new ArrayList<String>(mFileIdParentPath) : null;
    }

    @Override
    public File getParentFile() {
        final MyFile parentFile;

        String parentPath = super.getParent();
        if (parentPath != null) {
            final List<String> parentIdPath;

            if (mFileIdParentPath != null) {
                parentIdPath = new ArrayList<String>(mFileIdParentPath);
                // Drops the last id only while more than one remains, so a single-entry path is
                // handed to the parent unchanged.
                if (parentIdPath.size() > 1) {
                    parentIdPath.remove(mFileIdParentPath.size() - 1);
                }
            }
            else {
                parentIdPath = null;
            }
            // The parent is marked as a directory, its modification time is read from disk now,
            // and its length is set to -2 so length() falls back to the file system.
            parentFile = new MyFile(parentPath, true,
                    new File(parentPath).lastModified(), -2, parentIdPath);
        }
        else {
            parentFile = null;
        }

        return parentFile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAbsolutePath());
        dest.writeValue(Boolean.valueOf(isDirectory()));
        dest.writeLong(mLastModified);
        dest.writeLong(mLength);
        dest.writeValue(mFileIdParentPath);
    }

    public static final Parcelable.Creator<MyFile> CREATOR =
            new Parcelable.Creator<MyFile>() {
                @Override
                public MyFile createFromParcel(Parcel source) {
                    return new MyFile(source);
                }

                @Override
                public MyFile[] newArray(int size) {
                    return new MyFile[size];
                }
            };

    @SuppressWarnings("unchecked")
    private MyFile(Parcel source) {
        // Reads in the exact order writeToParcel wrote: path, directory flag, modification time,
        // length, id list.
        this(source.readString(), ((Boolean) source.readValue(null))
                        .booleanValue(), source.readLong(), source.readLong(),
                (List<String>) source.readValue(null));
    }

}
