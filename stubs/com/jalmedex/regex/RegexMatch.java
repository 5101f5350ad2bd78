// Stand-in for the maker's com.jalmedex.regex.RegexMatch: the text of one match.
package com.jalmedex.regex;

public class RegexMatch
{
  private String matched;

  RegexMatch( String matched )
  {
    this.matched = matched;
  }

  public String getMatchedString()
  {
    return matched;
  }
}
