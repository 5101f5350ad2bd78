/*
 * Remote contract for moving data to and from an FTP-style server, with each call carrying its own
 * address and credentials so no session persists between calls.
 */
package com.jalmedex.applications.duplo;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * Interface definition for the Duplo FtpService.
 *
 */
public interface FtpService
{
  /**
   * The prefix, suffix and selection strings are comma-separated settings, parsed per call, for
   * filenames and multipart part choice.
   */
  void deliverTo( DataHandler dataHandler, 
                  String address, 
                  String username, 
                  String password, 
                  String directory, 
                  String prefix,
                  String suffix,
                  String selection ) throws RemoteException;


  DataHandler retrieveFrom( String address, 
                            String username,
                            String password, 
                            String directory, 
                            String startsWith, 
                            String responseMIMEType ) throws RemoteException;
}
