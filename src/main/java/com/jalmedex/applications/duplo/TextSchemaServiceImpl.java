package com.jalmedex.applications.duplo;

import com.jalmedex.applications.duplo.textschema.TextToXmlDataTransformer;
import com.jalmedex.applications.duplo.textschema.XmlToTextDataTransformer;
import com.jalmedex.serialization.textschema.TextSchemaException;
import com.jalmedex.serialization.textschema.TextSchemaProcessor;
import com.jalmedex.xml.schema.SchemaValidityException;
import com.jalmedex.xml.schema.parser.SchemaParser;
import com.jalmedex.xml.schema.som.Schema;
import com.jalmedex.xml.schema.som.SchemaManager;

import java.io.IOException;
import java.rmi.RemoteException;

import javax.activation.DataHandler;

import org.xml.sax.InputSource;

/**
 * Converts text to XML and back using a schema passed as a DataHandler. Each direction is
 * delegated to a DataTransformer built from that schema and disposed after one use. transform
 * chains three steps: text parsed with the old schema, the XML run through the shared static XSLT
 * service, and the result written as text with the new schema. getProcessor separately parses
 * schema text into a schema object and wraps it in a TextSchemaProcessor.
 */
public class TextSchemaServiceImpl implements com.jalmedex.applications.duplo.TextSchemaService {
    private static final XsltServiceImpl xslt=new XsltServiceImpl();
    
    public TextSchemaServiceImpl() {
    }

    public DataHandler transform(DataHandler oldSchemaData, DataHandler newSchemaData, DataHandler stylesheet, DataHandler data) throws java.rmi.RemoteException {
        // A null from textToXml, returned when the schema or data is missing, is handed on
        // unchanged to the stylesheet step.
        DataHandler transformedData=textToXml(oldSchemaData,data);
        transformedData=transform(stylesheet,transformedData);
        transformedData=xmlToText(newSchemaData,transformedData);
        return transformedData;
    }

    public DataHandler textToXml(DataHandler schemaData, DataHandler data) throws java.rmi.RemoteException {
        IntegrationUtils.debug(" + TextSchemaService#textToXml",schemaData, data);
        // A null handler, or one whose name is null or empty, counts as missing and yields null
        // instead of an error.
        if(IntegrationUtils.isNull(schemaData)||IntegrationUtils.isNull(data)) return null;
        
        try {
            DataTransformer transformer = new TextToXmlDataTransformer(schemaData);
            DataHandler result = transformer.transform(data);
            transformer.dispose();
            return result;
        } catch (RemoteException exp) {
            throw exp;
        } catch (Exception exp) {
            throw new RemoteException(exp.getMessage(), exp);   
        }
    }

    public DataHandler xmlToText(DataHandler schemaData, DataHandler data) throws RemoteException {
        IntegrationUtils.debug(" + TextSchemaService#xmlToText", schemaData, data);
        if (IntegrationUtils.isNull(schemaData)||
            IntegrationUtils.isNull(data))
        {
            return null;
        }
        try {
            DataTransformer transformer = new XmlToTextDataTransformer(schemaData);
            DataHandler result = transformer.transform(data);
            transformer.dispose();
            return result;
        } catch (RemoteException exp) {
            throw exp;
        } catch (Exception exp) {
            throw new RemoteException(exp.getMessage(), exp);   
        }
    }
    
    private DataHandler transform(DataHandler stylesheet,DataHandler data) throws java.rmi.RemoteException {
        return xslt.transform(stylesheet,data);        
    }
        
    public TextSchemaProcessor getProcessor(DataHandler schemaText)
    throws IOException, SchemaValidityException, TextSchemaException {
        // The schema is handed to the parser as a byte stream, so character decoding is left to
        // the parser.
        InputSource source = IntegrationUtils.toInputSource(schemaText);
        SchemaParser parser = getParser();
        return getProcessor(parser.parse(source, true));
    }

    /**
     * Creates a processor for an already parsed schema definition.
     */
    private TextSchemaProcessor getProcessor(Schema schema)
    throws TextSchemaException {
        return new TextSchemaProcessor(schema);
    }
    
    private SchemaParser getParser() {
        // SchemaManager.newInstance is called on every request, and no parser is kept in a field
        // between calls.
        return SchemaManager.newInstance().getSchemaParser();
    }
}
