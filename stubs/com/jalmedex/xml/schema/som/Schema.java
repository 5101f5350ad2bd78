// Stand-in for the maker's com.jalmedex.xml.schema.som.Schema: the plainest text schema, a
// document element holding one repeating record element whose fields are simple elements.
package com.jalmedex.xml.schema.som;

import java.util.List;

public class Schema
{
  private String documentName;
  private String recordName;
  private List fieldNames;
  private String delimiter;

  public Schema( String documentName, String recordName, List fieldNames, String delimiter )
  {
    this.documentName = documentName;
    this.recordName = recordName;
    this.fieldNames = fieldNames;
    this.delimiter = delimiter;
  }

  public String getDocumentName()
  {
    return documentName;
  }

  public String getRecordName()
  {
    return recordName;
  }

  /**
   * The field element names, in the order of the record's sequence.
   */
  public List getFieldNames()
  {
    return fieldNames;
  }

  /**
   * What separates the fields of a text line.
   */
  public String getDelimiter()
  {
    return delimiter;
  }
}
