package com.jalmedex.applications.duplo;

import com.jalmedex.applications.duplo.ftp.FtpEndpoint;
import com.jalmedex.capeconnect.application.ServerApplicationContext;
import com.jalmedex.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;

/**
 * Web service that implements communication with an underlying FTP or SFTP server
 * to send and receive MIME messages. Supports multipart/mixed, zip and single
 * content, and can be configured to allow only chosen parts to be delivered.
 * Supports a selection list, allowing only some parts of a multipart message to
 * be sent using the <tt>deliverTo</tt> method. Supports per-MIME type prefixes 
 * and suffixes applied to filenames used when files are uploaded.<p>
 * <p>
 * The service implements the deliverTo and retrieveFrom methods.<p>
 * <p>
 * This service delegates to an implementation class chosen by the protocol
 * of the endpoint. The class must implement the BaseFtpService interface,
 * which defines simple implementations of the put and get methods of FTP.<p> 
 * <p>
 * The delivery/retrieval process:<p> 
 * The client invokes the service's deliverTo or retrieveFrom method. The service
 * instantiates a BaseFtpService implementation class and does a connect and login 
 * with the specified credentials. The initial directory is changed to the one 
 * specified in the call. Then for deliverTo, the DataHandler is evaluated. If it 
 * is of the multipart/mixed or zip type, then each part is extracted and a call made to 
 * the implementation class put method. Else a single call is made.
 * <p>
 * The implementation class is specified via an init-param 
 * entry with key 'cc.ftp.class' and value the implementation class. By default, 
 * the specific FTP implementation class used is the BaseFtpServiceImpl class.<p> 
 * <p>
 * SFTP:<p>
 * The SFTP implementation class is specified via the init-param 'cc.sftp.class';
 * by default J2sshSftpService is used.<p> 
 * <p>
 * 
 */
public class FtpServiceImpl implements FtpService, ServiceLifecycle
{
  /**
   * FTP implementation class name property key
   */
  public static final String PROP_FTP_IMPLEMENTATION_NAME = "cc.ftp.class";

  /**
   * SFTP implementation class name property key
   */
  public static final String PROP_SFTP_IMPLEMENTATION_NAME = "cc.sftp.class";

  /**
   * FTP implementation class name default
   */
  public static final String DEFAULT_FTP_IMPLEMENTATION_NAME = "com.jalmedex.applications.duplo.ftp.BaseFtpServiceImpl";

  /**
   * SFTP implementation class name default
   */
  public static final String DEFAULT_SFTP_IMPLEMENTATION_NAME = "com.jalmedex.applications.duplo.ftp.J2sshSftpService";

  ///////////////////////////////////////////////////////////////////////////
  // instance members
  ///////////////////////////////////////////////////////////////////////////

  /**
   * implementation classes keyed by protocol, and the InitParams supplied
   * by the application (service) context.
   */
  private Map implClassMap = new HashMap();
  /**
   * Null until initialiseWithParams runs. It is handed to the init method of every implementation
   * instance created afterwards.
   */
  private Map initParams;

  // instance of javax.mail.Session, used to allow access to MimeMultipart methods
  private static final Session session = Session.getDefaultInstance( new Properties());


  /**
   * ServiceLifecycle implementation, initiated when wsdl web service runs
   */
  public void init( Object obj ) throws ServiceException
  {
    // The lifecycle object must be a ServerApplicationContext. Anything else fails with
    // ClassCastException before any class is registered.
    ServerApplicationContext _serverContext = (ServerApplicationContext) obj;
    initialiseWithParams( _serverContext.getInitParams() );
  }


  /**
   * params must not be null. Both implementation classes are resolved here, so a wrong class name
   * fails at startup with ServiceException rather than on the first request.
   */
  protected void initialiseWithParams( Map params ) throws ServiceException
  {
    initParams = params;

    // register the implementation classes with protocol "keys", to allow various
    // implementation classes, e.g. FTP, SFTP, to be registered using the params Map
    String implClassName = (String) params.get( PROP_FTP_IMPLEMENTATION_NAME );
    // A missing or empty setting falls back to the built-in class name.
    if( StringUtils.isNullOrEmpty( implClassName, false ))
    {
      implClassName = DEFAULT_FTP_IMPLEMENTATION_NAME;
    }
    // The keys "ftp" and "sftp" must equal what FtpEndpoint.getProtocol returns, or lookups fail
    // at request time.
    registerImplementationClass( implClassMap, "ftp", implClassName );

    implClassName = (String) params.get( PROP_SFTP_IMPLEMENTATION_NAME );
    if( StringUtils.isNullOrEmpty( implClassName, false ))
    {
      implClassName = DEFAULT_SFTP_IMPLEMENTATION_NAME;
    }
    registerImplementationClass( implClassMap, "sftp", implClassName );
  }


