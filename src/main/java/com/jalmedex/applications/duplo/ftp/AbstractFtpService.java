package com.jalmedex.applications.duplo.ftp;

import com.jalmedex.applications.duplo.BaseFtpService;
import com.jalmedex.applications.duplo.Entry;
import com.jalmedex.applications.duplo.IntegrationConstants;
import com.jalmedex.applications.duplo.IntegrationUtils;
import com.jalmedex.applications.duplo.MimeMultipartUtilsImpl;
import com.jalmedex.applications.duplo.ZipUtilsImpl;
import com.jalmedex.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

/**
 * The part of a BaseFtpService that rests on listing and reading the files of
 * the current directory.
 */
public abstract class AbstractFtpService implements BaseFtpService {
	private final static String MULTIPART_MIME_TYPE = "multipart/mixed";

	protected abstract void setFileType(boolean binary) throws RemoteException;

	protected abstract String[] getFileNameList() throws RemoteException;

	abstract void getFileToStream(String filename, OutputStream ostream) throws RemoteException;

	/**
	 * Puts the content under the name of the DataHandler.
	 */
	public void put(DataHandler dataHandler) throws RemoteException {
		put(dataHandler, dataHandler.getName());
	}

	/**
	 * Retrieves the files of the current directory whose names start with
	 * startsWith (all of them when it is empty or blank): as one zip for application/zip,
	 * as one MIME multipart for multipart/mixed, else the first one alone.
	 */
	public DataHandler getFromPattern(String startsWith, String responseMIMEType) throws RemoteException {
		boolean zip = IntegrationConstants.ZIP_MIME_TYPE.equalsIgnoreCase(responseMIMEType);
		boolean single = !zip && !MULTIPART_MIME_TYPE.equalsIgnoreCase(responseMIMEType);
		setFileType(!responseMIMEType.startsWith("text/"));

		String[] names = getFileNameList();
		List entries = new ArrayList();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(".") || names[i].equals("..")
					|| !(StringUtils.isNullOrEmpty(startsWith, true) || names[i].startsWith(startsWith))) {
				continue;
			}
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			getFileToStream(names[i], content);
			if (single) {
				return IntegrationUtils.toDataHandler(names[i], responseMIMEType, content.toByteArray());
			}
			entries.add(new Entry(names[i], new ByteArrayInputStream(content.toByteArray())));
		}

		if (entries.isEmpty()) {
			throw new RemoteException("No file starting with '" + startsWith + "' found");
		}

		Entry[] found = (Entry[]) entries.toArray(new Entry[entries.size()]);
		return zip ? new ZipUtilsImpl().create(found) : new MimeMultipartUtilsImpl().create(found);
	}
}
