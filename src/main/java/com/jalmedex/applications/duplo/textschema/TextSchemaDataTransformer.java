/*
 * Base class for data transformers driven by a text schema processor; the text-to-XML and
 * XML-to-text transformers extend it. The processor can be passed in directly or built from schema
 * data held in a DataHandler. With the no-argument constructor, init builds it from the schema
 * location found in the server context's init parameters. Subclasses call getProcessor in
 * transform, so in that case init must run first, and dispose or destroy clear the processor
 * again.
 */
package com.jalmedex.applications.duplo.textschema;

import com.jalmedex.applications.duplo.DataTransformer;
import com.jalmedex.applications.duplo.IntegrationUtils;
import com.jalmedex.capeconnect.application.ServerApplicationContext;
import com.jalmedex.serialization.textschema.TextSchemaException;
import com.jalmedex.serialization.textschema.TextSchemaProcessor;

import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;

public abstract class TextSchemaDataTransformer implements DataTransformer, ServiceLifecycle {
	public final static String PROP_SCHEMA_LOCATION = "textschema.location";
    
    private TextSchemaProcessor processor;

    public TextSchemaDataTransformer() {}
        
    public TextSchemaDataTransformer(TextSchemaProcessor processor) {
        this.processor = processor;
    }

    public TextSchemaDataTransformer(DataHandler schemaData) throws ServiceException {
        try {
	    	// The schema content is read from the handler, and null is passed where init passes a
	    	// location because the schema is supplied inline here.
	    	this.processor = new TextSchemaProcessor(IntegrationUtils.toReader(schemaData), null);
        } catch(Exception e) {
            throw new ServiceException("failed to initialize from schema data: " + e.getMessage(), e);
        }
    }

    public void init(Object object) throws ServiceException {
        // The lifecycle context must be a ServerApplicationContext, otherwise this cast throws
        // ClassCastException.
        ServerApplicationContext context = (ServerApplicationContext) object;
        Map params = context.getInitParams();
        String location = (String)(params == null ? null : params.get(PROP_SCHEMA_LOCATION));
        
        // This covers both missing init parameters and a parameter map without the schema location
        // key.
        if (location == null) {
            throw new ServiceException("missing initParam " + PROP_SCHEMA_LOCATION + " for TextSchemaDataTransformer");
        }
        
        try {
            this.processor = new TextSchemaProcessor(null, location);
        } catch(TextSchemaException e) {
            throw new ServiceException("failed to initialize with schema at " + location + ": " + e.getMessage(), e);
        }
    }

    public void destroy() {
        // Container shutdown releases the processor the same way an explicit dispose does.
        dispose();
    }

    public TextSchemaProcessor getProcessor() {
        return processor;
    }

	/**
	 * implementations can override this method to modify the name of the
	 * output data handler
	 */
	protected String toOutName(String inName) {
		return inName;
	}

    public void dispose() {
        this.processor = null;
    }
}
