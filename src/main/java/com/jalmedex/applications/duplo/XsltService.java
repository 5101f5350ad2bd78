package com.jalmedex.applications.duplo;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * XSLT transformation service.
 */
public interface XsltService {
	/**
	 * Transforms the passed in XML data into new data using the passed in XSL
	 * transform.
	 * 
	 * @param xsltData
	 *            the XSL transform data
	 * @param xmlData
	 *            the data to transform based on the style sheet
	 * @return the result of the transformation.
	 * 
	 * @throws RemoteException
	 *             when an error occurs
	 */
	public DataHandler transform(DataHandler xsltData, DataHandler xmlData)
			throws RemoteException;
}
