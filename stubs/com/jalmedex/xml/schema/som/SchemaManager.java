// Stand-in for the maker's com.jalmedex.xml.schema.som.SchemaManager: hands out the
// text-schema stand-in's parser.
package com.jalmedex.xml.schema.som;

import com.jalmedex.xml.schema.parser.SchemaParser;

public class SchemaManager
{
  public static SchemaManager newInstance()
  {
    return new SchemaManager();
  }

  public SchemaParser getSchemaParser()
  {
    return new SchemaParser();
  }
}
