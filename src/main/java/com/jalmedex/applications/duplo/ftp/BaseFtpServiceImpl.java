/*
 * Implements the FTP operations on one commons-net FTPClient that this instance keeps, so the
 * calls must run in order: connect, login, then transfers and directory commands, then logout and
 * disconnect. Each command that fails with an IOException is rethrown through remote(). Each
 * command that reports refusal by returning false goes through check(), which throws with the
 * server's reply. The inherited getFromPattern works through setFileType, getFileNameList and
 * getFileToStream, so it runs over this same connection and working directory.
 */
package com.jalmedex.applications.duplo.ftp;

import com.jalmedex.utils.io.TrackedFileDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * The default FTP implementation, on commons-net's FTPClient in passive mode.
 */
public class BaseFtpServiceImpl extends AbstractFtpService {
	/**
	 * The connection, login, working directory and transfer type carry over from one call to the
	 * next.
	 */
	private FTPClient ftpClient = new FTPClient();

	public void init(Map initParameters) throws RemoteException {
		// nothing to configure
	}

	public void connect(FtpEndpoint endpoint) throws RemoteException {
		try {
			ftpClient.connect(endpoint.getHost(), endpoint.getPort());
			// Passive mode is set after connect, because connecting puts the client back into
			// active mode. From then on, the client opens each data connection to the server.
			ftpClient.enterLocalPassiveMode();
		} catch (IOException e) {
			throw remote(e);
		}
	}

	public void disconnect() throws RemoteException {
		try {
			ftpClient.disconnect();
		} catch (IOException e) {
			throw remote(e);
		}
	}

	public void login(String username, String password) throws RemoteException {
		try {
			// login answers false when the server refuses the user. check turns that into "Login
			// refused: " plus the reply, for example a 530 reply.
			check(ftpClient.login(username, password), "Login refused");
		} catch (IOException e) {
			throw remote(e);
		}
	}

	public void logout() throws RemoteException {
		try {
			ftpClient.logout();
		} catch (IOException e) {
			throw remote(e);
		}
	}

	public void put(DataHandler dataHandler, String filename) throws RemoteException {
		try {
			// The transfer type follows the content type: "text/plain" goes as ASCII, and
			// "application/zip" or anything else not under text/ goes as binary.
			setFileType(!dataHandler.getContentType().startsWith("text/"));
			InputStream input = dataHandler.getInputStream();
			boolean stored;
			try {
				// The finally block closes the input even when storeFile throws. The refusal is
				// checked only after the close, so the stream is closed in both cases.
				stored = ftpClient.storeFile(filename, input);
			} finally {
				input.close();
			}
			check(stored, "Cannot store '" + filename + "'");
		} catch (IOException e) {
			throw remote(e);
		}
	}

	public DataHandler get(String filename, boolean binary) throws RemoteException {
		File tmpFile = null;
		try {
			setFileType(binary);
			// The file is spooled to a temporary file rather than held in memory. deleteOnExit
			// removes it at JVM exit at the latest.
			tmpFile = File.createTempFile("ftpClient", "1.0");
			tmpFile.deleteOnExit();
			OutputStream output = new FileOutputStream(tmpFile);
			try {
				// The output is closed before the DataHandler is built, so the file is complete
				// when read. If the retrieval is refused, the temporary file stays until exit.
				getFileToStream(filename, output);
			} finally {
				output.close();
			}
		} catch (IOException e) {
			throw remote(e);
		}
		return new DataHandler(new TrackedFileDataSource(tmpFile));
	}

	public void mkdir(String directory) throws RemoteException {
		try {
			check(ftpClient.makeDirectory(directory), "Cannot make directory '" + directory + "'");
		} catch (IOException e) {
			throw remote(e);
		}
	}

	/**
	 * Answers false when the server refuses to change into the directory.
	 */
	public boolean chdir(String directory) throws RemoteException {
		try {
			// A refusal comes back as false rather than an exception, so the caller decides what
			// to do.
			return ftpClient.changeWorkingDirectory(directory);
		} catch (IOException e) {
			throw remote(e);
		}
	}

	public void rmdir(String directory) throws RemoteException {
		try {
			check(ftpClient.removeDirectory(directory), "Cannot remove directory '" + directory + "'");
		} catch (IOException e) {
			throw remote(e);
		}
	}

	protected void setFileType(boolean binary) throws RemoteException {
		try {
			// ASCII mode lets the server and client translate line endings; binary transfers bytes
			// unchanged.
			ftpClient.setFileType(binary ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
		} catch (IOException e) {
			throw remote(e);
		}
	}

	protected String[] getFileNameList() throws RemoteException {
		try {
			String[] names = ftpClient.listNames();
			// listNames answers null when the listing command or its data connection fails.
			check(names != null, "Cannot list the directory");
			return names;
		} catch (IOException e) {
			throw remote(e);
		}
	}

	void getFileToStream(String filename, OutputStream ostream) throws RemoteException {
		try {
			// retrieveFile answers false when the server refuses, as for a file that is not there.
			check(ftpClient.retrieveFile(filename, ostream), "Cannot retrieve '" + filename + "'");
		} catch (IOException e) {
			throw remote(e);
		}
	}

	/**
	 * Throws a RemoteException carrying the server's reply when the command was refused.
	 */
	private void check(boolean done, String what) throws RemoteException {
		if (!done) {
			// trim drops the reply's trailing line end, so the message stays on one line.
			throw new RemoteException(what + ": " + ftpClient.getReplyString().trim());
		}
	}

	private static RemoteException remote(IOException e) {
		// RemoteException is itself an IOException, so one that is already remote passes through
		// without being wrapped again.
		return e instanceof RemoteException ? (RemoteException) e : new RemoteException(e.getMessage(), e);
	}
}
