/*
 * Wraps DataHandlers as named MIME body parts and serializes an array of parts into one multipart
 * message held in an in-memory DataHandler. toHandler drives that path: it calls toMessage to
 * assemble the multipart and writes the result to a byte buffer. Both steps use the session
 * created from the JVM system properties when the instance is built.
 */
package com.jalmedex.applications.duplo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MimeExcelCsvConvertor {
    /**
     * Session.getDefaultInstance returns the JVM-wide default session, so these properties only
     * take effect if no default session existed yet.
     */
    private final Session session
            = Session.getDefaultInstance(System.getProperties());

    protected DataHandler toCsv(DataHandler excel, int sheetIndex) throws RemoteException {
        return null;
    }

    protected DataHandler toExcel(DataHandler csv, int sheetIndex) throws RemoteException {
        return null;
    }

    private final BodyPart toPart(DataHandler handler)
            throws MessagingException {
        BodyPart part = new MimeBodyPart();
        part.setFileName(handler.getName());
        part.setDataHandler(handler);
        return part;
    }
    
    private final DataHandler toHandler(BodyPart[] parts)
            throws MessagingException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            toMessage(parts).writeTo(os);
        } catch (IOException exp) {
            // We should never get this error because we should always be 
            // writing to an in memory byte array.
        }
        DataHandler result
                = new DataHandler(new ByteArrayDataSource(os.toByteArray()));
        os.close();
        return result;
    }
    
    private final Message toMessage(BodyPart[] parts)
            throws MessagingException {
        // Parts are added in array order, so the serialized message keeps the caller's ordering of
        // attachments.
        MimeMultipart content = new MimeMultipart();
        for (int i = 0; i < parts.length; i++) {
            content.addBodyPart(parts[i]);
        }

        Message message = new MimeMessage(this.session);
        message.setContent(content);
        return message;
    }
}
