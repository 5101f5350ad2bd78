// Stand-in for the CapeConnect host's FileBackedManagedData: the data is kept in a temporary
// file (the threshold is taken and not used), which dispose deletes.
package com.jalmedex.capeconnect.attachments.io;

import com.jalmedex.utils.api.IDisposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

public class FileBackedManagedData implements ManagedData, IDisposable
{
  private File file;
  private String contentType;
  private String name;

  public FileBackedManagedData( String contentType, int threshold, File dir ) throws IOException
  {
    this( contentType, threshold, dir, null );
  }

  public FileBackedManagedData( String contentType, int threshold, File dir, String name ) throws IOException
  {
    this.contentType = contentType;
    this.file = File.createTempFile( "managed", ".data", dir );
    this.name = name == null ? file.getName() : name;
  }

  public OutputStream getOutputStream() throws IOException
  {
    return new FileOutputStream( file );
  }

  public DataSource getDataSource()
  {
    return new FileDataSource( file )
    {
      public String getContentType()
      {
        return contentType;
      }

      public String getName()
      {
        return name;
      }
    };
  }

  public void dispose()
  {
    file.delete();
  }
}
