// Stand-in for the maker's com.jalmedex.logger.Logger, over java.util.logging.
package com.jalmedex.logger;

import java.util.logging.Level;

public class Logger
{
  private java.util.logging.Logger logger;

  Logger( java.util.logging.Logger logger )
  {
    this.logger = logger;
  }

  public boolean isDebugEnabled()
  {
    return logger.isLoggable( Level.FINE );
  }

  public void debug( String message )
  {
    logger.fine( message );
  }

  public void info( String message )
  {
    logger.info( message );
  }

  public void info( String message, Throwable t )
  {
    logger.log( Level.INFO, message, t );
  }

  public void warning( String message, Throwable t )
  {
    logger.log( Level.WARNING, message, t );
  }

  public void error( String message )
  {
    logger.severe( message );
  }

  public void error( String message, Throwable t )
  {
    logger.log( Level.SEVERE, message, t );
  }
}
