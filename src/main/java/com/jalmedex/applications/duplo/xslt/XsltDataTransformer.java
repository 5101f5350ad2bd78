package com.jalmedex.applications.duplo.xslt;

import com.jalmedex.applications.duplo.DataTransformer;
import com.jalmedex.applications.duplo.IntegrationUtils;
import com.jalmedex.capeconnect.application.CallContextFactory;
import com.jalmedex.capeconnect.attachments.io.FileBackedManagedData;
import com.jalmedex.capeconnect.attachments.io.ManagedData;
import com.jalmedex.logger.LogControl;
import com.jalmedex.logger.Logger;
import com.jalmedex.utils.api.IDisposable;
import com.jalmedex.utils.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.internet.ParseException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XsltDataTransformer implements DataTransformer {
	private static final Logger logger = LogControl.getLogger(XsltDataTransformer.class); 
	private static final TransformerFactory factory = TransformerFactory.newInstance();

	private static final String OUTPUT_NAME_SUFFIX = ".out";  
	
	// name of the XML source property in the XSLT
	// that contains the original document name
	private static final String FILENAME_PARAM = "SOURCE_FILENAME";

	// the XSLT - A Managed object so we can read it in as a stream and
	// extract it as a File
	private ManagedData xsltData;

	// the zero or more parameters defined on the current properties
	private Map params;
	
	/**
	 * Create an XsltDataTransformer given the XSLT DataHandler and argument map.
	 * The arguments are used to set parameters on the Transformer object.
	 * 
	 * @param dh
	 *            DataHandler for the XSLT
	 * @param params
	 *            keys and values set as Transformer parameters - may be null
	 * @throws RemoteException
	 *             on error
	 */
	public XsltDataTransformer(DataHandler dh, Map params) throws RemoteException {
		// this(dh) resets params to null, so they must be assigned after it.
		this(dh);
		this.params = params;
	}

	/**
	 * Create an XsltDataTransformer given the XSLT DataHandler.
	 * 
	 * @param dh
	 *            DataHandler for the XSLT
	 * @throws RemoteException
	 *             on error
	 */
	public XsltDataTransformer(DataHandler dh) throws RemoteException {
		InputStream is = null;
		OutputStream os = null;
		try {
			params = null;
			// The XSLT is copied once into file-backed data, so each transform can reread it even
			// though the handler's stream is read only once.
			xsltData = new FileBackedManagedData(dh.getContentType(), 0, null);
			is = dh.getInputStream();
			os = xsltData.getOutputStream();
			IOUtils.readWriteStreams(is, os, 4096);
			is.close();
			os.close();
		} catch (Exception e) {
			if(is != null) try {is.close();} catch(Throwable t) {}
			if(os != null) try {os.close();} catch(Throwable t) {}
			throw new RemoteException("failed read XSLT from input: "+e.getMessage(), e);
		}
	}
	
	public StreamSource getXsltSource() throws IOException {
		// The cast only succeeds while xsltData is backed by a FileDataSource; any other data
		// source fails here with ClassCastException.
		File xsltFile = ((FileDataSource)xsltData.getDataSource()).getFile();
		return new StreamSource(xsltFile);
	}
	
	/**
	 * Transforms the XML source document with the XSLT.
	 * 
	 * @param xmlData
	 *            containing the XML source document
	 * @throws RemoteException
	 * @see DataTransformer#transform
	 */
	public DataHandler transform(DataHandler xmlData) throws RemoteException {
		DataHandler transformed = null;

		OutputStream out = null;
		StreamSource inSource = null;
		try {
			String contentType = "text/xml; charset=\"" + IntegrationUtils.getDefaultTextEncoding() + '"';
			ManagedData mio = new FileBackedManagedData(contentType, 100 * 1024, null, toOutName(xmlData.getName())); 
			CallContextFactory.getCurrentContext().addDisposable((IDisposable) mio); 
			
			out = mio.getOutputStream(); 
			
			TransformErrorListener errorListener = new TransformErrorListener();
			StreamSource xsltSource = getXsltSource();
			Transformer transformer;
			// The factory is shared by all instances, so compiling the stylesheet is serialized;
			// the resulting Transformer stays local to this call.
			synchronized (factory) { // the factory is not thread safe
				transformer = factory.newTransformer(toSaxSource(new InputSource(xsltSource.getSystemId())));
			}
			transformer.setErrorListener(errorListener);
			// get the name of the XML source
			String fileName = xmlData.getName();
			// This is set before the loop below, so an entry in params with the same key replaces
			// the source file name.
			transformer.setParameter(FILENAME_PARAM, fileName);
			// set the zero or more parameters defined on the current properties. 
			if (params != null) {
				Set entries = params.entrySet();
				Iterator i = entries.iterator();
				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();
					// Every key in params must be a String, or this throws ClassCastException.
					transformer.setParameter((String) entry.getKey(), entry.getValue());
				}
			}
			inSource = toSource(xmlData);
			InputSource inInput = new InputSource(inSource.getReader());
			// The input's name becomes the system id, so relative references and error locations
			// resolve against it.
			inInput.setSystemId(inSource.getSystemId());
			transformer.transform(toSaxSource(inInput), toResult(out));
	
			// Setting out to null keeps finally from closing it a second time.
			out.close(); out = null;
			inSource.getReader().close();
			
			// Only a fatal error fails the call; warnings and errors are collected but reported
			// only alongside a fatal one.
			if (errorListener.hasErrors()) {
				logger.error("XsltDataTransformer#transform, XSLT Failures:\n" + errorListener.getErrors());
				throw new RemoteException("XsltDataTransformer#transform, XSLT Failures:\n" + errorListener.getErrors());
			}
			
			transformed = new DataHandler(mio.getDataSource());
		} catch (Exception e) {
			if(logger.isDebugEnabled()) {
				logger.error("XsltDataTransformer#transform", e);
			} else {
				logger.error("XsltDataTransformer#transform" + e.getMessage());
			}
			// A RemoteException is rethrown as is, so the XSLT failure message is not wrapped
			// twice.
			throw e instanceof RemoteException ? (RemoteException)e : new RemoteException("XsltDataTransformer#transform", e);
		} finally {
			if(out != null) try {out.close();} catch(Throwable t) {} out=null;
			if(inSource != null) try {inSource.getReader().close();} catch(Throwable t) {}
		}
		// transformed is non-null here, since every failure above has already thrown.
		if(logger.isDebugEnabled()) {
			logger.debug("XsltService#transform(): "+transformed.getName());
			IntegrationUtils.debug(" - XsltService#transform", transformed);
		}
		return transformed;		
	}

	//
	// Transformer instances are not thread safe, so a new one is created
	// for every transform.
	// 

	private StreamSource toSource(DataHandler data) throws IOException, ParseException {
		return new StreamSource(IntegrationUtils.toReader(data), data.getName());
	}

	private Result toResult(OutputStream out) {
		return new StreamResult(out);
	}

	private static Source toSaxSource(InputSource in) throws ParserConfigurationException, SAXException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		// External general and parameter entities and external DTDs are turned off, so parsing
		// neither the XSLT nor the input document reads outside files.
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// This feature name is Xerces-specific; a parser that doesn't recognize it throws
		// SAXNotRecognizedException, and transform reports that as a RemoteException.
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return new SAXSource(spf.newSAXParser().getXMLReader(), in);
	}

	/**
	 * "report.xml" gives "report.out", "a.b.xml" gives "a.b.out", "README" gives "README.out", and
	 * null stays null.
	 */
	private String toOutName(String inName) {
		if(inName == null) return null;
		int sep = inName.lastIndexOf('.');
		return (-1==sep? inName : inName.substring(0, sep)) + OUTPUT_NAME_SUFFIX;
	}
	
	public void dispose() {
		if (xsltData != null) {
			// Clearing the field makes a repeated dispose a no-op.
			xsltData.dispose();
			xsltData = null;
		}
	}

	// implementation of ErrorListener interface
	private static class TransformErrorListener implements ErrorListener {

		/**
		 * EMPTY_LIST is an identity sentinel; getErrorsList swaps in a real list on first use.
		 */
		private List errorsList = Collections.EMPTY_LIST;
		private boolean hasErrors = false;
		private String errors = null;

		/**
		 * Returns true if Transformer gives fatal error message.
		 */
		public boolean hasErrors() {
			return hasErrors;
		}

		/**
		 * Returns all XSLT error messages.
		 */
		public String getErrors() {
			if (!hasErrors()) {
				return null;
			}
			// The joined text is cached on first call, so messages added afterwards are not
			// included.
			if (errors == null) {
				StringBuffer buffer = new StringBuffer(1024);
				for (int i = 0, length = getErrorsList().size(); i < length; i++) {
					buffer.append(getErrorsList().get(i));
					buffer.append('\n');
				}
				errors = buffer.toString();
			}
			return errors;
		}

		public void warning(TransformerException exception) throws TransformerException {
			getErrorsList().add(exception.getMessageAndLocation());
		}

		public void error(TransformerException exception) throws TransformerException {
			getErrorsList().add(exception.getMessageAndLocation());
		}

		public void fatalError(TransformerException exception) throws TransformerException {
			getErrorsList().add(exception.getMessageAndLocation());
			hasErrors = true;
		}

		private List getErrorsList() {
			if (errorsList == Collections.EMPTY_LIST) {
				errorsList = new ArrayList();
			}
			return errorsList;
		}

	}
	
}
