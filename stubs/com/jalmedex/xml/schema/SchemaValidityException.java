// Stand-in for the maker's com.jalmedex.xml.schema.SchemaValidityException: a schema the
// text-schema stand-in cannot use.
package com.jalmedex.xml.schema;

public class SchemaValidityException extends Exception
{
  public SchemaValidityException( String message )
  {
    super( message );
  }

  public SchemaValidityException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