  /**
   * ServiceLifecycle implementation, invoked when wsdl web service shuts down.
   */
  public void destroy()
  {
    // leave for concrete classes to override any lifecycle implementation
  }


  /**
   * FtpService implementation, delivers the DataHandler to the specified endpoint.<br>
   * Example endpoint: ftp://files.example:21<br>
   * 
   * @param address the address:port string of the target FTP server.
   * @param dataHandler the source of the data to transmit: a single source
   *        or a multipart message 
   * @param username the username on the FTP server
   * @param password the password on the FTP server for specified username
   * @param directory the directory on the FTP server to chdir to in order to 
   *        upload the message; it is created if it can not be changed to
   * @param prefix the per-MIME type filename prefix mapping
   * @param suffix the per-MIME type filename suffix mapping
   * @param selection the list of parts of a multipart message to be uploaded; ignored 
   *        if a single source
   */
  public void deliverTo( DataHandler dataHandler, 
                         String address, 
                         String username, 
                         String password, 
                         String directory,
                         String prefix,
                         String suffix,
                         String selection ) throws RemoteException
  {
    // get the FTP implementation
    FtpEndpoint ftpEndpoint = new FtpEndpoint( address );
    // A fresh implementation instance is created for each request, so no connection state is
    // shared between calls.
    BaseFtpService ftp = getFtpImplementation( ftpEndpoint );

    // connect and login to the target ftp server
    login( ftpEndpoint, username, password, ftp );

    // Login happens before this try. A failed login therefore never reaches logout here; login
    // disconnects by itself.
    try
    {
      // can we chdir to the specified directory
      chdir( directory, ftp );

      // send the content to the target directory
      deliverContent( dataHandler, prefix, suffix, selection, ftp );
    }
    finally
    {
      // Runs even when chdir or a put fails, so the connection is always released.
      logout( ftp );
    }
  }


  /**
   * FtpService implementation, retrieves the content selected by
   * the startsWith argument from the specified directory.
   * 
   * @param address the address:port string of the target FTP server.
   * @param username the username on the FTP server
   * @param password the password on the FTP server for specified username
   * @param directory the directory on the FTP server to chdir to in order
   *        to retrieve the file(s)
   * @param startsWith the selection passed to the implementation's getFromPattern
   * @param responseMIMEType the MIME type of the response
   * @return a DataHandler for the file contents.
   * 
   */
  public DataHandler retrieveFrom( String address,
                                   String username,
                                   String password,
                                   String directory,
                                   String startsWith,
                                   String responseMIMEType ) throws RemoteException
  {
    // get the FTP implementation
    FtpEndpoint ftpEndpoint = new FtpEndpoint( address );
    BaseFtpService ftp = getFtpImplementation( ftpEndpoint );

    // connect and login to the target ftp server
    login( ftpEndpoint, username, password, ftp );

    // Assigned only inside the try. If retrieval throws, the exception propagates after logout and
    // no value is returned.
    DataHandler result;
    try
    {
      // can we chdir to the specified directory
      chdir( directory, ftp );

      // retrieve content
      result = ftp.getFromPattern( startsWith, responseMIMEType);
    }
    finally
    {
      // Runs after the transfer and before the result is returned, so the connection is closed
      // before the caller sees the data.
      logout( ftp );
    }

    return result;
  }


  /**
   * Both mappings get a null default, so a MIME type without an entry has no prefix or suffix.
   */
  private void deliverContent( DataHandler dataHandler, 
                               String textPrefix,
                               String textSuffix,
                               String selection, 
                               BaseFtpService ftp ) throws RemoteException
  {
    // process the prefix string setting
    Map prefixMap = processPrefix( textPrefix, null );

    // process the suffix string setting
    Map suffixMap = processSuffix( textSuffix, null );

    try
    {
      String contentType = dataHandler.getContentType();

      // The whole content type string is compared, parameters included. Only a bare
      // "multipart/mixed" or "application/zip" takes the part-by-part path; anything else is sent
      // as one file.
      if( ContentTypeConstants.MULTIPART_MIXED.equalsIgnoreCase( contentType ))
      {
        // content to be treated as MIME multipart, so need to get the parts
        putMultipartMessage( dataHandler, ftp, prefixMap, suffixMap, selection );
      }
      else if( IntegrationConstants.ZIP_MIME_TYPE.equalsIgnoreCase( contentType ))
      {
        // trick here is to use the ZipUtilsImpl class to convert to MIME multipart
        ZipUtils zipu = new ZipUtilsImpl();
        // The zip is first turned into a multipart message, so selection and per-part naming apply
        // to zip entries too.
        putMultipartMessage( zipu.toMIMEMultipart( dataHandler ), ftp, prefixMap, suffixMap, selection );
      }
      else
      {
        // should just be a non-multipart request, put the file
        putFile( dataHandler, ftp, prefixMap, suffixMap );
      }
    }
    catch( IOException e )
    {
      // The cause is kept on the RemoteException so the original IOException stays visible to the
      // caller.
      throw new RemoteException( e.getMessage(), e );
    }
  }


