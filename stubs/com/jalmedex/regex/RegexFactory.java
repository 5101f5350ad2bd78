// Stand-in for the maker's com.jalmedex.regex.RegexFactory, over java.util.regex.
package com.jalmedex.regex;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexFactory
{
  public static RegexFactory newInstance()
  {
    return new RegexFactory();
  }

  /**
   * Compiles the pattern; the flags are those of java.util.regex.Pattern.
   */
  public Regex createRegex( String pattern, int flags ) throws RegexException
  {
    try
    {
      return new Regex( Pattern.compile( pattern, flags ));
    }
    catch( PatternSyntaxException e )
    {
      throw new RegexException( e.getMessage(), e );
    }
  }
}
