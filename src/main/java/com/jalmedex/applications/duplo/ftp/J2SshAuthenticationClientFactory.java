/*
 * Builds the j2ssh client for one authentication method. For "password", the username and password
 * are set directly. Any other name goes to j2ssh's factory, which receives the configuration as
 * persistable properties. A public-key client whose settings name a PrivateKey also gets that key,
 * decrypted with the Passphrase. An unknown method or an unreadable key becomes a RemoteException.
 */
package com.jalmedex.applications.duplo.ftp;

import com.sshtools.j2ssh.authentication.PasswordAuthenticationClient;
import com.sshtools.j2ssh.authentication.PublicKeyAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClient;
import com.sshtools.j2ssh.authentication.SshAuthenticationClientFactory;
import com.sshtools.j2ssh.transport.AlgorithmNotSupportedException;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;

/**
 * Creates the j2ssh authentication client for an authentication method name.
 * Other methods than password take their settings from the configuration, under
 * j2ssh's own names: PrivateKey and Passphrase for publickey.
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
			// newInstance throws AlgorithmNotSupportedException for a method name j2ssh does not
			// know; the first catch below reports it.
			SshAuthenticationClient authClient = SshAuthenticationClientFactory.newInstance(type);
			Properties settings = new Properties();
			// The entries are copied into a new Properties, so the caller's map is not handed to
			// the client.
			settings.putAll(configProperties);
			authClient.setPersistableProperties(settings);
			authClient.setUsername(username);
			// The password argument is used only for the password method; the key path and
			// passphrase come from the settings.
			if (authClient instanceof PublicKeyAuthenticationClient && settings.getProperty("PrivateKey") != null) {
				// j2ssh's client keeps the key file's name but does not read it
				SshPrivateKeyFile keyFile = SshPrivateKeyFile.parse(new File(settings.getProperty("PrivateKey")));
				((PublicKeyAuthenticationClient) authClient).setKey(keyFile.toPrivateKey(settings.getProperty("Passphrase")));
			}
			return authClient;
		} catch (AlgorithmNotSupportedException e) {
			throw new RemoteException("Authentication method '" + type + "' is not supported: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new RemoteException("Cannot read the private key: " + e.getMessage(), e);
		}
	}
}
