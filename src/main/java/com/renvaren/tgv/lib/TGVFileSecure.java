/*
 * Wraps one instance of a TGVSecureFS subclass, created by reflection through its no-argument
 * constructor, and forwards each call to it unchanged. Reflection failures become a plain
 * Exception whose message names the cause. The read, write, seek, flush, truncate, size and close
 * calls take no path or handle, so any notion of a current file lives in the wrapped object.
 */
package com.renvaren.tgv.lib;

public class TGVFileSecure
{
  private          TGVSecureFS          secureObject  = null;
  private          Class<? extends TGVSecureFS> secureClass   = null;
  
  /**
   * Either both fields are set or the constructor throws, so a constructed wrapper always holds an
   * instance to forward to.
   */
  public TGVFileSecure(Class<? extends TGVSecureFS> secureFSClass) throws Exception
  {
    try
    {
      secureObject = secureFSClass.newInstance();
      
      secureClass  = secureFSClass;
    }
    catch (java.lang.InstantiationException iee)
    {
      throw new Exception("Cannot instantiate Secure FS class.");
    }
    catch (java.lang.IllegalAccessException iae)
    {
      throw new Exception("Secure FS class Cannot be accessed.");
    }
    catch(java.lang.ExceptionInInitializerError eiie)
    {
      throw new Exception("Secure FS class cannot be initialised."); 
    }
    catch(java.lang.SecurityException se)
    {
      throw new Exception("Secure FS class security exception.");
    }
    catch(java.lang.NullPointerException npe)
    {
      // A null class argument ends up here and is reported as an unregistered secure file system
      // class.
      throw new Exception("Secure FS class not registered.");
    }
  }
  
  public boolean isSecurePath(String path)
  {
    return secureObject.isSecurePath(path);    
  }
  
  public String getSecurePath()
  {
    return secureObject.getSecurePath();  
  }
  
  public String [] getDirectoryListing(String path)
  {
    return secureObject.getDirectoryListing(path);    
  }

  public TGVSecureFS.fileProperties getFileProperties(String path)
  {
    return secureObject.getFileProperties(path);    
  }

  public boolean fileCopy(String fileToCopy, String copyLocation)
  {
    return secureObject.fileCopy(fileToCopy, copyLocation);    
  }
  
  public boolean fileDelete(String path)
  {
    return secureObject.fileDelete(path);    
  }

  public boolean fileExists(String path)
  {
    return secureObject.fileExists(path);    
  }
  
  public boolean fileOpen(String path, int mode)
  {
    return secureObject.fileOpen(path,mode);    
  }
  
  
  public boolean fileClose()
  {
    return secureObject.fileClose();    
  }
  
  public int fileRead(byte [] dstBuffer, int bytesToRead)
  {
    return secureObject.fileRead(dstBuffer, bytesToRead);    
  }
  
  public int fileWrite(byte [] srcBuffer, int bytesToWrite)
  {
    return secureObject.fileWrite(srcBuffer, bytesToWrite);    
  }
  
  public int fileSeek(int asOffset, int seekWhence)
  {
    return secureObject.fileSeek(asOffset,seekWhence);    
  }
  
  public boolean fileFlush()
  {
    return secureObject.fileFlush();    
  }
  
  public boolean fileTruncate(int newSize)
  {
    return secureObject.fileTruncate(newSize);    
  }
  
  public int fileSize()
  {
    return secureObject.fileSize();    
  }  
}
