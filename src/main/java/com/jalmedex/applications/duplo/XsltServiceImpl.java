/*
 * Runs an XSL transform over XML data: a transformer built from the style sheet transforms the
 * XML, is disposed, and its result is returned.
 */
package com.jalmedex.applications.duplo;

import com.jalmedex.applications.duplo.xslt.XsltDataTransformer;

import java.rmi.RemoteException;

import javax.activation.DataHandler;

/**
 * XSLT transformation service implementation.
 */
public class XsltServiceImpl implements XsltService {
	public DataHandler transform(DataHandler xsltData, DataHandler xmlData)
			throws RemoteException {
		IntegrationUtils.debug(" + XsltService#transform", xsltData, xmlData);

		if (!IntegrationUtils.isNull(xsltData)
				&& !IntegrationUtils.isNull(xmlData)) {
			// A new transformer is built on each call from the style sheet, so calls share no
			// transformer state.
			DataTransformer transformer = new XsltDataTransformer(xsltData);

			DataHandler result = transformer.transform(xmlData);

			transformer.dispose();

			return result;
		}

		// return null when either input is null
		return null;
	}
}
