package com.jalmedex.applications.duplo.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalmedex.applications.duplo.Fixtures;
import com.jalmedex.applications.duplo.FtpServiceImpl;
import com.jalmedex.capeconnect.application.ServerApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;

import javax.activation.DataHandler;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FtpServiceImpl with BaseFtpServiceImpl against an FTP server on 127.0.0.1.
 */
public class FtpServiceTest {
	private FtpServer server;
	private File home;
	private String address;
	private FtpServiceImpl service;

	@Before
	public void start() throws Exception {
		// A new home per test keeps one test's files out of another's.
		home = Files.createTempDirectory("ftphome").toFile();
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("pass");
		user.setHomeDirectory(home.getPath());
		// Storing files and making directories need WritePermission.
		user.setAuthorities(Collections.singletonList((Authority) new WritePermission()));
		users.save(user);

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the server pick a free port.
		listener.setPort(0);
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(users);
		factory.addListener("default", listener.createListener());
		server = factory.createServer();
		server.start();
		// The port is read only after start, when the listener is bound.
		address = "ftp://127.0.0.1:" + factory.getListener("default").getPort();

		service = new FtpServiceImpl();
		// The service is initialised with an empty configuration.
		service.init(new ServerApplicationContext(new HashMap()));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void deliversAFileIntoANewDirectory() throws Exception {
		// The directory "inbox" does not exist yet, and delivery creates it.
		service.deliverTo(Fixtures.data("a.txt", "text/plain", "alpha"), address, "user", "pass", "inbox", "", "", "");
		assertEquals("alpha", read(new File(home, "inbox/a.txt")));
	}

	@Test
	public void deliversEachPartOfAMessage() throws Exception {
		service.deliverTo(Fixtures.message(), address, "user", "pass", "all", "", "", "");
		assertEquals(Arrays.asList(new String[] { "a.txt", "b.xml", "c.txt" }), names("all"));
		assertEquals("alpha", read(new File(home, "all/a.txt")));

		// Each text/plain part gets the prefix IN_, its zero-based position and the extension
		// .dat. a.txt at 0 and c.txt at 2 become IN_0.dat and IN_2.dat, while b.xml keeps its
		// name.
		service.deliverTo(Fixtures.message(), address, "user", "pass", "mapped", "text/plain=IN_", "text/plain=.dat", "");
		assertEquals(Arrays.asList(new String[] { "IN_0.dat", "IN_2.dat", "b.xml" }), names("mapped"));

		// "1,3" is one-based and delivers only the first and third parts.
		service.deliverTo(Fixtures.message(), address, "user", "pass", "selected", "", "", "1,3");
		assertEquals(Arrays.asList(new String[] { "a.txt", "c.txt" }), names("selected"));
	}

	@Test
	public void deliversEachEntryOfAZip() throws Exception {
		// Each entry becomes a file named after it, holding its own name.
		service.deliverTo(Fixtures.zip(new String[] { "x.txt", "y.txt" }), address, "user", "pass", "zipped", "", "", "");
		assertEquals(Arrays.asList(new String[] { "x.txt", "y.txt" }), names("zipped"));
		assertEquals("y.txt", read(new File(home, "zipped/y.txt")));
	}

	@Test
	public void retrievesTheFirstMatchAZipOrAMessage() throws Exception {
		write("inbox/a1.txt", "first");
		write("inbox/b.txt", "other");

		// a bare host:port is ftp
		DataHandler single = service.retrieveFrom(address.substring("ftp://".length()), "user", "pass", "inbox", "a", "text/plain");
		// With text/plain, only the first name starting with "a" is returned, on its own.
		assertEquals("a1.txt", single.getName());
		assertEquals("text/plain", single.getContentType());
		assertEquals("first", Fixtures.text(single));

		// An empty prefix takes every file. The names are compared as sets because the server's
		// listing order is not fixed.
		DataHandler zip = service.retrieveFrom(address, "user", "pass", "inbox", "", "application/zip");
		assertEquals(new TreeSet(Arrays.asList(new String[] { "a1.txt", "b.txt" })), new TreeSet(Fixtures.entries(zip).keySet()));

		DataHandler message = service.retrieveFrom(address, "user", "pass", "inbox", "b", "multipart/mixed");
		// The prefix "b" leaves one part, b.txt.
		assertEquals(Collections.singletonMap("b.txt", "other"), Fixtures.parts(message));
	}

	@Test
	public void refusesAWrongPasswordABadDirectoryAMissingFileAndAnUnknownProtocol() throws Exception {
		try {
			service.deliverTo(Fixtures.data("a.txt", "text/plain", "alpha"), address, "user", "wrong", "inbox", "", "", "");
			fail("logged in with a wrong password");
		} catch (RemoteException e) {
			// The server's 530 reply is carried in the message.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Login refused: 530"));
		}
		assertClosed();

		// A plain file named "taken" makes creating the directory "taken" fail.
		write("taken", "a file");
		try {
			service.deliverTo(Fixtures.data("a.txt", "text/plain", "alpha"), address, "user", "pass", "taken", "", "", "");
			fail("delivered into a file");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot make directory 'taken'"));
		}
		assertClosed();

		try {
			// No name in the home starts with "nothing", and the message quotes the prefix.
			service.retrieveFrom(address, "user", "pass", "", "nothing", "text/plain");
			fail("retrieved a file that is not there");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("'nothing'") != -1);
		}
		assertClosed();

		try {
			// An unregistered protocol fails with a RuntimeException before any connection is
			// made, so assertClosed is not needed here.
			service.retrieveFrom("http://127.0.0.1:1", "user", "pass", "", "a", "text/plain");
			fail("used a protocol with no implementation");
		} catch (RuntimeException e) {
			assertEquals("No implementation class name registered for protocol 'http'", e.getMessage());
		}
	}

	private void assertClosed() throws InterruptedException {
		// Polls at most 50 times, 100 ms apart, for up to 5 seconds, because the server may count
		// a closed connection only after the client has returned.
		for (int i = 0; i < 50 && connections() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("connections left open", 0, connections());
	}

	private int connections() {
		return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
	}

	private java.util.List names(String directory) {
		// Sorting gives the file names a fixed order to compare.
		String[] names = new File(home, directory).list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private void write(String path, String content) throws IOException {
		File file = new File(home, path);
		// Creates any missing parent directories, such as "inbox".
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes());
		out.close();
	}

	private String read(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		String content = Fixtures.read(in);
		in.close();
		return content;
	}
}
