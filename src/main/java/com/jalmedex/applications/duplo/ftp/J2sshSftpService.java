/*
 * Provides FTP-style file operations over SFTP using the J2SSH library. The calls must come in
 * order: init reads the configuration map to build the host key verifier and the list of
 * authentication types, and connect opens the SSH session with that verifier. login then tries the
 * authentication types in turn and, once one completes, opens the SFTP client that every file
 * operation uses. Transfers, directory changes and listings all go through that shared SFTP
 * client, and IOExceptions from J2SSH are rethrown as RemoteException. disconnect closes the SSH
 * session and drops the SFTP client, so login must run again before any further file operation.
 */
package com.jalmedex.applications.duplo.ftp;

import com.jalmedex.applications.duplo.BaseFtpService;
import com.jalmedex.logger.LogControl;
import com.jalmedex.logger.Logger;
import com.jalmedex.utils.I18NHelper;
import com.jalmedex.utils.StringUtils;
import com.jalmedex.utils.io.TrackedFileDataSource;
import com.sshtools.j2ssh.SftpClient;
import com.sshtools.j2ssh.SshClient;
import com.sshtools.j2ssh.authentication.AuthenticationProtocolState;
import com.sshtools.j2ssh.authentication.SshAuthenticationClient;
import com.sshtools.j2ssh.sftp.SftpFile;
import com.sshtools.j2ssh.transport.HostKeyVerification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.activation.DataHandler;

public class J2sshSftpService extends AbstractFtpService implements BaseFtpService {
	private final static Logger logger = LogControl.getLogger(J2sshSftpService.class);
	private final static I18NHelper resources = I18NHelper.getInstance(J2sshSftpService.class);

	private SshClient sshClient;
	private SftpClient sftpClient;
	
	/**
	 * Created in init from a configurable class name and passed to connect; it stays null until
	 * init has run.
	 */
	private HostKeyVerification hostKeyVerifier;
	/**
	 * Kept from init so that login can pass it to the authentication client factory for each type
	 * it tries.
	 */
	private Map configProperties;
	/**
	 * Authentication types in the order login tries them; when nothing is configured this holds
	 * the single entry password.
	 */
	private String[] authTypes;

	/**
	 * The named class is created with newInstance, so it needs an accessible no-argument
	 * constructor.
	 */
	public final static String PROP_HOST_VERIFICATION_CLASS = "cc.j2ssh.host.verification.class";
	public final static String DEFAULT_HOST_VERIFICATION_CLASS = "com.jalmedex.applications.duplo.ftp.KnownHostsKeyVerification";

	/**
	 * Comma-separated list of authentication types; a value of "x,y" gives two types, and login
	 * tries x first, then y.
	 */
	public final static String PROP_AUTHENTICATION_CLIENT_TYPES = "cc.j2ssh.authentication.types";

	// authentication result codes returned by SshClient.authenticate
	private final static Map authResultCodes = new HashMap();
	static {
		// Used only to turn numeric authentication results into readable words for log and error
		// messages.
		authResultCodes.put(new Integer(AuthenticationProtocolState.COMPLETE), "complete");
		authResultCodes.put(new Integer(AuthenticationProtocolState.PARTIAL), "partial");
		authResultCodes.put(new Integer(AuthenticationProtocolState.FAILED), "failed");
		authResultCodes.put(new Integer(AuthenticationProtocolState.CANCELLED), "cancelled");
		authResultCodes.put(new Integer(AuthenticationProtocolState.READY), "ready");
	}

	/**
	 * The SSH client exists from construction; the SFTP client is created only by a successful
	 * login.
	 */
	public J2sshSftpService() {
		this.sshClient = new SshClient();
	}

	public void init(Map properties) throws RemoteException {
		this.configProperties = properties;

		// init host key verifier
		String keyVerificationClass = (String) properties.get(PROP_HOST_VERIFICATION_CLASS);
		// Falls back to the default verifier class when the property is missing or empty;
		// otherwise surrounding whitespace is stripped before the class is looked up.
		if (StringUtils.isNullOrEmpty(keyVerificationClass, true)) {
			keyVerificationClass = DEFAULT_HOST_VERIFICATION_CLASS;
		} else {
			keyVerificationClass = keyVerificationClass.trim();
		}
		try {
			// The class must implement HostKeyVerification; otherwise the cast throws
			// ClassCastException, which none of the catch blocks below handles, so it leaves init
			// unwrapped.
			Class verifClass = Class.forName(keyVerificationClass);
			this.hostKeyVerifier = (HostKeyVerification) verifClass.newInstance();
		} catch (ClassNotFoundException clsNotFoundExc) {
			throw new RemoteException("Cannot obtain host verification class '" + keyVerificationClass + "'");
		} catch (InstantiationException instExc) {
			throw new RemoteException("Cannot instantiate host verification class '" + keyVerificationClass + "': " + instExc.getLocalizedMessage(), instExc);
		} catch (IllegalAccessException illAccessExc) {
			throw new RemoteException("No permission to instantiate host verification class '" + keyVerificationClass + "': " + illAccessExc.getLocalizedMessage(), illAccessExc);
		}

		// init list of authentication types
		String authTypesStr = (String) configProperties.get(PROP_AUTHENTICATION_CLIENT_TYPES);
		if (StringUtils.isNullOrEmpty(authTypesStr, true)) {
			this.authTypes = new String[] { "password" };
		} else {
			// Tokens are split on commas and kept as given, including any spaces around them;
			// StringTokenizer skips empty tokens, so "x,,y" still yields two types.
			StringTokenizer tokenizer = new StringTokenizer(authTypesStr, ",");
			this.authTypes = new String[tokenizer.countTokens()];
			for (int i = 0; i < authTypes.length; i++) {
				authTypes[i] = tokenizer.nextToken();
			}
		}
	}

