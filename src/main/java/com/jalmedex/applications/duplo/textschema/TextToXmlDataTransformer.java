package com.jalmedex.applications.duplo.textschema;

import com.jalmedex.applications.duplo.IntegrationUtils;
import com.jalmedex.capeconnect.application.CallContextFactory;
import com.jalmedex.capeconnect.attachments.io.FileBackedManagedData;
import com.jalmedex.capeconnect.attachments.io.ManagedData;
import com.jalmedex.serialization.textschema.TextSchemaProcessor;
import com.jalmedex.utils.api.IDisposable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.rmi.RemoteException;

import javax.activation.DataHandler;
import javax.xml.rpc.ServiceException;

/*
 * Transforms text into XML according to a text schema.
 */
public class TextToXmlDataTransformer extends TextSchemaDataTransformer {
    public TextToXmlDataTransformer() {}

    public TextToXmlDataTransformer(TextSchemaProcessor processor) {
		super(processor);
    }

    public TextToXmlDataTransformer(DataHandler schemaData) throws ServiceException {
    	super(schemaData);
    }

    /*
     * Converts Text to Xml and returns as a DataHandler.
     * @param  textData  The Text data to be converted to Xml
     * @return A DataHandler with the Xml data retrieved from the Text data
     * 		   on the input, according to the schema.
     */
    public DataHandler transform(DataHandler textData) throws RemoteException {
        DataHandler xmlData = null;
        Reader reader = null;
        ManagedData mio = null;
        OutputStream out = null;
        Writer writer = null;
        
        try {
            reader = IntegrationUtils.toReader(textData);
            // The charset named here must match the encoding the writer uses below.
            String contentType = "text/xml; charset=\"" + IntegrationUtils.getDefaultTextEncoding() + '"';
            //output goes to file-backed data
            mio = new FileBackedManagedData(contentType, 102400, null, toOutName(textData.getName()));
            // Registered with the current call context, so its lifetime is tied to the call and
            // not to this method.
            CallContextFactory.getCurrentContext().addDisposable((IDisposable)mio);
            out = mio.getOutputStream();
            writer = new OutputStreamWriter(out, IntegrationUtils.getDefaultTextEncoding());
            getProcessor().textToXml(reader, writer);
            // Both streams are closed before the DataHandler is built so all output is written.
            // Setting them to null tells the finally block they are already closed.
            reader.close();
            reader = null;
            writer.close();
            writer = null;
            // Closing the writer also closes out.
            out = null;
            xmlData = new DataHandler(mio.getDataSource());
        } catch(Exception e) {
            // Any failure, including one from the processor, is reported as a RemoteException.
            throw new RemoteException("TextSchemaService#textToXml", e);
        } finally {
            // Only closes what a failure left open. out is closed directly only when the writer
            // was never created.
            try {
                if (writer != null) {writer.close();}
                else if (out != null) {out.close();}
            } catch(IOException ignored) {}
            try {
                if (reader != null) {reader.close();}
            } catch(IOException ignored) {}
        }
        // Reached only on success.
        IntegrationUtils.debug(" - TextSchemaService#textToXml", xmlData);
        return xmlData;
    }
}
