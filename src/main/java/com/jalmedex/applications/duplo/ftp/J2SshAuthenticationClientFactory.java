package com.jalmedex.applications.duplo.ftp;

import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClientFactory;
import com.sshtools.j2ssh.transport.AlgorithmNotSupportedException;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Creates the j2ssh authentication client for an authentication method name.
 */
public class J2SshAuthenticationClientFactory {
	public final static String PASSWORD = "password";

	public static SshAuthenticationClient createAuthenticationClient(String username, String password, Map configProperties, String type)
			throws RemoteException {
		if (PASSWORD.equals(type)) {
			PasswordAuthenticationClient passwordClient = new PasswordAuthenticationClient();
			passwordClient.setUsername(username);
			passwordClient.setPassword(password);
			return passwordClient;
		}

		try {
			SshAuthenticationClient authClient = SshAuthenticationClientFactory.newInstance(type);
			authClient.setUsername(username);
			return authClient;
		} catch (AlgorithmNotSupportedException e) {
			throw new RemoteException("Authentication method '" + type + "' is not supported: " + e.getMessage(), e);
		}
	}
}
