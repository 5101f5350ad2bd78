/*
 * Runs FtpServiceImpl against an in-process Apache SSHD server that serves a fresh temporary
 * directory over SFTP, and checks each outcome by reading or writing that directory directly.
 * start builds the server, writes the server's host key into a known_hosts file under a private
 * home, points user.home there and only then creates the service. stop restores user.home and
 * stops the server, so each test gets a new server and directory. The tests cover delivery,
 * retrieval, password and public-key login, refused logins and an unknown host key.
 */
package com.jalmedex.applications.duplo.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalmedex.applications.duplo.Fixtures;
import com.jalmedex.applications.duplo.FtpServiceImpl;
import com.jalmedex.capeconnect.application.ServerApplicationContext;

import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.activation.DataHandler;

import com.sshtools.j2ssh.transport.publickey.SshKeyPair;
import com.sshtools.j2ssh.transport.publickey.SshKeyPairFactory;
import com.sshtools.j2ssh.transport.publickey.SshPrivateKeyFile;
import com.sshtools.j2ssh.transport.publickey.SshtoolsPrivateKeyFormat;

import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FtpServiceImpl with J2sshSftpService against an SFTP server on 127.0.0.1,
 * set up with the algorithms j2ssh 0.2.9 speaks. Its host key is in the
 * known_hosts of a home of the test's own.
 */
public class SftpServiceTest {
	/**
	 * Started in start and stopped in stop; assertClosed polls its active sessions.
	 */
	private SshServer server;
	/**
	 * Temporary directory the SFTP file system is rooted at; the key, id and home files are made
	 * beside it, named after it plus a suffix.
	 */
	private File root;
	/**
	 * The sftp URL with the port the server actually bound, passed to the service calls.
	 */
	private String address;
	private FtpServiceImpl service;
	/**
	 * The user.home value from before start, which stop puts back so later tests in the same JVM
	 * see the real home.
	 */
	private String userHome;
	/**
	 * known_hosts inside the private home; refusesAHostWhoseKeyIsNotKnown empties it.
	 */
	private File knownHosts;

