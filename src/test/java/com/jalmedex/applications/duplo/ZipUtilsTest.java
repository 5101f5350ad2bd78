/*
 * Tests ZipUtilsImpl on a zip of one.txt, two.xml and three.txt, whose entries hold their own
 * names. The tests cover adding or replacing an entry, rejecting a truncated archive, filtering by
 * one-based indices or a name pattern, and converting entries to MIME parts. Results are read back
 * through Fixtures and compared by entry names in order.
 */
package com.jalmedex.applications.duplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.activation.DataHandler;

import org.junit.Test;

public class ZipUtilsTest {
	private final ZipUtilsImpl zipUtils = new ZipUtilsImpl();

	private DataHandler zip() throws Exception {
		return Fixtures.zip(new String[] { "one.txt", "two.xml", "three.txt" });
	}

	@Test
	public void updateAddsAnEntryOrReplacesTheOneOfTheSameName() throws Exception {
		// A new name is appended after the existing entries, and the result keeps the zip's own
		// name, a.zip.
		DataHandler added = zipUtils.update(zip(), Fixtures.data("b.txt", "text/plain", "bee"));
		assertEquals(Arrays.asList(new String[] { "one.txt", "two.xml", "three.txt", "b.txt" }), Arrays.asList(Fixtures.entries(added).keySet().toArray()));
		assertEquals("a.zip", added.getName());

		// An entry of the same name is replaced in place, so the zip still has 3 entries.
		DataHandler replaced = zipUtils.update(zip(), Fixtures.data("two.xml", "text/xml", "<new/>"));
		assertEquals(3, Fixtures.entries(replaced).size());
		assertEquals("<new/>", Fixtures.entries(replaced).get("two.xml"));
	}

	@Test
	public void updateOfATruncatedZipFails() throws Exception {
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		zip().writeTo(whole);
		// Only the first half of the archive's bytes is kept, so entries cut off mid-way cannot be
		// read.
		byte[] half = Arrays.copyOf(whole.toByteArray(), whole.size() / 2);
		try {
			zipUtils.update(new DataHandler(new ByteArrayDataSource(half, "application/zip", "a.zip")), Fixtures.data("b.txt", "text/plain", "bee"));
			fail("updated a zip whose entries could not all be read");
		} catch (RemoteException e) {
			// the original's entries are not dropped silently
		}
	}

	@Test
	public void filterKeepsOneBasedIndicesAndNamesMatchingAPattern() throws Exception {
		// "1,3" is one-based and keeps the first and third entries.
		assertEquals(Arrays.asList(new String[] { "one.txt", "three.txt" }), Arrays.asList(Fixtures.entries(zipUtils.filter(zip(), "1,3")).keySet().toArray()));
		// With an empty index list, the pattern "\\.txt$" alone chooses the entries.
		assertEquals(Arrays.asList(new String[] { "one.txt", "three.txt" }), Arrays.asList(Fixtures.entries(zipUtils.filter(zip(), "", "\\.txt$")).keySet().toArray()));
	}

	@Test
	public void filterOfASingleEntryGivesThatEntryAlone() throws Exception {
		// When exactly one entry is kept, the result is that entry itself, with its name and
		// content, not a zip.
		DataHandler single = zipUtils.filter(zip(), "2");
		assertEquals("two.xml", single.getName());
		assertEquals("two.xml", Fixtures.text(single));
	}

	@Test
	public void filterWithAnIndexOutOfRangeGivesAnEmptyZip() throws Exception {
		// Index 7 is beyond the 3 entries, and the result has no entries at all, not even two.xml.
		assertEquals(0, Fixtures.entries(zipUtils.filter(zip(), "2,7")).size());
	}

	@Test
	public void toMIMEMultipartGivesAPartPerEntry() throws Exception {
		assertEquals(Arrays.asList(new String[] { "one.txt", "two.xml", "three.txt" }), Arrays.asList(Fixtures.parts(zipUtils.toMIMEMultipart(zip())).keySet().toArray()));
		// Index "2" gives one part, two.xml, whose content is its name.
		assertEquals("two.xml", Fixtures.parts(zipUtils.toMIMEMultipart(zip(), "2")).get("two.xml"));
		assertEquals(Arrays.asList(new String[] { "two.xml" }), Arrays.asList(Fixtures.parts(zipUtils.toMIMEMultipart(zip(), "", "xml$")).keySet().toArray()));
	}
}
