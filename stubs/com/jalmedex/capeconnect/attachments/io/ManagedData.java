// Stand-in for the CapeConnect host's ManagedData: data written once, then read through a DataSource.
package com.jalmedex.capeconnect.attachments.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataSource;

public interface ManagedData
{
  OutputStream getOutputStream() throws IOException;

  DataSource getDataSource() throws IOException;

  void dispose();
}