	public void connect(FtpEndpoint endpoint) throws RemoteException {
		try {
			// Needs init to have run so that hostKeyVerifier is set; the verifier decides whether
			// the server's host key is accepted.
			sshClient.connect(endpoint.getHost(), endpoint.getPort(), hostKeyVerifier);
		} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void login(String username, String password) throws RemoteException {
		boolean authenticated = false;
		// Stays 0 if every attempt throws, and the failure message then reports code 0 with its
		// mapped name, or "unknown" if 0 is not mapped.
		int sshResult = 0;
		// Stops at the first COMPLETE result; any other result, or an IOException, is only logged
		// before the next type is tried.
		for (int i = 0; !authenticated && i < authTypes.length; i++) {
			SshAuthenticationClient authClient = J2SshAuthenticationClientFactory.createAuthenticationClient(username, password,
					configProperties, authTypes[i]);
			try {
				sshResult = sshClient.authenticate(authClient);
				if (sshResult == AuthenticationProtocolState.COMPLETE) {
					authenticated = true;
				} else {
					logger.info(resources.msg("j2sshsftp.info.authentication_incomplete", authTypes[i], authResultCodes.get(new Integer(sshResult))));
				}
			} catch (IOException ioExc) {
				logger.info(resources.msg("j2sshsftp.info.authentication_exception", ioExc.getLocalizedMessage()), ioExc);
			}
		} // for

		// The error lists every configured type, comma separated, along with the last attempt's
		// code; for types password and x where the last result is FAILED, it reports "password, x"
		// and "failed".
		if (!authenticated) {
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < authTypes.length; i++) {
				if (i > 0)
					strBuf.append(", ");
				strBuf.append(authTypes[i]);
			}
			String resultString = (String) authResultCodes.get(new Integer(sshResult));
			throw new RemoteException(resources.msg("j2sshsftp.info.authentication_failed", strBuf.toString(), new Integer(sshResult), resultString == null ? "unknown" : resultString));
		}

		try {
			// The SFTP client is opened only after authentication succeeds, and every file
			// operation below depends on this field.
			this.sftpClient = sshClient.openSftpClient();
		} catch (IOException ioExc) {
			throw new RemoteException(resources.msg("j2sshsftp.error.sftp_open", ioExc.getMessage()), ioExc);
		}
	}

	public void put(DataHandler file, String remoteName) throws RemoteException {
		try {
			// Content types that start with text/ count as ASCII and all others as binary,
			// although setFileType does nothing for SFTP.
			setFileType(!file.getContentType().startsWith("text/"));
			InputStream input = file.getInputStream();
			sftpClient.put(input, remoteName);
		} catch (IOException ioExc) {
			throw new RemoteException(ioExc.getMessage(), ioExc);
		}
	}

	public DataHandler get(String filename, boolean binary) throws RemoteException {
		File tmpFile = null;
		try {
			setFileType(binary);
			// The download goes to a temporary file that is deleted when the JVM exits, and the
			// returned DataHandler reads from that file.
			tmpFile = File.createTempFile("sftpClient", "1.0");
			tmpFile.deleteOnExit();
			OutputStream output = new FileOutputStream(tmpFile);
			sftpClient.get(filename, output);
		} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
		}
		return new DataHandler(new TrackedFileDataSource(tmpFile));
	}

	public void mkdir(String dirname) throws RemoteException {
		try {
			sftpClient.mkdir(dirname);
		} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void rmdir(String dirname) throws RemoteException {
		try {
			sftpClient.rm(dirname);
		} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public void disconnect() throws RemoteException {
		sshClient.disconnect();
		// Cleared so that later file operations fail until login opens a new SFTP client.
		sftpClient = null;
	}

	public void logout() throws RemoteException {
		// nothing to do
	}

	public boolean chdir(String dirname) throws RemoteException {
		try {
			// A missing directory gives false instead of an exception; any other I/O error is
			// rethrown.
			sftpClient.cd(dirname);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			throw new RemoteException(e.getMessage(), e);
		}
		return true;
	}

	/**
	 * J2SSH does not support setting binary or ascii file transfer.
	 */
	protected void setFileType(boolean binary) throws RemoteException {
	}

	/**
	 * Lists the current remote directory and keeps only the names, in the order J2SSH returns the
	 * entries.
	 */
	protected String[] getFileNameList() throws RemoteException {
		List fileList = null;
		try {
			fileList = sftpClient.ls();
		} catch (IOException ioExc) {
			throw new RemoteException(ioExc.getMessage(), ioExc);
		}
		String[] filenames = new String[fileList.size()];
		for (int i = 0; i < filenames.length; i++) {
			filenames[i] = ((SftpFile) fileList.get(i)).getFilename();
		}
		return filenames;
	}

	/**
	 * Unlike get, this writes straight to the caller's stream and uses no temporary file.
	 */
	void getFileToStream(String filename, OutputStream ostream) throws RemoteException {
		try {
			sftpClient.get(filename, ostream);
		} catch (IOException ioExc) {
			throw new RemoteException(ioExc.getMessage(), ioExc);
		}
	}
}
