/*
 * Builds, filters and rewrites zip archives held in DataHandlers, all in memory. Every path ends
 * in update(original, entries, create), which copies the original's entries that have no
 * same-named replacement and then appends the given entries to a new zip. Filtering first loads
 * each source entry into a byte-array-backed Entry via getEntries, then narrows the list with
 * EntryUtils. The MIME multipart conversions filter into a zip first, then read it back and pass
 * its entries to MimeMultipartUtilsImpl.
 */
package com.jalmedex.applications.duplo;

import com.jalmedex.activation.CCDataSource;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.Session;

/**
 * Implementation of the <code>ZipUtils</code> service.
 */
public class ZipUtilsImpl implements ZipUtils {
	private static final String DEFAULT_NAME = "zipfile.zip";

	private static final Session session = Session.getDefaultInstance(new Properties());

	public DataHandler update(DataHandler original, DataHandler update)
			throws RemoteException {
		// The update handler becomes one Entry under its own name; create is true, so the result
		// is always a zip.
		return update(original, new Entry[] { getEntry(update) }, true);
	}

	public DataHandler filter(DataHandler zip, String indicies)
			throws RemoteException {
		// createZip is false, so if filtering keeps exactly one entry, the caller gets that
		// entry's raw bytes instead of a zip.
		return filter(zip, indicies, null, false);
	}

	public DataHandler filter(DataHandler zip, String indicies, String name)
			throws RemoteException {
		return filter(zip, indicies, name, false);
	}

	public DataHandler toMIMEMultipart(DataHandler zip) throws RemoteException {
		try {
			return new MimeMultipartUtilsImpl().create(getEntries(zip.getInputStream()));
		} catch (IOException exp) {
			throw new RemoteException(exp.getMessage(), exp);
		}
	}

	public DataHandler toMIMEMultipart(DataHandler zip, String indicies)
			throws RemoteException {
		// createZip is true here, so the result is always a zip that the one-argument
		// toMIMEMultipart can read back into entries.
		return toMIMEMultipart(filter(zip, indicies, null, true));
	}

	public DataHandler toMIMEMultipart(DataHandler zip, String indicies,
			String namePattern) throws RemoteException {
		return toMIMEMultipart(filter(zip, indicies, namePattern, true));
	}

	private DataHandler filter(DataHandler zip, String indicies,
			String namePattern, boolean createZip) throws RemoteException {
		try {
			// Index filtering runs before name filtering, so the pattern only sees entries the
			// index list kept.
			Entry[] entries = getEntries(zip.getInputStream());

			if (null != indicies) {
				entries = EntryUtils.indexFilter(entries, indicies);
			}
			if (null != namePattern) {
				entries = EntryUtils.nameFilter(entries, namePattern);
			}

			return update(null, entries, createZip);
		} catch (IOException exp) {
			throw new RemoteException(exp.getMessage(), exp);
		}
	}

	public DataHandler create(Entry[] entries) throws RemoteException {
		return update(null, entries, true);
	}

	public DataHandler update(DataHandler original, Entry[] entries,
			boolean create) throws RemoteException {
		try {
			// With create false, no original and exactly one entry, the entry is returned unzipped
			// as octet-stream under its own name; filtering "0" from a three-entry zip ends here.
			if (!create && IntegrationUtils.isNull(original)
					&& entries.length == 1) {

				return new DataHandler(new CCDataSource(entries[0].getInputStream(),
						"application/octet-stream", entries[0].getName()));
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream outZip = new ZipOutputStream(out);

			if (!IntegrationUtils.isNull(original)) {
				ZipInputStream inZip = new ZipInputStream(
						original.getInputStream());

				ZipEntry zipEntry = inZip.getNextEntry();
				while (zipEntry != null) {
					// copy the original entry only when no replacement of the same name is given
					for (int i = 0;; i++) {
						if (i < entries.length) {
							if (entries[i].getName().equals(
									zipEntry.getName())) {
								break;
							}
						} else {
							// Only the entry name is carried over from the original, not its other
							// metadata.
							outZip.putNextEntry(new ZipEntry(zipEntry.getName()));
							byte[] data = new byte[8192];
							int byteCount = 0;
							while ((byteCount = inZip.read(data, 0,
									data.length)) != -1) {
								outZip.write(data, 0, byteCount);
							}
							outZip.closeEntry();
							break;
						}
					}

					zipEntry = inZip.getNextEntry();
				}
				inZip.close();
			}

			// Given entries come after the kept originals, so a replaced entry moves to the end of
			// the archive.
			for (int i = 0; i < entries.length; i++) {
				outZip.putNextEntry(new ZipEntry(entries[i].getName()));

				InputStream in = entries[i].getInputStream();
				byte[] data = new byte[8192];
				int byteCount = 0;
				while ((byteCount = in.read(data, 0, data.length)) != -1) {
					outZip.write(data, 0, byteCount);
				}
				outZip.closeEntry();
			}

			try {
				outZip.close();
			} catch (IOException exp) {
				// can we safely ignore this ?
			}

			out.close();

			// Filter and create pass a null original, so their zips are always named DEFAULT_NAME.
			String name = DEFAULT_NAME;
			if (null != original && null != original.getName()
					&& 0 != original.getName().length()) {
				name = original.getName();
			}

			return new DataHandler(new ByteArrayDataSource(out.toByteArray(),
					"application/zip", name));
		} catch (IOException exp) {
			throw new RemoteException(exp.getMessage(), exp);
		}
	}

	/**
	 * Each entry is copied into its own byte array and stream, so entries stay readable after the
	 * zip stream is closed; their order is the zip's entry order.
	 */
	private Entry[] getEntries(InputStream stream) throws IOException {
		ZipEntry entry = null;
		byte[] data = new byte[1024];
		int byteCount = 0;

		List entries = new ArrayList();
		ZipInputStream zstream = new ZipInputStream(stream);
		while ((entry = zstream.getNextEntry()) != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream targetStream = new BufferedOutputStream(baos, 1024);

			while ((byteCount = zstream.read(data, 0, data.length)) != -1) {
				targetStream.write(data, 0, byteCount);
			}

			targetStream.close();

			entries.add(getEntry(entry.getName(), new ByteArrayInputStream(
					baos.toByteArray())));

			baos.close();

			zstream.closeEntry();
		}
		zstream.close();

		Entry[] arrayEntries = new Entry[entries.size()];
		for (int i = 0; i < arrayEntries.length; i++) {
			arrayEntries[i] = (Entry) entries.get(i);
		}

		return arrayEntries;
	}

	/**
	 * An IOException from getInputStream becomes a RemoteException naming the handler.
	 */
	private Entry getEntry(DataHandler data) throws RemoteException {
		try {
			return getEntry(data.getName(), data.getInputStream());
		} catch (IOException exp) {
			throw new RemoteException("while creating an entry for the data handler: "
					+ data.getName());
		}
	}

	private Entry getEntry(String name, InputStream stream)
			throws RemoteException {
		return new Entry(name, stream);
	}
}
