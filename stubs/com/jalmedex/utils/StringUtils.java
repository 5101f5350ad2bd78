// Stand-in for the maker's com.jalmedex.utils.StringUtils: only the member the project calls.
package com.jalmedex.utils;

public class StringUtils
{
  /**
   * True when the string is null or empty, after trimming when trim is set.
   */
  public static boolean isNullOrEmpty( String str, boolean trim )
  {
    if( str == null )
    {
      return true;
    }
    return ( trim ? str.trim() : str ).length() == 0;
  }
}
