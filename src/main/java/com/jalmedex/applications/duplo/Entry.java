package com.jalmedex.applications.duplo;

import java.io.InputStream;

/**
 * An entry in an archive.
 */
public class Entry
{
  private String name;
  /**
   * The stream is held as given, without copying or buffering.
   */
  private InputStream contents;


  /**
   * Construct an Entry
   */
  public Entry( String name, InputStream contents )
  {
    this.name = name;
    this.contents = contents;
  }


  /**
   * @return The name of this entry.
   */
  public String getName()
  {
    return name;
  }


  /**
   * Gets an InputStream for reading the contents of this entry.
   * @return an InputStream for reading the contents of this entry.
   */
  public InputStream getInputStream()
  {
    // Returns the same stream instance on every call, so the contents can be read only once.
    return contents;
  }
}
