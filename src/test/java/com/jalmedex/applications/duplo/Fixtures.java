/*
 * Builds in-memory inputs for the tests and reads the services' results back into strings and
 * ordered maps. The tests compare these maps by key order as well as content. Byte and string
 * conversions use the platform default charset.
 */
package com.jalmedex.applications.duplo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Small inputs made for the tests, and readers of what the services give back.
 */
public class Fixtures {
	/**
	 * A message of three parts: a.txt (X-Kind: order), b.xml, c.txt (X-Kind: invoice).
	 */
	public static final String MESSAGE = "MIME-Version: 1.0\r\n"
			+ "Subject: parts\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n"
			+ "--XX\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=a.txt\r\nX-Kind: order\r\n\r\nalpha\r\n"
			+ "--XX\r\nContent-Type: text/xml\r\nContent-Disposition: attachment; filename=b.xml\r\n\r\n<b/>\r\n"
			+ "--XX\r\nContent-Type: text/plain\r\nContent-Disposition: attachment; filename=c.txt\r\nX-Kind: invoice\r\n\r\ngamma\r\n"
			+ "--XX--\r\n";

	public static DataHandler data(String name, String type, String content) {
		// ByteArrayDataSource gives the DataHandler its name and content type, which the services
		// read.
		return new DataHandler(new ByteArrayDataSource(content.getBytes(), type, name));
	}

	public static DataHandler message() {
		// The three-part MESSAGE, named m.eml and typed multipart/mixed.
		return data("m.eml", "multipart/mixed", MESSAGE);
	}

	/**
	 * A zip whose entries hold their own names.
	 */
	public static DataHandler zip(String[] names) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (int i = 0; i < names.length; i++) {
			zip.putNextEntry(new ZipEntry(names[i]));
			// Each entry's content is its own name, so a test can check a name and its content
			// with one string.
			zip.write(names[i].getBytes());
			zip.closeEntry();
		}
		zip.close();
		return new DataHandler(new ByteArrayDataSource(out.toByteArray(), "application/zip", "a.zip"));
	}

	/**
	 * The entries of a zip, name to content, in order.
	 */
	public static Map entries(DataHandler zip) throws IOException {
		// LinkedHashMap keeps the entries in archive order, so tests can compare key lists.
		Map entries = new LinkedHashMap();
		ZipInputStream in = new ZipInputStream(zip.getInputStream());
		// getNextEntry positions the stream at that entry's data, and read stops at the end of the
		// entry.
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			entries.put(entry.getName(), read(in));
		}
		return entries;
	}

	/**
	 * The parts of a MIME multipart message, file name to content, in order.
	 */
	public static Map parts(DataHandler message) throws Exception {
		// The message is parsed with a default session. The top-level content is cast to
		// MimeMultipart because the tests only pass multipart messages.
		MimeMultipart multipart = (MimeMultipart) new MimeMessage(Session.getDefaultInstance(new Properties()), message.getInputStream()).getContent();
		Map parts = new LinkedHashMap();
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			// Parts are keyed by the filename of their Content-Disposition header.
			parts.put(part.getFileName(), read(part.getInputStream()));
		}
		return parts;
	}

	public static String text(DataHandler data) throws IOException {
		return read(data.getInputStream());
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read answers -1, in chunks of up to 4096 bytes.
		for (int count; (count = in.read(buffer)) != -1;) {
			out.write(buffer, 0, count);
		}
		return out.toString();
	}
}
