/*
 * Converts XML input into plain text using the schema processor held by the base class. transform
 * reads the input as characters and sends the processor's text output through a writer into
 * file-backed managed data. That data is registered with the current call context for later
 * disposal, and the method returns a DataHandler over it. A failure in any step surfaces as
 * RemoteException, and the streams opened along the way are closed on both the success and failure
 * paths.
 */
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
 * Transforms XML into text according to a text schema.
 */
public class XmlToTextDataTransformer extends TextSchemaDataTransformer {
    public XmlToTextDataTransformer() {}
    
    public XmlToTextDataTransformer(TextSchemaProcessor processor) {
		super(processor);
    }

    public XmlToTextDataTransformer(DataHandler schemaData) throws ServiceException {
    	super(schemaData);
    }

    public DataHandler transform(DataHandler xmlData) throws RemoteException {
        DataHandler textData = null;
        Reader reader = null;
        ManagedData mio = null;
        OutputStream out = null;
        Writer writer = null;
        
        try {
            reader = IntegrationUtils.toReader(xmlData);
            // The declared charset is the same default encoding the writer uses below, so anyone
            // reading the result decodes it consistently.
            String contentType = "text/plain; charset=\"" + IntegrationUtils.getDefaultTextEncoding() + '"';
            //output goes to file-backed data
            mio = new FileBackedManagedData(contentType, 102400, null, toOutName(xmlData.getName()));
            // Registered with the call context, so the backing data is disposed along with the
            // call rather than by this method.
            CallContextFactory.getCurrentContext().addDisposable((IDisposable)mio);
            out = mio.getOutputStream();
            writer = new OutputStreamWriter(out, IntegrationUtils.getDefaultTextEncoding());
            getProcessor().xmlToText(reader, writer);
            // Each stream is closed and then nulled on success so the finally block does not close
            // it a second time; closing the writer also closes out, which is why out is only
            // nulled.
            reader.close();
            reader = null;
            writer.close();
            writer = null;
            out = null;
            // The DataHandler is built only after the writer is closed, so all output has been
            // flushed into the managed data.
            textData = new DataHandler(mio.getDataSource());
        } catch(Exception e) {
            // Any exception, including one caused by a missing processor, is wrapped with the
            // operation name as its message.
            throw new RemoteException("TextSchemaService#xmlToText", e);
        } finally {
            try {
                // On failure the writer is closed if it was created, which also closes out;
                // otherwise out is closed directly, and close errors are ignored so they do not
                // hide the original exception.
                if (writer != null) {writer.close();}
                else if (out != null) {out.close();}
            } catch(IOException ignored) {}
            try {
                if (reader != null) {reader.close();}
            } catch(IOException ignored) {}
        }
        // Reached only on success, because the catch block always throws.
        IntegrationUtils.debug(" - TextSchemaService#xmlToText", textData);
        return textData;
    }
}
