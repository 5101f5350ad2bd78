/*
 * Runs XsltServiceImpl with a stylesheet and an XML document, each passed as a DataHandler. The
 * result is written to a file that belongs to the current call context, and disposing the context
 * removes that file. The After method disposes the context after each test so no test's output
 * outlives it.
 */
package com.jalmedex.applications.duplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalmedex.capeconnect.application.CallContextFactory;

import java.io.File;
import java.rmi.RemoteException;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.junit.After;
import org.junit.Test;

public class XsltServiceTest {
	/**
	 * Turns each person's first attribute into a name element. Omitting the XML declaration lets
	 * the result be compared as an exact string.
	 */
	private static final String STYLESHEET = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
			+ "<xsl:output omit-xml-declaration='yes'/>"
			+ "<xsl:template match='/people'><names><xsl:for-each select='person'><name><xsl:value-of select='@first'/></name></xsl:for-each></names></xsl:template>"
			+ "</xsl:stylesheet>";

	@After
	public void endCall() {
		CallContextFactory.disposeCurrentContext();
	}

	@Test
	public void transformsTheDataAndDisposesTheOutputWithTheCall() throws Exception {
		DataHandler result = new XsltServiceImpl().transform(Fixtures.data("style.xsl", "text/xml", STYLESHEET),
				Fixtures.data("data.xml", "text/xml", "<people><person first='Ann'/><person first='Bob'/></people>"));

		assertEquals("<names><name>Ann</name><name>Bob</name></names>", Fixtures.text(result));
		// The output's name is the data's name, "data.xml", with the extension replaced by "out".
		assertEquals("data.out", result.getName());

		File output = ((FileDataSource) result.getDataSource()).getFile();
		// Disposing the context here, before the After method runs, lets the test check that the
		// file is gone.
		CallContextFactory.disposeCurrentContext();
		assertTrue(!output.exists());
	}

	@Test
	public void refusesAStylesheetThatIsNotXslt() throws Exception {
		try {
			// A well-formed document that is not XSLT is rejected with a RemoteException whose
			// message says "not a stylesheet".
			new XsltServiceImpl().transform(Fixtures.data("style.xsl", "text/xml", "<notxsl/>"), Fixtures.data("data.xml", "text/xml", "<people/>"));
			fail("transformed with a stylesheet that is not XSLT");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("not a stylesheet") != -1);
		}
	}
}
