/*
 * Extends Entry with an optional MIME type and a header map; MimeMultipartUtilsImpl fills both
 * from each body part and reads them back when it rebuilds parts.
 */
package com.jalmedex.applications.duplo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds some MIME-specific attributes to the generic entry object, namely the 
 * mime headers and associated mime type.
 */
public class MimeEntry extends Entry {
    private String mimeType;
    /**
     * This is a raw map holding Header objects keyed by header name, as MimeMultipartUtilsImpl
     * stores them. getHeaders creates an empty HashMap on first use, so callers never receive
     * null.
     */
    private Map headers;
    
    public MimeEntry(String name, InputStream contentStream) {
        this(name, contentStream, null, null);
    }
    
    public MimeEntry(String name, InputStream contentStream, String mimeType) {
        this(name, contentStream, mimeType, null);
    }
    
    public MimeEntry(String name, InputStream contentStream, String mimeType, Map headers) {
        super(name, contentStream);
        this.mimeType=mimeType;
        this.headers=headers;
    }
    
    public Map getHeaders() {
        if (this.headers == null) {
            this.headers = new HashMap();
        }
        return headers;
    }
    
    public String getMimeType() {
        return this.mimeType;
    }
}
