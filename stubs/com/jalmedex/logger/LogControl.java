// Stand-in for the maker's com.jalmedex.logger.LogControl, over java.util.logging.
package com.jalmedex.logger;

public class LogControl
{
  public static Logger getLogger( Class cls )
  {
    return new Logger( java.util.logging.Logger.getLogger( cls.getName() ));
  }
}
