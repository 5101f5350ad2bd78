/*
 * Exercises TextSchemaServiceImpl and the hosted text-schema transformers on a small orders
 * layout. It covers comma-separated lines to XML and back, reordering into a pipe-separated report
 * through XSLT, and the errors for a missing schema location, a line with too many fields and a
 * schema with no repeating record. The schemas are built as strings by schema, and endCall
 * disposes the thread's call context after each test.
 */
package com.jalmedex.applications.duplo.textschema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalmedex.applications.duplo.Fixtures;
import com.jalmedex.applications.duplo.IntegrationUtils;
import com.jalmedex.applications.duplo.TextSchemaServiceImpl;
import com.jalmedex.capeconnect.application.CallContextFactory;
import com.jalmedex.capeconnect.application.ServerApplicationContext;
import com.jalmedex.serialization.textschema.TextSchemaProcessor;
import com.jalmedex.xml.schema.SchemaValidityException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.Collections;

import javax.activation.DataHandler;
import javax.xml.rpc.ServiceException;

import org.junit.After;
import org.junit.Test;

public class TextSchemaServiceTest {
	/**
	 * Builds a schema whose document element holds an unbounded sequence of record elements, each
	 * a sequence of string fields in the given order. delimiter is pasted verbatim into the
	 * record's start tag, so it is either empty or an attribute with a leading space, as in
	 * REPORT.
	 */
	private static String schema(String document, String record, String delimiter, String[] fields) {
		StringBuffer schema = new StringBuffer("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='" + document
				+ "'><xs:complexType><xs:sequence><xs:element name='" + record + "' maxOccurs='unbounded'" + delimiter
				+ "><xs:complexType><xs:sequence>");
		for (int i = 0; i < fields.length; i++) {
			schema.append("<xs:element name='" + fields[i] + "' type='xs:string'/>");
		}
		return schema.append("</xs:sequence></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element></xs:schema>").toString();
	}

	/**
	 * Has no delimiter attribute, so the comma-separated TEXT only round-trips if the comma is the
	 * default delimiter.
	 */
	private static final String ORDERS = schema("orders", "order", "", new String[] { "id", "item", "qty" });
	private static final String REPORT = schema("report", "line", " delimiter='|'", new String[] { "item", "id" });
	/**
	 * Copies item before id for each order, matching REPORT's field order, so the two fields swap
	 * places in the output.
	 */
	private static final String MAP = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/orders'><report>"
			+ "<xsl:for-each select='order'><line><item><xsl:value-of select='item'/></item><id><xsl:value-of select='id'/></id></line></xsl:for-each>"
			+ "</report></xsl:template></xsl:stylesheet>";
	/**
	 * The ampersand checks escaping: it becomes &amp; in XML and returns as & in text.
	 */
	private static final String TEXT = "1,apples & pears,3\n2,nuts,5\n";
	private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<orders>\n"
			+ "<order><id>1</id><item>apples &amp; pears</item><qty>3</qty></order>\n"
			+ "<order><id>2</id><item>nuts</item><qty>5</qty></order>\n</orders>\n";

	/**
	 * JUnit makes a new test instance per test method, so each test has its own service.
	 */
	private final TextSchemaServiceImpl service = new TextSchemaServiceImpl();

	private DataHandler orders() {
		return Fixtures.data("orders.xsd", "text/xml", ORDERS);
	}

	@After
	public void endCall() {
		// Releases what the calls registered in this thread's call context, so nothing carries
		// over into the next test.
		CallContextFactory.disposeCurrentContext();
	}

	@Test
	public void convertsTextToXmlAndBack() throws Exception {
		DataHandler xml = service.textToXml(orders(), Fixtures.data("orders.txt", "text/plain", TEXT));
		// The first line traces to <order><id>1</id><item>apples &amp;
		// pears</item><qty>3</qty></order>, and converting that XML back must give TEXT exactly.
		assertEquals(XML, Fixtures.text(xml));
		assertEquals(TEXT, Fixtures.text(service.xmlToText(orders(), xml)));
	}

	@Test
	public void textWithNoCharsetIsReadAsUtf8() throws Exception {
		assertEquals("utf-8", IntegrationUtils.getEncoding("text/plain"));
	}

	@Test
	public void transformsTextFromOneLayoutToAnother() throws Exception {
		DataHandler report = service.transform(orders(), Fixtures.data("report.xsd", "text/xml", REPORT),
				Fixtures.data("map.xsl", "text/xml", MAP), Fixtures.data("orders.txt", "text/plain", TEXT));
		// Order 1 becomes apples & pears|1: fields in REPORT's order, joined by its pipe.
		assertEquals("apples & pears|1\nnuts|2\n", Fixtures.text(report));
	}

	@Test
	public void hostedTransformersReadTheSchemaAtTheInitParam() throws Exception {
		File schema = File.createTempFile("orders", ".xsd");
		schema.deleteOnExit();
		Files.write(schema.toPath(), ORDERS.getBytes());
		// One context serves both transformers, which read the schema's file path from this
		// init-param.
		ServerApplicationContext context = new ServerApplicationContext(Collections.singletonMap(TextSchemaDataTransformer.PROP_SCHEMA_LOCATION, schema.getPath()));

		TextToXmlDataTransformer toXml = new TextToXmlDataTransformer();
		toXml.init(context);
		DataHandler xml = toXml.transform(Fixtures.data("orders.txt", "text/plain", TEXT));
		assertEquals(XML, Fixtures.text(xml));

		XmlToTextDataTransformer toText = new XmlToTextDataTransformer();
		toText.init(context);
		assertEquals(TEXT, Fixtures.text(toText.transform(xml)));
	}

	@Test
	public void theProcessorOfASchemaConvertsAsTextToXmlDoes() throws Exception {
		TextSchemaProcessor processor = service.getProcessor(orders());
		StringWriter xml = new StringWriter();
		processor.textToXml(new StringReader(TEXT), xml);
		assertEquals(XML, xml.toString());
	}

	@Test
	public void initWithoutTheSchemaLocationFails() {
		try {
			new TextToXmlDataTransformer().init(new ServerApplicationContext(Collections.EMPTY_MAP));
			fail("initialised with no schema");
		} catch (ServiceException e) {
			// The exact message names the missing init-param key.
			assertEquals("missing initParam textschema.location for TextSchemaDataTransformer", e.getMessage());
		}
	}

	@Test
	public void aLineWithTooManyFieldsIsAnErrorNamingTheLine() throws Exception {
		try {
			// The appended third line has four fields against the schema's three; the service
			// reports this as a RemoteException whose message keeps the line number.
			service.textToXml(orders(), Fixtures.data("orders.txt", "text/plain", TEXT + "3,figs,1,extra\n"));
			fail("converted a line with too many fields");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("line 3 has 4 fields") != -1);
		}
	}

	@Test
	public void aSchemaWithNoRepeatingRecordIsRefused() throws Exception {
		// Dropping maxOccurs allows the record element only once.
		String single = ORDERS.replaceAll(" maxOccurs='unbounded'", "");
		try {
			service.getProcessor(Fixtures.data("single.xsd", "text/xml", single));
			fail("took a schema with no repeating record");
		} catch (SchemaValidityException e) {
			// getProcessor lets the SchemaValidityException through unchanged, while textToXml
			// below wraps the same fault in a RemoteException.
			assertEquals("element orders holds no repeating record element", e.getMessage());
		}
		try {
			service.textToXml(Fixtures.data("single.xsd", "text/xml", single), Fixtures.data("orders.txt", "text/plain", TEXT));
			fail("converted with a schema with no repeating record");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("no repeating record") != -1);
		}
	}
}