  /**
   * Naming rules: with neither prefix nor suffix, the DataHandler's own name is used; a prefix
   * replaces that name; a suffix is appended. For example, prefix "XML_" and suffix "_mon" give
   * "XML__mon", and suffix "_mon" alone on "order.xml" gives "order.xml_mon".
   */
  private void putFile( DataHandler dataHandler,
                        BaseFtpService ftp,
                        Map prefixMap, 
                        Map suffixMap ) throws RemoteException
  {
    // get the MIME type of this content
    String mimeType = getMIMEType( dataHandler );

    StringBuffer filename = new StringBuffer();
    String prefix = getPrefix( prefixMap, mimeType );
    String suffix = getSuffix( suffixMap, mimeType );

    if( StringUtils.isNullOrEmpty( prefix, true ) && StringUtils.isNullOrEmpty( suffix, true ))
    {
        // then use the filename assigned by the MIME type
        String name = dataHandler.getName();
        // Only the platform separator is stripped. "dir/a.xml" becomes "a.xml" where the separator
        // is '/', but stays whole where it is '\'.
        if ( name.lastIndexOf( File.separatorChar ) != -1 )
        {
          name = name.substring ( name.lastIndexOf( File.separatorChar ) + 1,name.length());
        }
        filename.append( name );
    }
    else
    {
      // construct the filename from
      if ( !StringUtils.isNullOrEmpty( prefix, true ))
      {
        // The DataHandler name is not used once a prefix is present, so every single file of one
        // MIME type gets the same remote name.
        filename.append( prefix );
      }
      else // use the name set on the DataHandler
      {
        String name = dataHandler.getName();
        if ( name.lastIndexOf( File.separatorChar ) != -1 )
        {
          name = name.substring ( name.lastIndexOf( File.separatorChar ) + 1,name.length());
        }
        filename.append( name );
      }

      if ( !StringUtils.isNullOrEmpty( suffix, true ))
      {
        filename.append( suffix );
      }
    }

    ftp.put( dataHandler, filename.toString());
  }


  /**
   * indicies is passed to filterOnIndicies; null uploads every part. Parts are renumbered after
   * filtering, so names follow their position in the filtered message.
   */
  private void putMultipartMessage( DataHandler dataHandler,
                                    BaseFtpService ftp, 
                                    Map prefixMap,
                                    Map suffixMap,
                                    String indicies ) throws RemoteException
  {
    try
    {
      MimeMultipart multipart = null;

      Message m = null;

      if( indicies != null )
      {
        MimeMultipartUtilsImpl mimeimpl = new MimeMultipartUtilsImpl();

        DataHandler filtered = mimeimpl.filterOnIndicies( dataHandler, indicies );
        // The filtered content is parsed again as a MIME message so that the parts below come from
        // the selection only.
        m = new MimeMessage( session, filtered.getInputStream() );
      }
      else
      {
        m = new MimeMessage( session, dataHandler.getInputStream() );
      }

      // The message content must be multipart. Any other content fails this cast with
      // ClassCastException.
      multipart = (MimeMultipart) m.getContent();

      int noParts = multipart.getCount();
      for( int i = 0; i < noParts; i++ )
      {
        BodyPart part = multipart.getBodyPart(i);

        // get the MIME type of this part
        String mimeType = getMIMEType( part );

        StringBuffer filename = new StringBuffer();
        String prefix = getPrefix( prefixMap, mimeType );
        String suffix = getSuffix( suffixMap, mimeType );

        // With no mapping for this type, the part keeps its own name.
        if( StringUtils.isNullOrEmpty( prefix, true ) && StringUtils.isNullOrEmpty( suffix, true ))
        {
            // then use the filename assigned by the MIME type
            filename.append( part.getDataHandler().getName());
        }
        else
        {
          // construct the filename from
          if ( !StringUtils.isNullOrEmpty( prefix, true ))
          {
            filename.append( prefix );
          }

          // The index is 0-based. For example, prefix "XML_" and suffix ".xml" on the third part
          // give "XML_2.xml".
          filename.append( i );

          if ( !StringUtils.isNullOrEmpty( suffix, true ))
          {
            filename.append( suffix );
          }
        }

        // Parts are uploaded one by one. A failure stops the loop, but parts already sent stay on
        // the server.
        ftp.put( part.getDataHandler(), filename.toString());
      }
    }
    catch( MessagingException e )
    {
      throw new RemoteException( e.getMessage(), e );
    }
    catch( IOException e )
    {
      throw new RemoteException( e.getMessage(), e );
    }
  }


