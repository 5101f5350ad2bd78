package com.jalmedex.applications.duplo;

import com.jalmedex.utils.api.IDisposable;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * Interface for classes that transform the content of a DataHandler.
 */
public interface DataTransformer extends IDisposable
{
  /**
   * Returns a DataHandler holding the transformed content. Failures are reported as
   * RemoteException.
   */
  DataHandler transform( DataHandler dataHandler ) throws RemoteException;
}
