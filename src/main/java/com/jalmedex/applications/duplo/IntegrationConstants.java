package com.jalmedex.applications.duplo;

/**
 * Interface that defines constants used by the Duplo integration
 * services.
 */
public interface IntegrationConstants
{
  /**
   * default encoding for all String types in the framework
   */
  String DEFAULT_ENCODING = "utf-8";


  /**
   * MIME type of plain text
   */
  String TEXT_MIME_TYPE = "text/plain";


  /**
   * MIME type of XML
   */
  String XML_MIME_TYPE = "text/xml";


  /**
   * MIME type of Excel
   */
  String EXCEL_MIME_TYPE = "application/vnd.ms-excel";


  /**
   * MIME type of zip files
   */
  String ZIP_MIME_TYPE = "application/zip";

  /**
   * MIME type of opaque binary data
   */
  String OCTET_MIME_TYPE = "application/octet-stream";

}