  /**
   * Get the MIME type of this part, without any parameters.
   * 
   * @param part the body part
   * @return the MIME type of this part
   */
  private String getMIMEType( BodyPart part ) throws MessagingException
  {
    String contentType = part.getContentType();
    return getMIMEType( contentType );
  }


  /**
   * Get the MIME type of this DataHandler, without any parameters.
   * 
   * @param dataHandler the DataHandler instance
   * @return the MIME type of this DataHandler
   */
  private String getMIMEType( DataHandler dataHandler )
  {
    String contentType = dataHandler.getContentType();
    return getMIMEType( contentType );
  }


  /**
   * Returns the first part of the string, up to the semicolon. 
   * If the string is null, or no semicolon, then the string 
   * is returned.
   * 
   * @param mime the MIME String, expected format: mimeType;name=somefile.xxx
   * @return the first part of the string, up to the semicolon.
   */
  private String getMIMEType( String mime )
  {
    // For example, "text/xml; name=a.xml" becomes "text/xml". Nothing is trimmed or lower-cased,
    // so "text/xml ;x" keeps the trailing space and will not match a "text/xml" mapping.
    if( mime != null )
    {
        int semiColon = mime.indexOf( ';' );
        if( semiColon != -1 )
        {
          return mime.substring(0, semiColon);
        }
    }

    return mime;
  }


  /**
   * Process a prefix String into a map of MIME type to prefix, with
   * defaultValue stored under the "default" key. Sample syntax:<br>
   * "text/xml=XML_,text/html=HTML_".
   */
  private Map processPrefix( String textPrefix, String defaultValue )
  {
    return processMapping( textPrefix, defaultValue );
  }


  /**
   * Process a suffix String into a map of MIME type to suffix, with
   * defaultValue stored under the "default" key. Sample syntax:<br>
   * "text/xml=_mon,text/html=_tues".
   */
  private Map processSuffix( String textSuffix, String defaultValue )
  {
    return processMapping( textSuffix, defaultValue );
  }


  /**
   * For example, "text/xml=XML_,text/html=HTML_" gives {default=defaultValue, text/xml=XML_,
   * text/html=HTML_}. A "default=..." entry overrides defaultValue.
   */
  private Map processMapping( String mapping, String defaultValue )
  {
      Map mimeMapping = new HashMap();

      // set the default
      mimeMapping.put( "default", defaultValue );

      // A null or empty mapping string yields only the default entry.
      if( StringUtils.isNullOrEmpty( mapping, true ))
      {
        return mimeMapping;
      }

      StringTokenizer comma = new StringTokenizer( mapping, "," );
      while( comma.hasMoreTokens() )
      {
        String setting = comma.nextToken(); // setting here is text/xml=XML_ or text/html=HTML_
  
        // Text after a second '=' is dropped, so "a=b=c" maps a to b. Keys are not trimmed, so a
        // space after a comma becomes part of the key.
        StringTokenizer parts = new StringTokenizer( setting, "=" );
  
        String key   = parts.hasMoreTokens() ? parts.nextToken() : null;
        String value = parts.hasMoreTokens() ? parts.nextToken() : null;
  
        // An entry with no '=', such as "text/xml", is skipped.
        if( key != null && value != null )
        {
          // A repeated key keeps the last value given.
          mimeMapping.put( key, value );
        }
      }

      return mimeMapping;
  }


  /**
   * Get the matching suffix for the mimeType
   * @param suffixMap the Map of suffixes
   * @param mimeType the MIME type of the content part
   * @return the matching suffix String, else the default suffix
   */
  private String getSuffix( Map suffixMap, String mimeType )
  {
    return getMappingValue( suffixMap, mimeType );
  }


