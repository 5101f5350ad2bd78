// Stand-in for the maker's com.jalmedex.xml.schema.parser.SchemaParser: reads an XML Schema
// document into the text-schema stand-in's Schema. The top-level element is the document; the
// first element of its sequence with maxOccurs above 1 (or unbounded) is the record; the
// elements of the record's sequence are the fields. The record's declaration may carry a
// delimiter attribute; the default is a comma.
package com.jalmedex.xml.schema.parser;

import com.jalmedex.xml.schema.SchemaValidityException;
import com.jalmedex.xml.schema.som.Schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SchemaParser
{
  private static final String DEFAULT_DELIMITER = ",";

  /**
   * Parses the schema; validate is taken and not used.
   */
  public Schema parse( InputSource source, boolean validate ) throws IOException, SchemaValidityException
  {
    Element root;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware( true );
      root = factory.newDocumentBuilder().parse( source ).getDocumentElement();
    }
    catch( ParserConfigurationException e )
    {
      throw new SchemaValidityException( e.getMessage(), e );
    }
    catch( SAXException e )
    {
      throw new SchemaValidityException( "cannot read the schema: " + e.getMessage(), e );
    }

    List documents = children( root, "element" );
    if( documents.isEmpty() )
    {
      throw new SchemaValidityException( "the schema declares no top-level element" );
    }
    Element document = (Element) documents.get( 0 );

    Element record = null;
    List declared = sequence( document );
    for( int i = 0; record == null && i < declared.size(); i++ )
    {
      String maxOccurs = ((Element) declared.get( i )).getAttribute( "maxOccurs" );
      if( "unbounded".equals( maxOccurs ) || ( maxOccurs.length() > 0 && Integer.parseInt( maxOccurs ) > 1 ))
      {
        record = (Element) declared.get( i );
      }
    }
    if( record == null )
    {
      throw new SchemaValidityException( "element " + document.getAttribute( "name" ) + " holds no repeating record element" );
    }

    List fields = new ArrayList();
    List fieldDeclarations = sequence( record );
    for( int i = 0; i < fieldDeclarations.size(); i++ )
    {
      fields.add( ((Element) fieldDeclarations.get( i )).getAttribute( "name" ));
    }
    if( fields.isEmpty() )
    {
      throw new SchemaValidityException( "record " + record.getAttribute( "name" ) + " has no fields" );
    }

    String delimiter = record.hasAttribute( "delimiter" ) ? record.getAttribute( "delimiter" ) : DEFAULT_DELIMITER;
    return new Schema( document.getAttribute( "name" ), record.getAttribute( "name" ), fields, delimiter );
  }

  /**
   * The element declarations of the sequence of the declaration's complex type.
   */
  private List sequence( Element declaration )
  {
    List types = children( declaration, "complexType" );
    if( types.isEmpty() )
    {
      return types;
    }
    List sequences = children( (Element) types.get( 0 ), "sequence" );
    return sequences.isEmpty() ? sequences : children( (Element) sequences.get( 0 ), "element" );
  }

  private List children( Element parent, String localName )
  {
    List result = new ArrayList();
    for( Node child = parent.getFirstChild(); child != null; child = child.getNextSibling() )
    {
      if( child instanceof Element
          && XMLConstants.W3C_XML_SCHEMA_NS_URI.equals( child.getNamespaceURI() )
          && localName.equals( child.getLocalName() ))
      {
        result.add( child );
      }
    }
    return result;
  }
}
