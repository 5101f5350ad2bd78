package com.jalmedex.applications.duplo;

import com.jalmedex.regex.Regex;
import com.jalmedex.regex.RegexException;
import com.jalmedex.regex.RegexFactory;
import com.jalmedex.regex.RegexMatch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Parses the incoming DataHandler as a MimeMessage and turns its parts into MimeEntry objects
 * carrying a content stream, content type and headers. It narrows those entries through index,
 * filename and header filters, then rebuilds a new multipart message or zip from the survivors.
 * Every public filter follows the same path: parse, filter with the matching private overload,
 * then processResult copies the original top-level headers and serializes to an in-memory
 * DataHandler. IO and messaging failures reach the caller as RemoteException with the original
 * cause attached. The static session and regex factory are shared by all instances.
 */
public class MimeMultipartUtilsImpl implements MimeMultipartUtils {
    /**
     * Built from empty Properties, but getDefaultInstance hands back the JVM-wide default session,
     * so whichever default session was created first is the one used.
     */
    private static final Session session= Session.getDefaultInstance(new Properties());
    private static final RegexFactory factory=RegexFactory.newInstance();
    /**
     * Matches any value, so a header filter given this pattern tests only whether the header is
     * present.
     */
    private static final String DEFAULT_HEADER_PATTERN = ".*";
    
    public MimeMultipartUtilsImpl() {
    }

    public DataHandler filterOnIndicies(DataHandler handler,String indicies) throws java.rmi.RemoteException {
        try {
            // Reads and parses the whole handler stream before any filtering happens.
            MimeMessage m = new MimeMessage(session,handler.getInputStream());
            MimeMultipart content = filterOnIndicies(m, indicies);
            return processResult(m, content);
        
        } catch (java.io.IOException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        } catch (javax.mail.MessagingException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        }
    }

    public DataHandler filterOnIndiciesAndName(DataHandler handler,String indicies,String namePattern) throws java.rmi.RemoteException {
        try {            
            MimeMessage m = new MimeMessage(session, handler.getInputStream());
            MimeMultipart content = filterOnIndiciesAndName(m, indicies, namePattern);
            return processResult(m, content);
        } catch (java.io.IOException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        } catch (javax.mail.MessagingException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        }
    }

    public DataHandler filterOnIndiciesAndNameAndHeaderName(DataHandler handler, String indicies, String namePattern, String headerName) throws java.rmi.RemoteException {
        try {
            MimeMessage m = new MimeMessage(session,handler.getInputStream());
            MimeMultipart content = filterOnIndiciesAndNameAndHeaderName(m,indicies,namePattern,headerName);
            return processResult(m, content);
        } catch (java.io.IOException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        } catch (javax.mail.MessagingException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        }
    }

    public DataHandler filterOnIndiciesAndNameAndHeaderNameAndHeaderValue(DataHandler handler,String indicies,String namePattern,String headerName,String headerValue) throws java.rmi.RemoteException {
        try {
            MimeMessage m = new MimeMessage(session, handler.getInputStream());
            MimeMultipart content = filterOnIndiciesAndNameAndHeaderNameAndHeaderValue(m, indicies, namePattern, headerName, headerValue);
            return processResult(m, content);
        } catch (java.io.IOException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        } catch (javax.mail.MessagingException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        }
    }

    public DataHandler toZip(DataHandler handler) throws java.rmi.RemoteException {
        try {
            MimeMessage m = new MimeMessage(session,handler.getInputStream());
            MimeMultipart multipart = null;
            // Non-multipart content is turned into an IOException here so it reaches the caller as
            // a RemoteException, like other parse failures.
            try {
                multipart = (MimeMultipart)m.getContent();
            } catch (ClassCastException exp) {
                throw new java.io.IOException("Handler does not represent a Multipart Mime Message");
            }
            ZipUtilsImpl zip = new ZipUtilsImpl();
            // getEntries supplies one MimeEntry per part, with unnamed parts called EntryN by
            // position; ZipUtilsImpl builds the archive from them.
            return zip.create(getEntries(multipart));
        } catch (java.io.IOException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        } catch (javax.mail.MessagingException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        }
    }

    public DataHandler toZipAndFilterOnIndicies(DataHandler handler,String indicies) throws java.rmi.RemoteException {
        // The filter returns a serialized message, so toZip parses it a second time; each zip
        // variant therefore costs a parse, filter, serialize and re-parse.
        return toZip(filterOnIndicies(handler, indicies));
    }

    public DataHandler toZipAndFilterOnIndiciesAndName(DataHandler handler,String indicies,String namePattern) throws java.rmi.RemoteException {
        return toZip(filterOnIndiciesAndName(handler, indicies, namePattern));
    }

    public DataHandler toZipAndFilterOnIndiciesAndNameAndHeaderName(DataHandler handler,String indicies,String namePattern,String headerName) throws java.rmi.RemoteException {
        return toZip(filterOnIndiciesAndNameAndHeaderName(handler, indicies, namePattern, headerName));
    }

