/*
 * Gives native code a C-style file API (open, read, write, seek, size, close) over Android content
 * URIs, raw resources and packaged assets. fileOpen picks the source from the path prefix or
 * extension and wraps the result in an AssetStream, which records size, MIME type and a logical
 * offset that fileRead, fileSeek and fileClose keep in step. Seeking relies on the mark set at
 * open time: backward moves reset to the start and skip forward again. The constructor runs native
 * setup, and every other method works on AssetStream objects returned by fileOpen.
 */
package com.renvaren.tgv.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TGVFile
{
	/**
	 * Buffer size in bytes for content output streams, and for content input streams when no file
	 * descriptor gave a stat size.
	 */
	private final static int
		BUFFERED_STREAM_SIZE				= 4096;

	//fseek aliases
	public final static int
	    SEEK_SET							= 0,
	    SEEK_CUR							= 1,
	    SEEK_END							= 2;

	// URL schemes
	private static final String 
		contentScheme = "content://",
		contentPrefix = "/content/",
		resourcePrefix = "/resources/",
		debugTag = "TGVFile.java";

	// application context												
	private Context context;

	/**
	 * The stored context supplies the content resolver, resources and assets that fileOpen uses;
	 * initFile is native setup run once per instance.
	 */
	public TGVFile(Context aContext)
	{
        context = aContext;

		// initialise file system
		initFile();
	}
	
	// open an asset as a stream
	public AssetStream fileOpen(String pszName, int flags)
	{
        // Returns null when the path matches no source, the open throws, or a content mode is
        // refused; on success the logical offset is 0 and, for input, the mark sits at the start.
        AssetStream stream = null;
        InputStream is = null;
        OutputStream os = null;
        
        try
        {
            stream = new AssetStream();

            if (pszName.startsWith(contentPrefix))
            {
                String uriString;
                
                uriString = contentScheme + pszName.substring((contentScheme.length() - 1), pszName.lastIndexOf('/'));
            
                Uri uri = Uri.parse(uriString);
                ContentResolver resolver = context.getContentResolver();
                
                String mode = "r";
                // The SEEK_* values double as open flags here: exactly 0 reads, any value with bit
                // 0 set writes (with 't' added when bit 0x200 is also set), and other nonzero
                // values such as 2 are refused.
                if (flags == TGVFile.SEEK_SET)
                    mode = "r";
                else if ((flags & TGVFile.SEEK_CUR) != 0)
                {
                    mode = "w";
                    if ((flags & 0x200) != 0)
                        mode += 't';
                }
                else
                {
                    TGVLog.d(debugTag, "Can't open content file as read/write");
                    return null;
                }
                
                // The descriptor is opened only to learn the size and is closed at once; the
                // streams used for I/O are opened separately below.
                ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, mode);
                long statSize = 0;
                if (pfd != null)
                {
                    statSize = pfd.getStatSize();
                    pfd.close();
                }
                
                String fileType = resolver.getType(uri);
                stream.setType(fileType);
                TGVLog.d(debugTag, "opening as a content file:" + uriString);
                int bufferSize = BUFFERED_STREAM_SIZE;
                if (flags == TGVFile.SEEK_SET)
                {
                    // For reads the buffer is sized to the stat size cast to int when a descriptor
                    // was obtained; otherwise it stays at BUFFERED_STREAM_SIZE.
                    if (pfd != null)
                        bufferSize = (int)statSize;
                    
                    is = resolver.openInputStream(uri);
                    is = new BufferedInputStream(is, bufferSize);
                }
                else
                {
                    os = new BufferedOutputStream(resolver.openOutputStream(uri), BUFFERED_STREAM_SIZE);
                }
            }
            else if (pszName.startsWith(resourcePrefix))
            {
                String strName;
                String resourceName;
                
                // The resource name is the last path segment with '.' and '-' turned into '_' and
                // lowercased, e.g. "/resources/Map-Data.bin" looks up raw resource "map_data_bin";
                // an identifier of 0 means no such resource.
                strName = pszName.substring(pszName.lastIndexOf('/') + 1);
                resourceName = strName.replace('.', '_');
                resourceName = resourceName.replace('-', '_');
                resourceName = resourceName.toLowerCase();
                final Resources resources = this.context.getResources();
                
                final int fileId = resources.getIdentifier(resourceName, "raw", context.getPackageName());
                if (fileId == 0)
                {
                    return null;
                }
                is = resources.openRawResource(fileId);
            }
            else if (pszName.contains(".mcf") || pszName.contains(".jpg") || pszName.contains(".bks") ||
                     pszName.contains(".vcf")|| pszName.contains(".png") || pszName.contains(".aff") ||
                     pszName.contains(".dic"))
            {
                String strName;
                
                // Names reach here if they contain a listed extension anywhere in the string; the
                // directory part is dropped and the bare name is opened from the asset root in
                // random-access mode.
                strName = pszName.substring(pszName.lastIndexOf('/') + 1);
                TGVLog.d(debugTag, "opening as an asset");
                is = this.context.getAssets().open(strName, AssetManager.ACCESS_RANDOM);
            }
            else
                // not a content file or resource
                return null;
            
            // Write-only content streams have no input stream, so they keep size 0 and no mark.
            stream.setStreams(is, os);
            if (is != null)
            {
                // Size is what available() reports right after opening; setMark must follow
                // setStreams because it marks the input stream with that size as read limit, which
                // fileSeek depends on to get back to byte 0.
                stream.setSize(is.available());
                stream.setMark();
                TGVLog.d(debugTag, "is.markSupported():" + is.markSupported()); 
            }
            
            TGVLog.d(debugTag, "File length is " + stream.getSize());
        }
        catch (Exception e)
        {
            // Any exception in the branches above gives a null result, after closing an input
            // stream already opened.
            TGVLog.d(debugTag, "Error in Resource open: " + e);
            stream = null;
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException ce)
                {
                }
            }
        }
        
        return stream;
  }
	
	/**
	 * Closes whichever streams exist; returns 0, or -1 if a close throws.
	 */
	public int fileClose(AssetStream stream)
	{		
		int result;
		
	    InputStream is = stream.getInputStream();
	    OutputStream os = stream.getOutputStream();
	    
		try
		{		
			if (is != null)
				is.close();
			
			if (os != null)
				os.close();
			
            result = 0;
        }
        catch (IOException e)
        {
			TGVLog.d(debugTag, "Error in Resource Close");
            
            result = -1;
        }
        
        return result;
    }
	
	/**
	 * Makes a single read call, so it may return fewer bytes than asked; end of stream and
	 * zero-length reads both give 0, and -1 means no input stream or an I/O error.
	 */
	public int fileRead(AssetStream stream, byte []pBytesStore, int numBytesToRead)
	{
		int bytesRead=0, i;

		InputStream is = stream.getInputStream();

		if (is == null)
		{
			return -1;
		}

	    try
	    {
	        i = is.read(pBytesStore, 0, numBytesToRead);
	        
	        if(i>0)
	        {
	            // The logical offset advances by the bytes actually read, keeping it in line with
	            // the stream for later seeks.
	            stream.setCurrentOffset(stream.getCurrentOffset() + i);
	            bytesRead = i;
	        }
	        else
	        {
	            bytesRead = 0;
	        }
	
	    }
	    catch (IOException e)
	    {
	    	TGVLog.d(debugTag, "Read Error in Resource: ");
	    	return -1;
	    }

		return bytesRead;
  }
	
	public String fileType(AssetStream stream)
	{
		// Return the MIME type associated with the stream
		return stream.getType();
	}
	
	/**
	 * Returns the new absolute offset or -1; only streams with an input side can seek, and the
	 * result is capped at the recorded size.
	 */
	public int fileSeek(AssetStream stream, int offset, int origin)
	{
		int result;
		
	    InputStream is = stream.getInputStream();
	    
		if (is != null)
		{
			int offsetFromStartOfFile = seek(stream, offset, origin);
		
			if (offsetFromStartOfFile < 0)
			{
				// A negative result may come after the stream was partly moved, so it is rewound
				// to the mark and skipped to currentOffset, which has not been changed.
				result = -1;
				// Restore original stream position if transitional offset is negative
				try
				{
					is.reset();
					is.skip(stream.getCurrentOffset());
				}
				catch (IOException e)
				{
					TGVLog.d(debugTag, "Cannot seek in Resource " + e);
				}
			}
			else
			{
				stream.setCurrentOffset(offsetFromStartOfFile);
				result = offsetFromStartOfFile;
			}
		}
		else
		{
			result = -1;
		}

		return result;
  }

	public int fileSize(AssetStream stream)
	{		
		// return the size of the stream
		return stream.getSize();
	}
	
  /**
   * Size comes from a read open and writability from a separate write open; when the write open
   * fails, bit 4 of attrib is set. Dates are always 0 and both opens are closed before returning,
   * so a path fileOpen does not recognise gives size 0 with bit 4 set.
   */
  public TGVSecureFS.fileProperties getFilePropertiesByPath(String path)
  {
    TGVSecureFS.fileProperties properties = new TGVSecureFS.fileProperties();
    
    AssetStream assetRead  = fileOpen(path,TGVFile.SEEK_SET);
    AssetStream assetWrite = fileOpen(path,TGVFile.SEEK_CUR);
    
    if (assetRead != null)
    {
      properties.size = assetRead.getSize();
    }
    else
    {
      properties.size = 0;
    }
    
    properties.modificationDate = 0;
    properties.accessDate       = 0;
    properties.creationDate     = 0;
    properties.attrib           = 0;
    
    // Are we readable or writable?
    if (assetWrite == null)
      properties.attrib |= 4;
    
    if (assetRead != null)
      fileClose(assetRead);
    if (assetWrite != null)
      fileClose(assetWrite);
    
    return properties;
  }
	
	/**
	 * Only content paths opened for writing have an output stream; writes go into its buffer and
	 * may not reach the target until fileClose. The full count is returned on success.
	 */
	public int fileWrite(AssetStream stream, byte buff[], int numBytesToWrite)
	{
		int result;
		
	    OutputStream os = stream.getOutputStream();
	    
		if (os == null)
		{
			return -1;
		}
    
        try
        {            
            os.write(buff, 0, numBytesToWrite);
            
		    result = numBytesToWrite;
		}
		catch (IOException e)
		{
            result = -1;
			TGVLog.d(debugTag, "Error in write");
		}
		
		return result;
	}
	
	// End exposed methods

	// This can be used to load a file into a byte array
	public ByteArrayInputStream loadToByteArrayInputStream(String pszName)
	{
		// Reads the whole file with one fileRead sized by the recorded size; if that read returns
		// fewer bytes the tail of the array stays zero. Returns null when the open or the read
		// fails.
		AssetStream stream = fileOpen(pszName, TGVFile.SEEK_SET);
		ByteArrayInputStream byteArrayIs = null;

		if (stream != null)
		{	
			byte[] storage = new byte[stream.getSize()];
			int bytesRead = fileRead(stream, storage, stream.getSize());
			
			if (bytesRead != -1)
			{
				byteArrayIs	= new ByteArrayInputStream(storage);
			}
			fileClose(stream);
		}
		return byteArrayIs;
	}
	
	/**
	 * Moves to an absolute offset with only reset and skip. Going backward resets to byte 0 and
	 * skips offset bytes: from 100 to 40, skip(40) gives 40. Going forward skips the difference:
	 * from 100 to 150 skips 50. A skip of 0 leaves the offset where it was, results above the size
	 * are capped to it, and an I/O error gives -1.
	 */
	private int moveOffset(AssetStream stream, int offset)
	{
		int offsetFromStartOfFile, originalOffset = stream.getCurrentOffset();

		InputStream is = stream.getInputStream(); 
		
		try
		{
			// The Stream only supports mark/reset, so we need to reset to start of stream, and skip to find new point
			if (offset < originalOffset)
			{
				is.reset();

				offsetFromStartOfFile = (int)is.skip(offset);

				// When a nonzero target skips nothing from the start, the stream is skipped back
				// to where it was and that offset is reported; a target of -10 from 10 ends at 10.
				if ((offset != 0) && (offsetFromStartOfFile == 0))
				{
					is.skip(originalOffset);
				
					offsetFromStartOfFile = originalOffset;
				}
			}
			else
			{	
				// Otherwise skip from where we are (which should be the expected place !)
				int offsetChange = offset - originalOffset;
				
				offsetChange = (int)is.skip(offsetChange);
				
				if (offsetChange > 0)
				{
					offsetFromStartOfFile = originalOffset + offsetChange;
				}
				else
				{
					offsetFromStartOfFile = originalOffset;
				}
			}
			
			if (offsetFromStartOfFile > stream.getSize())
			{
				offsetFromStartOfFile = stream.getSize();
			}
		}
		catch (IOException e)
		{
			offsetFromStartOfFile = -1;

			TGVLog.d(debugTag, "Seek Error in Resource: " + e);
		}
					
		return offsetFromStartOfFile;
	}

	/**
	 * Turns origin and offset into an absolute target for moveOffset. SEEK_SET rejects negative
	 * offsets and SEEK_END positive ones with -1; SEEK_END counts back from the recorded size
	 * (size 100, offset -10 gives 90); SEEK_CUR passes current plus offset with no sign check.
	 * Unknown origins give -1.
	 */
	private int seek(AssetStream stream, int offset, int origin)
	{
		int offsetFromStartOfFile;
		
		if (origin == TGVFile.SEEK_SET)
		{
		    if (offset < 0)
		        offsetFromStartOfFile = -1;
		    else
		        offsetFromStartOfFile = moveOffset(stream, offset);
		}
		else if (origin == TGVFile.SEEK_CUR)
		{
			offsetFromStartOfFile = moveOffset(stream, stream.getCurrentOffset() + offset);
		}
		else if (origin == TGVFile.SEEK_END)
		{
		    if (offset > 0)
		        offsetFromStartOfFile = -1;
	        else
			    offsetFromStartOfFile = moveOffset(stream, stream.getSize() + offset);
		}
		else
		{
			offsetFromStartOfFile = -1;
		}

		return offsetFromStartOfFile;
	}
	
	private void closeResources()
	{
		// Free up any resources in the native code
		TGVLog.d(debugTag, "closeResources called");
	    freeResources();
	}
	
	/**
	 * Per-open state: the stream pair, the MIME type (set only for content paths, otherwise null),
	 * the size from available() and a logical offset kept here because the streams do not report
	 * their position.
	 */
	private class AssetStream
	{
	    InputStream inputStream;
	    OutputStream outputStream;
		String fileType;
		int fileSize = 0;
		int currentOffset = 0;

		void setStreams(InputStream input, OutputStream output)
		{
		    inputStream = input;
		    outputStream = output;
		}
		
		InputStream getInputStream()
		{
		    return inputStream;
		}

		OutputStream getOutputStream()
		{
		    return outputStream;
		}

		void setSize(int size)
		{
			fileSize = size;
		}

		int getSize()
		{
			return fileSize;
		}

		void setType(String type)
		{
			fileType = type;
		}

		String getType()
		{
			return fileType;
		}
		
		void setCurrentOffset(int offset)
		{
			currentOffset = offset;
		}
		
		int getCurrentOffset()
		{
			return currentOffset;
		}
		
		void setMark()
		{
		    // The read limit equals the recorded size, so reset works while no more than that many
		    // bytes have been read since the mark.
		    inputStream.mark(fileSize);
		}
	}
	
	/* Native Methods */
	private native void initFile();

	private native void freeResources();
}
