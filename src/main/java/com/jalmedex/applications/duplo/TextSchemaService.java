package com.jalmedex.applications.duplo;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * Declares schema-driven conversions between text and XML, plus a transform that chains
 * text-to-XML, an XSLT stylesheet and XML-to-text under a second schema.
 */
public interface TextSchemaService {
    public DataHandler transform(DataHandler oldSchemaData,DataHandler newSchemaData,DataHandler xsltData,DataHandler textData) throws RemoteException;
    public DataHandler textToXml(DataHandler schemaData,DataHandler textData) throws RemoteException;
    public DataHandler xmlToText(DataHandler schemaData,DataHandler xmlData) throws RemoteException;
}
