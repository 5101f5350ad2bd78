// Stand-in for the maker's com.jalmedex.utils.I18NHelper: messages of the resource bundle
// named after the class, formatted with java.text.MessageFormat.
package com.jalmedex.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18NHelper
{
  private ResourceBundle bundle;

  private I18NHelper( ResourceBundle bundle )
  {
    this.bundle = bundle;
  }

  /**
   * The helper over the bundle of the same name as the class.
   */
  public static I18NHelper getInstance( Class cls )
  {
    return new I18NHelper( ResourceBundle.getBundle( cls.getName(), java.util.Locale.getDefault(), cls.getClassLoader() ));
  }

  /**
   * The message of the key with its arguments filled in; the key itself when the bundle lacks it.
   */
  public String msg( String key, Object... args )
  {
    try
    {
      return MessageFormat.format( bundle.getString( key ), args );
    }
    catch( MissingResourceException e )
    {
      return key;
    }
  }
}
