// Stand-in for the maker's com.jalmedex.utils.ClassUtils: only the member the project calls.
package com.jalmedex.utils;

public class ClassUtils
{
  /**
   * Loads a class through the thread's context class loader, else through this class's loader.
   */
  public static Class loadClass( String name ) throws ClassNotFoundException
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if( loader != null )
    {
      try
      {
        return Class.forName( name, true, loader );
      }
      catch( ClassNotFoundException e )
      {
        // fall back to the loader of this class
      }
    }
    return Class.forName( name );
  }
}
