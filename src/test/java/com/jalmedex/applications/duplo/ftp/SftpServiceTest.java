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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.activation.DataHandler;

import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FtpServiceImpl with J2sshSftpService against an SFTP server on 127.0.0.1,
 * set up with the algorithms j2ssh 0.2.9 speaks.
 */
public class SftpServiceTest {
	private SshServer server;
	private File root;
	private String address;
	private FtpServiceImpl service;

	@Before
	public void start() throws Exception {
		root = Files.createTempDirectory("sftproot").toFile();
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File(root.getParentFile(), root.getName() + ".key").toPath());
		hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
		server.setKeyPairProvider(hostKey);
		List keyExchanges = new ArrayList(server.getKeyExchangeFactories());
		keyExchanges.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg1));
		server.setKeyExchangeFactories(keyExchanges);
		List ciphers = new ArrayList(server.getCipherFactories());
		ciphers.add(BuiltinCiphers.tripledescbc);
		server.setCipherFactories(ciphers);
		server.setPasswordAuthenticator(new PasswordAuthenticator() {
			public boolean authenticate(String username, String password, ServerSession session) {
				return "user".equals(username) && "pass".equals(password);
			}
		});
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
		address = "sftp://127.0.0.1:" + server.getPort();

		service = new FtpServiceImpl();
		service.init(new ServerApplicationContext(new HashMap()));
	}

	@After
	public void stop() throws Exception {
		server.stop(true);
	}

	@Test
	public void deliversAFileIntoANewDirectory() throws Exception {
		service.deliverTo(Fixtures.data("a.txt", "text/plain", "alpha"), address, "user", "pass", "inbox", "", "", "");
		assertEquals("alpha", new String(Files.readAllBytes(new File(root, "inbox/a.txt").toPath())));
	}

	@Test
	public void deliversEachPartOfAMessageAndEachEntryOfAZip() throws Exception {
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

		DataHandler single = service.retrieveFrom(address, "user", "pass", "inbox", "a", "text/plain");
		assertEquals("a1.txt", single.getName());
		assertEquals("first", Fixtures.text(single));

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

		FtpServiceImpl unknownMethod = new FtpServiceImpl();
		unknownMethod.init(new ServerApplicationContext(Collections.singletonMap(J2sshSftpService.PROP_AUTHENTICATION_CLIENT_TYPES, "telepathy")));
		try {
			unknownMethod.retrieveFrom(address, "user", "pass", "", "a", "text/plain");
			fail("logged in by an unknown method");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Authentication method 'telepathy' is not supported"));
		}
	}
}