	@Before
	public void start() throws Exception {
		root = Files.createTempDirectory("sftproot").toFile();
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, so the address can only be built after start,
		// when getPort gives the bound port.
		server.setPort(0);
		// The host key is stored beside root rather than inside it, so it is not part of the
		// served tree.
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File(root.getParentFile(), root.getName() + ".key").toPath());
		hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
		server.setKeyPairProvider(hostKey);
		// The extra key exchange and cipher are appended, so the server's defaults stay ahead of
		// them in its offer.
		List keyExchanges = new ArrayList(server.getKeyExchangeFactories());
		keyExchanges.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1));
		server.setKeyExchangeFactories(keyExchanges);
		List ciphers = new ArrayList(server.getCipherFactories());
		ciphers.add(BuiltinCiphers.tripledescbc);
		server.setCipherFactories(ciphers);
		// Only the user/pass pair passes; the wrong-password test relies on every other password
		// being rejected.
		server.setPasswordAuthenticator(new PasswordAuthenticator() {
			public boolean authenticate(String username, String password, ServerSession session) {
				return "user".equals(username) && "pass".equals(password);
			}
		});
		// Every session sees root as its file system root, so a remote path such as inbox is
		// root/inbox on disk.
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
		address = "sftp://127.0.0.1:" + server.getPort();

		userHome = System.getProperty("user.home");
		// Resolves to <root name>.home/.ssh/known_hosts beside root; mkdirs creates both .home and
		// .ssh.
		knownHosts = new File(root.getParentFile(), root.getName() + ".home/.ssh/known_hosts");
		knownHosts.getParentFile().mkdirs();
		// The key comes from the same provider the server was given, so the entry matches the key
		// the server presents; the line holds the host, then the key in OpenSSH text form.
		PublicKey key = hostKey.loadKeys(null).iterator().next().getPublic();
		Files.write(knownHosts.toPath(), ("127.0.0.1 " + PublicKeyEntry.toString(key) + "\n").getBytes());
		// Makes the .home directory, the parent of .ssh, the client's home, so known_hosts is read
		// from there; this must happen before any service call.
		System.setProperty("user.home", knownHosts.getParentFile().getParent());

		service = new FtpServiceImpl();
		// An empty init-param map leaves the service on its defaults; tests that need other
		// settings build their own service.
		service.init(new ServerApplicationContext(new HashMap()));
	}

	@After
	public void stop() throws Exception {
		// Restored before the server is stopped, so a failing stop cannot leave user.home
		// redirected.
		System.setProperty("user.home", userHome);
		server.stop(true);
	}

	@Test
	public void deliversAFileIntoANewDirectory() throws Exception {
		// inbox does not exist beforehand; the test expects the delivery to create it and to keep
		// the name a.txt.
		service.deliverTo(Fixtures.data("a.txt", "text/plain", "alpha"), address, "user", "pass", "inbox", "", "", "");
		assertEquals("alpha", new String(Files.readAllBytes(new File(root, "inbox/a.txt").toPath())));
	}

	@Test
	public void deliversEachPartOfAMessageAndEachEntryOfAZip() throws Exception {
		// With 1,3 as the last argument the test expects only a.txt and c.txt from the message,
		// and the zip's one entry lands as x.txt; the TreeSets make the check independent of the
		// order list() returns.
		service.deliverTo(Fixtures.message(), address, "user", "pass", "inbox", "", "", "1,3");
		service.deliverTo(Fixtures.zip(new String[] { "x.txt" }), address, "user", "pass", "inbox", "", "", "");
		assertEquals(new TreeSet(Arrays.asList(new String[] { "a.txt", "c.txt", "x.txt" })), new TreeSet(Arrays.asList(new File(root, "inbox").list())));
		assertEquals("gamma", new String(Files.readAllBytes(new File(root, "inbox/c.txt").toPath())));
	}

	@Test
	public void retrievesTheFirstMatchOrAZip() throws Exception {
		new File(root, "inbox").mkdir();
		Files.write(new File(root, "inbox/a1.txt").toPath(), "first".getBytes());
		Files.write(new File(root, "inbox/b.txt").toPath(), "other".getBytes());

		// Pattern a matches a1.txt but not b.txt, so a single file comes back under its own name.
		DataHandler single = service.retrieveFrom(address, "user", "pass", "inbox", "a", "text/plain");
		assertEquals("a1.txt", single.getName());
		assertEquals("first", Fixtures.text(single));

		// An empty pattern with application/zip asks for every file in inbox, returned as zip
		// entries named after the files.
		DataHandler zip = service.retrieveFrom(address, "user", "pass", "inbox", "", "application/zip");
		assertEquals(new TreeSet(Arrays.asList(new String[] { "a1.txt", "b.txt" })), new TreeSet(Fixtures.entries(zip).keySet()));
	}

	@Test
	public void refusesAWrongPasswordAndAnUnknownAuthenticationMethod() throws Exception {
		try {
			service.retrieveFrom(address, "user", "wrong", "", "a", "text/plain");
			fail("logged in with a wrong password");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Authentication failed for methods password"));
		}
		// A failed login must still leave no session open on the server.
		assertClosed();

		FtpServiceImpl unknownMethod = new FtpServiceImpl();
		// The authentication types property names a method the client does not offer, which is
		// refused with its own message.
		unknownMethod.init(new ServerApplicationContext(Collections.singletonMap(J2sshSftpService.PROP_AUTHENTICATION_CLIENT_TYPES, "telepathy")));
		try {
			unknownMethod.retrieveFrom(address, "user", "pass", "", "a", "text/plain");
			fail("logged in by an unknown method");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Authentication method 'telepathy' is not supported"));
		}
		assertClosed();
	}

	@Test
	public void logsInWithTheConfiguredPrivateKey() throws Exception {
		// An RSA pair from j2ssh itself, saved in the SSHTools private key format and encrypted
		// with the passphrase secret, for the PrivateKey and Passphrase init-params below.
		final SshKeyPair pair = SshKeyPairFactory.newInstance("ssh-rsa");
		pair.generate(1024);
		File keyFile = new File(root.getParentFile(), root.getName() + ".id");
		Files.write(keyFile.toPath(), SshPrivateKeyFile.create(pair.getPrivateKey(), "secret", new SshtoolsPrivateKeyFormat()).getBytes());
		server.setPublickeyAuthenticator(new PublickeyAuthenticator() {
			public boolean authenticate(String username, PublicKey key, ServerSession session) {
				// Accepts only the generated key, comparing both sides in the ssh-rsa plus base64
				// text form.
				return PublicKeyEntry.toString(key).equals("ssh-rsa " + Base64.getEncoder().encodeToString(pair.getPublicKey().getEncoded()));
			}
		});
		Files.write(new File(root, "a.txt").toPath(), "first".getBytes());

		Map params = new HashMap();
		params.put(J2sshSftpService.PROP_AUTHENTICATION_CLIENT_TYPES, "publickey");
		params.put("PrivateKey", keyFile.getPath());
		params.put("Passphrase", "secret");
		FtpServiceImpl keyService = new FtpServiceImpl();
		keyService.init(new ServerApplicationContext(params));
		// The password is empty, so only the key can log in; directory "" reads a.txt straight
		// from root.
		assertEquals("first", Fixtures.text(keyService.retrieveFrom(address, "user", "", "", "a", "text/plain")));
	}

	@Test
	public void refusesAHostWhoseKeyIsNotKnown() throws Exception {
		Files.write(new File(root, "a.txt").toPath(), "first".getBytes());
		// Emptying known_hosts makes the server's key unknown to the client.
		Files.write(knownHosts.toPath(), new byte[0]);
		try {
			service.retrieveFrom(address, "user", "pass", "", "a", "text/plain");
			fail("connected to a host whose key is not known");
		} catch (RemoteException e) {
			// refused, as "The host key is invalid or was not accepted!" or a disconnection
		}
	}

	private void assertClosed() throws InterruptedException {
		// Polls up to 50 times at 100 ms, about five seconds, because the server may close a
		// session after the client call has already returned.
		for (int i = 0; i < 50 && !server.getActiveSessions().isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue("a session is left open", server.getActiveSessions().isEmpty());
	}
}
