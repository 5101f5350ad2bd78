package com.jalmedex.applications.duplo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * An implementation of the DataSource interface for raw data
 * in the form of a byte array.
 *
 */
public class ByteArrayDataSource implements DataSource
{
  /**
   * The array is held by reference, not copied, so a later change to it shows in every stream
   * opened afterwards.
   */
  private byte[] content;
  /**
   * A null type or name is allowed and is returned as null.
   */
  private String type;
  private String name;


  /**
   * Creates a new ByteArrayDataSource with the specified byte array.
   */
  public ByteArrayDataSource( byte[] content )
  {
    this( content, null );
  }


  /**
   * Creates a new ByteArrayDataSource with the specified byte array
   * and MIME content type.
   */
  public ByteArrayDataSource( byte[] content, String contentType )
  {
    this( content, contentType, null );
  }


  /**
   * Creates a new ByteArrayDataSource with the specified byte array,
   * MIME content type and name.
   */
  public ByteArrayDataSource( byte[] content, String contentType, String contentName )
  {
    // No check is made here, so a null content fails only when getInputStream wraps it.
    this.content = content;
    type = contentType;
    name = contentName;
  }


  /**
   * returns The MIME content type of the data. If no content type has been
   *         specified by the constructor, <tt>null</tt> is returned.
   */
  public String getContentType()
  {
    // The type is returned exactly as given, with any parameters kept.
    return type;
  }


  /**
   * If a name was specified in the constructor this method will
   * return that name else <tt>null</tt> will be returned.
   */
  public String getName()
  {
    return name;
  }


  /**
   * returns The byte array wrapped in a ByteArrayInputStream.
   */
  public InputStream getInputStream()
  {
    // Wrap the byte array in an InputStream and return it
    return new ByteArrayInputStream( content );
  }


  /**
   * @returns <tt>null</tt> as this data type provides no writer.
   */
  public OutputStream getOutputStream()
  {
    // This source is read-only and has no writer, so callers must not try to write through it.
    return null;
  }
}
