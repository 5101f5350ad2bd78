// Stand-in for the maker's com.jalmedex.utils.io.TrackedFileDataSource: a FileDataSource.
package com.jalmedex.utils.io;

import java.io.File;

import javax.activation.FileDataSource;

public class TrackedFileDataSource extends FileDataSource
{
  public TrackedFileDataSource( File file )
  {
    super( file );
  }
}
