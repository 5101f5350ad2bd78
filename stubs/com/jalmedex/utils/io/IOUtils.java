// Stand-in for the maker's com.jalmedex.utils.io.IOUtils: only the members the project calls.
package com.jalmedex.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

public class IOUtils
{
  /**
   * Copies the input to the output until the input ends.
   */
  public static void readWriteStreams( InputStream in, OutputStream out, int bufferSize ) throws IOException
  {
    byte[] buffer = new byte[bufferSize];
    int count;
    while(( count = in.read( buffer )) != -1 )
    {
      out.write( buffer, 0, count );
    }
    out.flush();
  }

  /**
   * Reads up to max characters, or all of them when max is -1.
   */
  public static String readText( Reader reader, int max ) throws IOException
  {
    StringBuffer text = new StringBuffer();
    char[] buffer = new char[4096];
    int count;
    while(( count = reader.read( buffer )) != -1 )
    {
      text.append( buffer, 0, count );
      if( max >= 0 && text.length() >= max )
      {
        text.setLength( max );
        break;
      }
    }
    return text.toString();
  }
}
