package com.jalmedex.applications.duplo.ftp;

import com.sshtools.j2ssh.transport.AbstractKnownHostsKeyVerification;
import com.sshtools.j2ssh.transport.InvalidHostFileException;
import com.sshtools.j2ssh.transport.publickey.SshPublicKey;

import java.io.File;

/**
 * Accepts an SSH server only when its host key is listed in the known_hosts
 * file of the user's home, ~/.ssh/known_hosts: a line of the host name or
 * address, the key type and the key. Unknown hosts and changed keys are refused.
 */
public class KnownHostsKeyVerification extends AbstractKnownHostsKeyVerification {
	public KnownHostsKeyVerification() throws InvalidHostFileException {
		// The path is built from user.home when the object is constructed. A later change to that
		// property affects only instances made afterwards.
		super(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts").getPath());
	}

	/**
	 * Left empty, so the host is not allowed and verification fails.
	 */
	public void onHostKeyMismatch(String host, SshPublicKey allowedHostKey, SshPublicKey actualHostKey) {
		// refused
	}

	/**
	 * Left empty, so nothing is added to known_hosts and the host is not allowed.
	 */
	public void onUnknownHost(String host, SshPublicKey key) {
		// refused
	}
}
