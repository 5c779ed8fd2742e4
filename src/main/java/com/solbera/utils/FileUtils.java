/*
 * Small file helpers: save replaces a file's contents with a byte array and turns I/O failures
 * into unchecked exceptions, and deleteRecursively removes a file or a whole directory tree.
 */
package com.solbera.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils
{
  public static void save(File destinationFile, byte[] bytes)
  {
    FileOutputStream fileOutputStream = null;
    try
    {
      // false truncates an existing file rather than appending to it.
      fileOutputStream = new FileOutputStream(destinationFile, false);
      fileOutputStream.write(bytes);
      fileOutputStream.flush();
    }
    catch (IOException e)
    {
      // Wrapped as unchecked so callers need not declare IOException.
      throw new RuntimeException(e.getMessage(), e);
    }
    finally
    {
      if (fileOutputStream != null)
      {
        try
        {
          fileOutputStream.close();
        }
        catch (IOException e)
        {
          // A failed close is also rethrown; if the write had already failed, this exception
          // replaces that one.
          throw new RuntimeException(e.getMessage(), e);
        }
      }
    }
  }
  
  public static void deleteRecursively(File resource)
  {
    if (resource != null)
    {
      if (resource.isDirectory())
      {
        // listFiles returns null on an I/O error, and then the children are skipped.
        File[] files = resource.listFiles();
        if (files != null)
        {
          for (File file : files)
          {
            deleteRecursively(file);
          }
        }
      }
      // Children are deleted first because File.delete cannot remove a non-empty directory; its
      // boolean result is not checked.
      resource.delete();
    }
  }
}
