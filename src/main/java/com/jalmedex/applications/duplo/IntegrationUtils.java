package com.jalmedex.applications.duplo;

import com.jalmedex.activation.CCDataSource;
import com.jalmedex.logger.LogControl;
import com.jalmedex.logger.Logger;
import com.jalmedex.utils.io.IOUtils;
import com.jalmedex.xml.dom.CCElement;
import com.jalmedex.xml.utils.XmlFormatter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import javax.activation.DataHandler;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.xml.sax.InputSource;

/**
 * A static utility class offering logic that is common to more than one
 * of the Capeconnect processor services.  This code is not intended 
 * to be exposed as a web service.
 */
public class IntegrationUtils {
	private static final Logger logger = LogControl.getLogger(IntegrationUtils.class);
	
	/**
	 * Dump the contents of the DataHandler[].  Produces no output 
	 * if the logging level is not set to debug.
	 */
	public static void debug(String operation, DataHandler param) {
		debug(operation, new DataHandler[] {param});
	}
	
	/**
	 * Dump the contents of the DataHandler[].  Produces no output 
	 * if the logging level is not set to debug.
	 */
	public static void debug(String operation, DataHandler param1, DataHandler param2) {
		debug(operation, new DataHandler[] {param1, param2});
	}
	
	/**
	 * Dump the contents of the DataHandler[].  Produces no output 
	 * if the logging level is not set to debug.
	 */
	public static void debug(String operation, DataHandler[] params) {
	    // Returns before any string building, so callers may call this freely when debug is off.
	    if(!logger.isDebugEnabled()) {
	        return;
	    }
            
		StringBuffer buffer = new StringBuffer(1024);
		try {
            buffer.append(operation);
            buffer.append("( ");
            // Stops one short of the end so the last name gets no trailing comma; two handlers log
            // as "op( a, b )".
            for (int i = 0; i < params.length - 1; i++) {
                buffer.append((null == params[i]) ? "null" : params[i].getName());
                buffer.append(", ");
            }
            buffer.append((null == params[params.length - 1]) ? "null" : params[params.length - 1].getName());
            buffer.append(" )");
            
            logger.debug(buffer.toString());
		
            for (int i = 0; i < params.length; i++) {
                if (null != params[i]) {
                    buffer = new StringBuffer(5120);
                    buffer.append("\n -- content: ");
                    buffer.append(params[i].getName());
                    buffer.append(", ");
                    buffer.append(params[i].getContentType());
                    buffer.append(" --\n");
                    
                    try {
                        // Appends the DataSource through its toString, not the raw bytes, so the
                        // text logged depends on the DataSource class.
                        buffer.append(params[i].getDataSource());
                        logger.debug(buffer.toString());
                    } catch (Exception e) {
                        logger.debug(buffer.toString());
                        logger.warning("while content text for" + params[i].getName(), e);
                    }
                }
            }
	    } catch (Exception e) {
	        // Logs whatever was built before the failure, then the warning.
	        logger.debug(buffer.toString());
	        logger.warning("while creating debug text", e);
	    }

	}
	
	/**
	 * Returns an InputSource that reads the same data referenced by
	 * the DataHandler.
	 */
	public static InputSource toInputSource(DataHandler data)
	throws IOException {
		// No encoding is set on the InputSource, so the XML parser works it out from the byte
		// stream.
		return new InputSource(data.getInputStream());
	}
	
	/**
	 * Returns the element serialized as a String, formatted with the
	 * supplied formatter if one is given.
	 */
	public static String toString(
	CCElement element, XmlFormatter formatter) throws IOException {
		Writer writer = new StringWriter();
		element.write(writer);
		String result = writer.toString();
		// A null formatter returns the element's serialization unchanged.
		return (null == formatter) ? result : formatter.formatXmlText(result);
	}
	
	/**
	 * Returns a Reader for the DataHandler.  The InputStream will be wrapped 
	 * in an InputStreamReader with the correct encoding (if known) or the
	 * platform default encoding.
	 */
	public static Reader toReader(DataHandler data) 
	throws IOException, ParseException {
		// A null encoding, for example a non-text type with no charset, falls back to the platform
		// default charset.
		String enc = getEncoding(data);
		return (null == enc)
			? new InputStreamReader(data.getInputStream())
			: new InputStreamReader(data.getInputStream(), enc);
	}
	
	/**
	 * Create a new DataHandler from a byte array.
	 */
	public static DataHandler toDataHandler(
	String name, String mimeType, byte[] data) {
		return new DataHandler(new CCDataSource(data, mimeType, name));
	}
		
	/**
	 * Returns true if the supplied DataHandler is null or its name is null or empty.
	 */
	public static boolean isNull(DataHandler handler) {
		// A handler with an empty name counts as absent, the same as null.
		return (handler == null) || 
			(handler.getName() == null) || 
			(handler.getName().length() == 0);
	}
	
	/**
	 * A UTF-8 guess at this point.
	 */
	public static String getDefaultTextEncoding() {
		return "utf-8";
	}
	
	/**
	 * Attempt to determine the character encoding of the supplied 
	 * DataHandler instance.  Returns null if the encoding could not
	 * be detected.  The encoding is determined in the following sequence:
	 * <ul>
	 * 	<li>If the charset parameter is set by the MimeType.</li>
	 * 	<li>The "text" content type defaults to UTF-8.</li>
	 * 	<li>Any other content types default to null.</li>
	 * </ul>
	 */
	public static String getEncoding(DataHandler handler) throws ParseException {
		// A null handler gives a null content type, which in turn yields null.
		return getEncoding((null == handler) ? null : handler.getContentType());
	}

	/**
	 * Attempt to determine the character encoding of the supplied 
	 * content type.  Returns null if the encoding could not be determined.
	 */
	public static String getEncoding(String contentType) throws ParseException {
		// A null or empty content type yields null; a malformed one makes the ContentType
		// constructor throw ParseException.
		if (null != contentType && 0 != contentType.length()) {
			// Start with mime type charset attribute
			ContentType type = new ContentType(contentType);
			String charset = type.getParameter("charset");
		
			if (null == charset) {
				// Only the primary type is checked: "text/csv" with no charset gives "utf-8",
				// while "application/xml" with no charset gives null.
				if ("text".equals(type.getPrimaryType())) {
					charset = IntegrationUtils.getDefaultTextEncoding();
				}
			} else if ('"' == charset.charAt(0) 
			&& '"' == charset.charAt(charset.length() - 1)) {
				// Strips one pair of surrounding double quotes, so a charset of "ISO-8859-1" in
				// quotes becomes ISO-8859-1.
				charset = charset.substring(1, charset.length() - 1);
			}
		
			return charset;
		}

		return null;
	}
	
	/**
	 * Returns the contents of the DataHandler as a String. 
	 */
	public static String toString(DataHandler data) throws IOException, ParseException {
		Reader reader = IntegrationUtils.toReader(data);
		return IOUtils.readText(reader, -1);
	}
}
