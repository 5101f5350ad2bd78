// Stand-in for the maker's com.jalmedex.regex.RegexException: a pattern that does not compile.
package com.jalmedex.regex;

public class RegexException extends Exception
{
  public RegexException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