    public DataHandler toZipAndFilterOnIndiciesAndNameAndHeaderNameAndHeaderValue(DataHandler handler,String indicies,String namePattern,String headerName, String headerValuePattern) throws java.rmi.RemoteException {
        return toZip(filterOnIndiciesAndNameAndHeaderNameAndHeaderValue(handler,indicies,namePattern,headerName, headerValuePattern));
    }
    
    private MimeMultipart filterOnIndicies(Message message,String indicies) throws MessagingException,java.io.IOException {
        // The cast assumes a multipart body; any other content throws ClassCastException here,
        // which the public callers' catch blocks do not convert.
        MimeMultipart multipart = (MimeMultipart)message.getContent();
        Entry[] entries=indexFilter(multipart, indicies);
        return createMimeMultipart(entries);
    }

    private MimeMultipart filterOnIndiciesAndName(Message message,String indicies,String namePattern) throws MessagingException,java.io.IOException {
        MimeMultipart multipart = (MimeMultipart)message.getContent();
        Entry[] entries = indexFilter(multipart, indicies);
        // Index filtering runs first on all parts, and name filtering only sees what it kept.
        entries = EntryUtils.nameFilter(entries, namePattern);
        return createMimeMultipart(entries);
    }

    private MimeMultipart filterOnIndiciesAndNameAndHeaderName(Message message,String indicies,String namePattern,String headerName) throws MessagingException,java.io.IOException {
        MimeMultipart multipart = (MimeMultipart)message.getContent();
        Entry[] entries=indexFilter(multipart,indicies);
        entries=EntryUtils.nameFilter(entries,namePattern);
        // The copy narrows the array type for headerFilter. It holds because every entry
        // originates in getEntries as a MimeEntry; arraycopy would throw ArrayStoreException if a
        // filter returned any other Entry subtype.
        MimeEntry[] mimeEntries=new MimeEntry[entries.length];
        System.arraycopy(entries, 0, mimeEntries,0,entries.length);
        mimeEntries=headerFilter(mimeEntries,headerName);
        return createMimeMultipart(mimeEntries);
    }

    private MimeMultipart filterOnIndiciesAndNameAndHeaderNameAndHeaderValue(Message message,String indicies,String namePattern,String headerName,String headerValue) throws MessagingException,java.io.IOException {
        MimeMultipart multipart = (MimeMultipart)message.getContent();
        Entry[] entries=indexFilter(multipart,indicies);
        entries=EntryUtils.nameFilter(entries,namePattern);
        MimeEntry[] mimeEntries=new MimeEntry[entries.length];
        System.arraycopy(entries, 0, mimeEntries,0,entries.length);
        mimeEntries=headerFilter(mimeEntries,headerName,headerValue);
        return createMimeMultipart(mimeEntries);
    }

    private MimeMultipart createMimeMultipart(Entry[] entries) throws MessagingException,java.io.IOException {
        MimeMultipart result = new MimeMultipart();
        // Stops at the first null, treating the rest of the array as unused slots, so any entries
        // after a null are dropped.
        for(int ii=0;ii<entries.length;ii++) {
            Entry entry = entries[ii];
            if(entry==null) {
                break;
            }
            MimeBodyPart part = new MimeBodyPart();
            DataHandler dh = null;
            // Each entry's stream is drained into memory in 8 KB chunks and then closed, so an
            // entry can be turned into a part only once.
            InputStream is=entries[ii].getInputStream();
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            int count=0;
            byte[] data = new byte[8192];
            while((count=is.read(data,0,data.length))!=-1) {
                bos.write(data,0,count);
            }
            bos.close();
            is.close();
            if(entry instanceof MimeEntry) {
                // A MimeEntry keeps its recorded content type; a plain Entry gets
                // application/octet-stream in the else branch.
                dh = new DataHandler(new ByteArrayDataSource(bos.toByteArray(),((MimeEntry)entry).getMimeType()));
                Map headers = ((MimeEntry)entry).getHeaders();
                // Headers are copied back by name. Because getEntries keeps one Header per name, a
                // header that appeared several times in the source is restored only once.
                Iterator iter = headers.keySet().iterator();
                while(iter.hasNext()) {                    
                    String key = (String)iter.next();
                    // Map values must be Header objects, as getEntries stores them; a map holding
                    // other value types throws ClassCastException here.
                    part.addHeader(key,((Header)headers.get(key)).getValue());
                }
            } else {
                dh = new DataHandler(new ByteArrayDataSource(bos.toByteArray(),"application/octet-stream"));
            }
            part.setDataHandler(dh);
            part.setFileName(entry.getName());
            
            result.addBodyPart(part);
        }
        return result;
    }
    
