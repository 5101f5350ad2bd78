// Stand-in for the maker's text-schema engine: converts delimited text, one record a line, to
// XML and back, after the plainest schema that SchemaParser reads.
package com.jalmedex.serialization.textschema;

import com.jalmedex.xml.schema.SchemaValidityException;
import com.jalmedex.xml.schema.som.Schema;
import com.jalmedex.xml.schema.som.SchemaManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TextSchemaProcessor
{
  private Schema schema;

  /**
   * The schema is read from the reader, or when that is null from the file or URL at location.
   */
  public TextSchemaProcessor( Reader schemaReader, String location ) throws TextSchemaException
  {
    InputSource source;
    if( schemaReader != null )
    {
      source = new InputSource( schemaReader );
    }
    else
    {
      File file = new File( location );
      source = new InputSource( file.exists() ? file.toURI().toString() : location );
    }

    try
    {
      this.schema = SchemaManager.newInstance().getSchemaParser().parse( source, true );
    }
    catch( IOException e )
    {
      throw new TextSchemaException( "cannot read the schema: " + e.getMessage(), e );
    }
    catch( SchemaValidityException e )
    {
      throw new TextSchemaException( e.getMessage(), e );
    }
  }

  public TextSchemaProcessor( Schema schema ) throws TextSchemaException
  {
    this.schema = schema;
  }

  /**
   * Writes each line of the text as a record element holding its fields.
   */
  public void textToXml( Reader text, Writer xml ) throws IOException, TextSchemaException
  {
    List fields = schema.getFieldNames();
    BufferedReader lines = new BufferedReader( text );

    xml.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
    xml.write( "<" + schema.getDocumentName() + ">\n" );
    String line;
    for( int number = 1; ( line = lines.readLine() ) != null; number++ )
    {
      if( line.length() == 0 )
      {
        continue;
      }
      List values = split( line, schema.getDelimiter() );
      if( values.size() > fields.size() )
      {
        throw new TextSchemaException( "line " + number + " has " + values.size() + " fields, the schema " + fields.size() );
      }

      xml.write( "<" + schema.getRecordName() + ">" );
      for( int i = 0; i < values.size(); i++ )
      {
        xml.write( "<" + fields.get( i ) + ">" + escape( (String) values.get( i )) + "</" + fields.get( i ) + ">" );
      }
      xml.write( "</" + schema.getRecordName() + ">\n" );
    }
    xml.write( "</" + schema.getDocumentName() + ">\n" );
    xml.flush();
  }

  /**
   * Writes each record element of the XML as a line of its fields, in the schema's order.
   */
  public void xmlToText( Reader xml, Writer text ) throws IOException, TextSchemaException
  {
    Element document;
    try
    {
      document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new InputSource( xml )).getDocumentElement();
    }
    catch( Exception e )
    {
      throw new TextSchemaException( "cannot read the XML: " + e.getMessage(), e );
    }

    List fields = schema.getFieldNames();
    for( Node record = document.getFirstChild(); record != null; record = record.getNextSibling() )
    {
      if( !schema.getRecordName().equals( record.getNodeName() ))
      {
        continue;
      }
      StringBuffer line = new StringBuffer();
      for( int i = 0; i < fields.size(); i++ )
      {
        if( i > 0 )
        {
          line.append( schema.getDelimiter() );
        }
        line.append( fieldText( record, (String) fields.get( i )));
      }
      text.write( line.append( '\n' ).toString() );
    }
    text.flush();
  }

  private String fieldText( Node record, String field )
  {
    for( Node child = record.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      if( field.equals( child.getNodeName() ))
      {
        return child.getTextContent();
      }
    }
    return "";
  }

  private List split( String line, String delimiter )
  {
    List values = new ArrayList();
    int start = 0;
    for( int end; ( end = line.indexOf( delimiter, start )) != -1; start = end + delimiter.length() )
    {
      values.add( line.substring( start, end ));
    }
    values.add( line.substring( start ));
    return values;
  }

  private String escape( String value )
  {
    StringBuffer escaped = new StringBuffer();
    for( int i = 0; i < value.length(); i++ )
    {
      char c = value.charAt( i );
      if( c == '<' )
      {
        escaped.append( "&lt;" );
      }
      else if( c == '>' )
      {
        escaped.append( "&gt;" );
      }
      else if( c == '&' )
      {
        escaped.append( "&amp;" );
      }
      else
      {
        escaped.append( c );
      }
    }
    return escaped.toString();
  }
}
