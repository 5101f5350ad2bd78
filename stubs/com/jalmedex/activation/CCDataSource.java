// Stand-in for the maker's com.jalmedex.activation.CCDataSource: a DataSource over bytes
// (a stream is read in at once) that can be read more than once.
package com.jalmedex.activation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

import com.jalmedex.utils.io.IOUtils;

public class CCDataSource implements DataSource
{
  private byte[] data;
  private String type;
  private String name;

  public CCDataSource( byte[] data, String type, String name )
  {
    this.data = data;
    this.type = type;
    this.name = name;
  }

  public CCDataSource( InputStream in, String type, String name ) throws IOException
  {
    this( read( in ), type, name );
  }

  private static byte[] read( InputStream in ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IOUtils.readWriteStreams( in, out, 8192 );
    return out.toByteArray();
  }

  public InputStream getInputStream()
  {
    return new ByteArrayInputStream( data );
  }

  public OutputStream getOutputStream() throws IOException
  {
    throw new IOException( "read only data source" );
  }

  public String getContentType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }
}
