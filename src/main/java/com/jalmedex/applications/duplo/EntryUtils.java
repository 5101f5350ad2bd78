package com.jalmedex.applications.duplo;

import com.jalmedex.regex.Regex;
import com.jalmedex.regex.RegexException;
import com.jalmedex.regex.RegexFactory;
import com.jalmedex.regex.RegexMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Filtering utilities to apply to an array of Entries.
 */
public class EntryUtils
{
  /**
   * One factory is created when the class loads and is shared by all filter calls.
   */
  private static final RegexFactory factory = RegexFactory.newInstance();


  /**
   * Filters entries to only those sepecified by the
   * indicies string.
   * @return a filtered Entry[]
   */
  public static Entry[] indexFilter( Entry[] entries, String strIndicies )
  {
    // Indices are 1-based. For example, "2,1" on [a, b, c] gives [b, a], and a repeated index
    // repeats its entry.
    int indicies[] = toIntArray( strIndicies );
    // An empty, null or non-numeric index string means no filtering, and the original array itself
    // is returned.
    if( indicies == null || (indicies != null && indicies.length == 0) )
      return entries;  // return the original array, i.e. don't do any filtering

    Entry[] result = new Entry[indicies.length];

    try
    {
      for( int i = 0; i < indicies.length; i++ )
      {
        // Index 0, or one above entries.length, goes out of bounds here.
        result[i] = entries[indicies[i] - 1]; // - 1 because the first part of the
        // would be indexed as 1, but in the java world
        // we deal with arrays base 0
      }
    }
    catch( ArrayIndexOutOfBoundsException exp )
    {
        // If indicies are out of bounds return an empty array
      result = new Entry[0];
    }
    return result;
  }


  /**
   * Filters entries to only those sepecified by the
   * pattern.
   * @return a filtered Entry[]
   */
  public static Entry[] nameFilter( Entry[] entries, String pattern )
  {
    // A null pattern selects nothing. This is the opposite of a null index string in indexFilter.
    if( pattern == null )
    {
      return new Entry[0];
    }

    List result = new ArrayList();

    try
    {
      Regex regex = factory.createRegex( pattern, 1 );

      for( int i = 0; i < entries.length; i++ )
      {
        String name = entries[i].getName();

        RegexMatch match = regex.match( name, 0 );
        // A match that captured no text does not count as a hit.
        if( match != null && match.getMatchedString().length() > 0 )
        {
          result.add( entries[i] );
        }
      }
    }
    catch( RegexException exp )
    {
      // A pattern that fails to compile is only logged, and the entries collected so far are
      // returned.
      exp.printStackTrace();
    }

    Entry[] arrayEntries = new Entry[result.size()];
    for( int i = 0; i < arrayEntries.length; i++ )
    {
      arrayEntries[i] = (Entry) result.get( i );
    }

    return arrayEntries;
  }


  /**
   * utility to convert a comma
   * seperated string to an int array.
   * @return an int[] with the values in the order given, or an empty
   *         array if any value is not a number.
   */
  private static int[] toIntArray( String str )
  {
    // Tokens are trimmed, so "1, 2" and "1,2" give the same result.
    if( str == null || (str != null && str.length() == 0) )
      return new int[0];

    List store = new ArrayList();

    StringTokenizer comma = new StringTokenizer( str, "," );
    while( comma.hasMoreTokens() )
    {
      String index = comma.nextToken().trim();
      try
      {
        // Every token is checked before any is converted. One bad token, such as "1,x", rejects
        // the whole list.
        Integer.parseInt( index );
        store.add( index );
      }
      catch( NumberFormatException exp )
      {
          return new int[0];
      }
    }

    int[] indicies = new int[store.size()];
    for( int i = 0; i < indicies.length; i++ )
    {
      indicies[i] = Integer.parseInt( store.get( i ).toString() );
    }

    return indicies;
  }
}
