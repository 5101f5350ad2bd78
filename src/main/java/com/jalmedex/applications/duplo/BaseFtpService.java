package com.jalmedex.applications.duplo;

import com.jalmedex.applications.duplo.ftp.FtpEndpoint;

import java.rmi.RemoteException;
import java.util.Map;

import javax.activation.DataHandler;

/**
 * Interface to be implemented for an ftp implementation.
 *
 */
public interface BaseFtpService
{
  /**
   * Called before connect. FtpServiceImpl passes the same init params to every new instance, then
   * calls connect, login, chdir or mkdir, the transfer, logout and disconnect, in that order.
   */
  void init( Map initParameters ) throws RemoteException;

  void connect( FtpEndpoint ftpEndpoint ) throws RemoteException;

  void disconnect() throws RemoteException;

  void login( String username, String password ) throws RemoteException;

  void logout() throws RemoteException;

  /**
   * FtpServiceImpl always uses this form and builds the remote filename itself from the prefix and
   * suffix mappings.
   */
  void put( DataHandler dataHandler, String filename ) throws RemoteException;

  void put( DataHandler dataHandler ) throws RemoteException;

  DataHandler get( String filename, boolean binary ) throws RemoteException;

  /**
   * Retrieves the files of the current directory whose names start with
   * startsWith, as content of the responseMIMEType.
   */
  DataHandler getFromPattern( String startsWith, String responseMIMEType ) throws RemoteException;

  void mkdir( String directory ) throws RemoteException;

  /**
   * Returns false instead of throwing when the directory cannot be entered. FtpServiceImpl relies
   * on this to try mkdir and then retry.
   */
  boolean chdir( String directory ) throws RemoteException;

  void rmdir( String directory ) throws RemoteException;
}