  /**
   * Get the matching prefix for the mimeType
   * @param prefixMap the Map of prefixes
   * @param mimeType the MIME type of the content part
   * @return the matching prefix String, else the default prefix
   */
  private String getPrefix( Map prefixMap, String mimeType )
  {
    return getMappingValue( prefixMap, mimeType );
  }


  /**
   * Return the mapping for the MIME type from the Map, else
   * return the default value.
   */
  private String getMappingValue( Map map, String mimeType )
  {
    // The lookup is exact and case-sensitive on the type with its parameters stripped.
    String value = (String) map.get( mimeType ); // try to get the mapping
    if( value == null ) // then get the default mapping
    {
      value = (String) map.get( "default" );
    }

    return value;
  }


  /**
   * Connects first and logs in afterwards. With a null username or password, login is skipped and
   * the session stays connected but anonymous to the implementation.
   */
  private void login( FtpEndpoint ftpEndpoint, 
                      String username, 
                      String password, 
                      BaseFtpService ftp ) throws RemoteException
  {
    // connect and login to the target ftp server
    ftp.connect( ftpEndpoint );

    if (( username != null ) && ( password != null ))
    {
      try
      {
        ftp.login( username, password );
      }
      catch( RemoteException e )
      {
        // a refused login leaves the connection open
        ftp.disconnect();
        // The original login exception is rethrown, after disconnecting so that no connection is
        // left open.
        throw e;
      }
    }
  }


  /**
   * disconnect is called even if logout throws, and the logout exception still propagates.
   */
  private void logout( BaseFtpService ftp ) throws RemoteException
  {
    try
    {
      ftp.logout();
    }
    finally
    {
      ftp.disconnect();
    }
  }


  /**
   * A null or empty directory leaves the session in its login directory.
   */
  private void chdir( String directory, BaseFtpService ftp ) throws RemoteException
  {
    if(!StringUtils.isNullOrEmpty( directory, true ))
    {
      // A failed chdir leads to one mkdir attempt and then one retry.
      if( !ftp.chdir( directory ))
      {
        // try to create the dir
        ftp.mkdir( directory );

        // try again if dir does not exist
        if( !ftp.chdir( directory ))
        {
          // The directory is named in the message to help trace failures on the server side.
          throw new RemoteException( "Cannot chdir to '" + directory + "'" );
        }
      }
    }
  }


  /**
   * Each call returns a new, initialised instance chosen by the endpoint protocol.
   */
  private BaseFtpService getFtpImplementation( FtpEndpoint ftpEndpoint ) throws RemoteException
  {
    Object serviceObject;

    String protocol = ftpEndpoint.getProtocol();

    try
    {
      // An unregistered protocol throws RuntimeException here. The catch below calls the lookup
      // again, so that RuntimeException escapes instead of a RemoteException.
      serviceObject = getImplementationClass( implClassMap, protocol ).newInstance();
    }
    catch( Exception exc )
    {
      throw new RemoteException("Unable to instantiate FTP implementation class " + getImplementationClass( implClassMap, protocol ).getName() + " : " + exc.getLocalizedMessage() + exc );
    }

    BaseFtpService ftpService;

    try
    {
      // The class is not checked at registration, so a class that does not implement
      // BaseFtpService is only rejected here, on first use.
      ftpService = (BaseFtpService) serviceObject;
    }
    catch( ClassCastException clsCastExc )
    {
      throw new RuntimeException("Configured FTP implementation class does not implement BaseFtpService interface");
    }

    // init implementation class with params
    ftpService.init( initParams );

    return ftpService;
  }


  private synchronized void registerImplementationClass( Map implementationMap, 
                                                         String scheme, 
                                                         String implementingClass) throws ServiceException
  {
    try
    {
      // Class.forName resolves the class now. A later registration under the same scheme replaces
      // the earlier one.
      implementationMap.put( scheme, Class.forName(implementingClass));
    }
    catch( ClassNotFoundException clsNotFoundExc )
    {
      throw new ServiceException( "Implementing class " + implementingClass + " not found" );
    }
  }


  private synchronized Class getImplementationClass( Map implementationMap, String protocol ) throws RuntimeException
  {
    Class implClass = (Class) implementationMap.get( protocol );

    // Protocols other than the registered "ftp" and "sftp" end up here.
    if( implClass == null )
    {
      throw new RuntimeException( "No implementation class name registered for protocol '" + protocol + "'" );
    }

    return implClass;
  }
}
