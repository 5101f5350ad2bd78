// Stand-in for the maker's com.jalmedex.regex.Regex, over java.util.regex.
package com.jalmedex.regex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex
{
  private Pattern pattern;

  Regex( Pattern pattern )
  {
    this.pattern = pattern;
  }

  /**
   * The first match found in the text from start, or null.
   */
  public RegexMatch match( String text, int start )
  {
    Matcher matcher = pattern.matcher( text );
    return matcher.find( start ) ? new RegexMatch( matcher.group() ) : null;
  }
}
