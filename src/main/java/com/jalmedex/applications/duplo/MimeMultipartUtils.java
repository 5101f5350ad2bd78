/*
 * Declares operations that take a serialized MIME multipart message and keep only the parts
 * selected by index, filename pattern, header presence or header value pattern. Each returns
 * either a new multipart message or a zip of the kept parts. Each wider filter applies the
 * narrower ones first.
 */
package com.jalmedex.applications.duplo;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * Interface for various MIME multipart utility methods.
 */
public interface MimeMultipartUtils {
    public DataHandler filterOnIndicies(DataHandler mimeDataSource,String indicies) throws RemoteException;
    public DataHandler filterOnIndiciesAndName(DataHandler mimeDataSource,String indicies,String namePattern) throws RemoteException;
    public DataHandler filterOnIndiciesAndNameAndHeaderName(DataHandler mimeDataSource,String indicies,String namePattern,String headerName) throws RemoteException;
    /**
     * In the implementation, headerValuePattern is a regex tested against the value of the header
     * named headerName, and a null pattern matches any value.
     */
    public DataHandler filterOnIndiciesAndNameAndHeaderNameAndHeaderValue(DataHandler mimeDataSource, String indicies, String namePattern, String headerName, String headerValuePattern) throws RemoteException; 
    /**
     * Zips every part of the message. Each toZipAndFilter variant filters first and then zips the
     * filtered message.
     */
    public DataHandler toZip(DataHandler mimeDataSource) throws RemoteException;
    public DataHandler toZipAndFilterOnIndicies(DataHandler mimeDataSource,String indicies) throws RemoteException;
    public DataHandler toZipAndFilterOnIndiciesAndName(DataHandler mimeDataSource,String indicies,String namePattern) throws RemoteException;
    public DataHandler toZipAndFilterOnIndiciesAndNameAndHeaderName(DataHandler mimeDataSource,String indicies,String namePattern,String headerName) throws RemoteException;
    public DataHandler toZipAndFilterOnIndiciesAndNameAndHeaderNameAndHeaderValue(DataHandler mimeDataSource, String indicies, String namePattern, String headerName, String headerValuePattern) throws RemoteException;
}