    /**
     * Builds one MimeEntry per body part, in part order, with the part's headers, content type and
     * unread input stream.
     */
    private MimeEntry[] getEntries(MimeMultipart multipart) throws MessagingException,java.io.IOException {
        int numparts=multipart.getCount();
        MimeEntry[] entries=new MimeEntry[numparts];
        for(int ii=0;ii<numparts;ii++) {
            BodyPart part = multipart.getBodyPart(ii);
            // Keyed by exact header name; a later header with the same name replaces an earlier
            // one, so only the last occurrence survives.
            Map headerMap = new HashMap();
            Enumeration headers = part.getAllHeaders();
            while(headers.hasMoreElements()) {
                Header header=(Header)headers.nextElement();
                headerMap.put(header.getName(),header);
            }
            
            String filename=part.getFileName();
            // Unnamed parts get a positional name, so every entry name is non-null; for example,
            // the third part with no filename becomes Entry2.
            if(filename==null) {
                filename=new StringBuffer().append("Entry").append(ii).toString();
            }

            // The stream is stored, not read, so content is only fetched when the entry's stream
            // is later drained.
            entries[ii] = new MimeEntry(filename,part.getInputStream(),part.getContentType(),headerMap);    
        }

        return entries;
    }

    private Entry[] indexFilter(MimeMultipart multipart,String indicies) throws MessagingException,java.io.IOException {
        // Entries are built for every part before index filtering, so each part's headers are
        // scanned even when its index is excluded.
        return EntryUtils.indexFilter(getEntries(multipart),indicies);
    }

    private MimeEntry[] headerFilter(MimeEntry[] entries,String headerName) {
        return headerFilter(entries,headerName,DEFAULT_HEADER_PATTERN); // match presence only
    }
    
    /**
     * Keeps entries that have a header named headerName whose value gives a non-null, non-empty
     * regex match. An empty header value therefore never passes, even with the default pattern.
     */
    private MimeEntry[] headerFilter(MimeEntry[] entries,String headerName,String headerPattern) {
        List result = new ArrayList();
        Regex regex = null;
        try {        
            if(headerPattern==null) {
                headerPattern=DEFAULT_HEADER_PATTERN;
            }
            regex = factory.createRegex(headerPattern,1);
            for(int ii=0;ii<entries.length;ii++) {
                Map headers = entries[ii].getHeaders();
                // Lookup uses the exact name stored from the source part, so a header written with
                // different capitalisation counts as absent.
                if(headers.containsKey(headerName)) {
                    Header header = (Header)headers.get(headerName);
                    RegexMatch match = regex.match(header.getValue(),0);
                    if(match!=null && match.getMatchedString().length()>0) {
                        result.add(entries[ii]);
                    }
                }            
            }
        } catch(RegexException exp) {
            // An invalid pattern makes the filter return no entries rather than throw, so the
            // resulting message has no parts.
            return new MimeEntry[0];
        }
        // Copies the matches into a typed array, keeping their original order.
        MimeEntry[] arrayEntries = new MimeEntry[result.size()];
        for(int ii=0;ii<arrayEntries.length;ii++) {
            arrayEntries[ii] = (MimeEntry)result.get(ii);
        } 
        return arrayEntries;    
    }

    /**
     * Serializes the whole message, headers and body, into a byte array and wraps those bytes in a
     * ByteArrayDataSource-backed handler.
     */
    private DataHandler toDataHandler(Message message) throws java.rmi.RemoteException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                message.writeTo(os);
            } catch (java.io.IOException exp) {
                // We should never get this error because we should always be 
                // writing to an in memory byte array.
            }
            DataHandler result = new DataHandler(new ByteArrayDataSource(os.toByteArray()));
            os.close();
            return result;
        } catch (java.io.IOException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        } catch (MessagingException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(),exp);
        }
    }
    
    /**
     * Builds a message from arbitrary caller entries; the source message passed to processResult
     * is new and empty, so no source headers are copied.
     */
    public DataHandler create(Entry[] entries) throws RemoteException {
        try {
            MimeMessage message = new MimeMessage(session);
            MimeMultipart multipart = createMimeMultipart(entries);
            return processResult(message, multipart);
        } catch (java.io.IOException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(), exp);
        } catch (javax.mail.MessagingException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(), exp);
        }
    }
 
    /**
     * Appends every top-level header by name and value, without replacing any that the destination
     * already has.
     */
    private void addHeaders(Message source, Message dest) throws MessagingException {
        Enumeration iter = source.getAllHeaders();
        while(iter.hasMoreElements()) {
            Header header = (Header)iter.nextElement();
            dest.addHeader(header.getName(),header.getValue());
        }
    }
 
    /**
     * Rebuilds a message around the filtered content, carrying over the source message's top-level
     * headers.
     */
    private DataHandler processResult(Message m, MimeMultipart content) throws java.rmi.RemoteException {
        try {
            MimeMessage message = new MimeMessage(session);
            // When filtering leaves no parts, neither the source headers nor any content are set
            // on the new message.
            if(content.getCount()>0) {
                addHeaders(m,message);
                message.setContent(content);
            }
            // saveChanges regenerates headers such as Content-Type from the new multipart,
            // overwriting the copied ones so the boundary matches the rebuilt body; it must run
            // after addHeaders and setContent.
            message.saveChanges();
            return toDataHandler(message);
        } catch (java.io.IOException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(), exp);
        } catch (javax.mail.MessagingException exp) {
            throw new java.rmi.RemoteException(exp.getMessage(), exp);
        }
    }
}
