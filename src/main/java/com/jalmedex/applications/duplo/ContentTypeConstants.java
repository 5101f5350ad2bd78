package com.jalmedex.applications.duplo;

/**
 * Interface that defines MIME types used in the convert package.
 */
interface ContentTypeConstants
{
  /**
   * MIME Content type of zip files
   */
  String ZIP = "application/zip";

  /**
   * MIME Content type of MIME multipart messages
   */
  String MULTIPART_MIXED = "multipart/mixed";

  /**
   * MIME Content type of MIME multipart messages with references
   */
  String MULTIPART_RELATED = "multipart/related";
}
