/*
 * Tests MimeMultipartUtilsImpl on the three parts of Fixtures.MESSAGE: a.txt and c.txt
 * (text/plain, each with an X-Kind header) and b.xml. The tests cover selection by a one-based
 * index list and by a file name pattern. They also cover selection by the presence of a header and
 * by a pattern on its value, and conversion of the kept parts to a zip. Each result is read back
 * through Fixtures and compared by part names in order.
 */
package com.jalmedex.applications.duplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;

public class MimeMultipartUtilsTest {
	private final MimeMultipartUtilsImpl mimeUtils = new MimeMultipartUtilsImpl();

	/**
	 * The file names of the message's parts, in order.
	 */
	private Object[] names(DataHandler message) throws Exception {
		return Fixtures.parts(message).keySet().toArray();
	}

	@Test
	public void filterOnIndiciesKeepsTheSelectedPartsWithTheirHeaders() throws Exception {
		// "3" is one-based, so it keeps the third part, c.txt.
		DataHandler filtered = mimeUtils.filterOnIndicies(Fixtures.message(), "3");
		MimeMessage message = new MimeMessage(Session.getDefaultInstance(new Properties()), filtered.getInputStream());
		// The top-level headers, such as Subject, are carried into the filtered message.
		assertEquals("parts", message.getSubject());
		MimeMultipart multipart = (MimeMultipart) message.getContent();
		assertEquals(1, multipart.getCount());
		assertEquals("c.txt", multipart.getBodyPart(0).getFileName());
		// Each kept part also keeps its own headers, content type and content.
		assertEquals("invoice", multipart.getBodyPart(0).getHeader("X-Kind")[0]);
		assertTrue(multipart.getBodyPart(0).isMimeType("text/plain"));
		assertEquals("gamma", Fixtures.read(multipart.getBodyPart(0).getInputStream()));
	}

	@Test
	public void filtersOnNameHeaderNameAndHeaderValue() throws Exception {
		// An empty index list does not restrict the parts, and "\\.txt$" then keeps a.txt and
		// c.txt.
		assertEquals(Arrays.asList(new String[] { "a.txt", "c.txt" }), Arrays.asList(names(mimeUtils.filterOnIndiciesAndName(Fixtures.message(), "", "\\.txt$"))));
		// Every part has a Content-Type header, so only the indices "2,3" restrict this result to
		// b.xml and c.txt.
		assertEquals(Arrays.asList(new String[] { "b.xml", "c.txt" }), Arrays.asList(names(mimeUtils.filterOnIndiciesAndNameAndHeaderName(Fixtures.message(), "2,3", ".", "Content-Type"))));
		// Only a.txt and c.txt carry X-Kind.
		assertEquals(Arrays.asList(new String[] { "a.txt", "c.txt" }), Arrays.asList(names(mimeUtils.filterOnIndiciesAndNameAndHeaderName(Fixtures.message(), "", ".", "X-Kind"))));
		// "^inv" matches c.txt's value "invoice" but not a.txt's "order".
		assertEquals(Arrays.asList(new String[] { "c.txt" }), Arrays.asList(names(mimeUtils.filterOnIndiciesAndNameAndHeaderNameAndHeaderValue(Fixtures.message(), "", ".", "X-Kind", "^inv"))));
	}

	@Test
	public void aFilterThatKeepsNoPartIsAnError() throws Exception {
		try {
			// No X-Kind value matches "refund", so no part is left and a RemoteException is
			// expected.
			mimeUtils.filterOnIndiciesAndNameAndHeaderNameAndHeaderValue(Fixtures.message(), "", ".", "X-Kind", "refund");
			fail("gave a message with no part");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("No MimeMessage content"));
		}
	}

	@Test
	public void toZipGivesAnEntryPerSelectedPart() throws Exception {
		assertEquals("alpha", Fixtures.entries(mimeUtils.toZip(Fixtures.message())).get("a.txt"));
		assertEquals(Arrays.asList(new String[] { "a.txt", "b.xml", "c.txt" }), Arrays.asList(Fixtures.entries(mimeUtils.toZip(Fixtures.message())).keySet().toArray()));
		assertEquals(Arrays.asList(new String[] { "a.txt", "c.txt" }), Arrays.asList(Fixtures.entries(mimeUtils.toZipAndFilterOnIndicies(Fixtures.message(), "1,3")).keySet().toArray()));
		// "xml" is only part of "b.xml", so a pattern need not match the whole name.
		assertEquals(Arrays.asList(new String[] { "b.xml" }), Arrays.asList(Fixtures.entries(mimeUtils.toZipAndFilterOnIndiciesAndName(Fixtures.message(), "", "xml")).keySet().toArray()));
		assertEquals(Arrays.asList(new String[] { "a.txt", "c.txt" }), Arrays.asList(Fixtures.entries(mimeUtils.toZipAndFilterOnIndiciesAndNameAndHeaderName(Fixtures.message(), "", ".", "X-Kind")).keySet().toArray()));
		// Of the X-Kind values, only "order" matches, so only a.txt becomes an entry.
		assertEquals(Arrays.asList(new String[] { "a.txt" }), Arrays.asList(Fixtures.entries(mimeUtils.toZipAndFilterOnIndiciesAndNameAndHeaderNameAndHeaderValue(Fixtures.message(), "", ".", "X-Kind", "order")).keySet().toArray()));
	}
}
