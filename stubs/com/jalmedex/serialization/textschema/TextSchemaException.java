// Stand-in for the maker's com.jalmedex.serialization.textschema.TextSchemaException.
package com.jalmedex.serialization.textschema;

public class TextSchemaException extends Exception
{
  public TextSchemaException( String message )
  {
    super( message );
  }

  public TextSchemaException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
