/*
 * Checks that InvocationDataTransformer either reuses one instance of the given class for every
 * call or makes a new instance per call, telling the cases apart by a counter the instance keeps.
 * It also checks that a class that does not implement DataTransformer is refused when the
 * transformer is constructed.
 */
package com.jalmedex.applications.duplo.invocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.jalmedex.applications.duplo.DataTransformer;
import com.jalmedex.applications.duplo.Fixtures;

import javax.activation.DataHandler;
import javax.xml.rpc.ServiceException;

import org.junit.Test;

public class InvocationDataTransformerTest {
	/**
	 * Counts the calls that its instance has taken.
	 */
	public static class Counting implements DataTransformer {
		/**
		 * Count kept per instance, so its value shows whether calls shared an instance.
		 */
		private int calls;

		public DataHandler transform(DataHandler data) {
			calls++;
			return Fixtures.data(data.getName(), "text/plain", "call " + calls);
		}

		public void dispose() {
		}
	}

	@Test
	public void callsOneInstanceOrANewInstancePerCall() throws Exception {
		// Shared instance: the second call finds calls at 2.
		DataTransformer singleton = new InvocationDataTransformer(Counting.class, true);
		singleton.transform(Fixtures.data("a", "text/plain", ""));
		assertEquals("call 2", Fixtures.text(singleton.transform(Fixtures.data("a", "text/plain", ""))));

		// New instance per call: each one starts from 0, so the second call also answers call 1.
		DataTransformer perCall = new InvocationDataTransformer(Counting.class, false);
		perCall.transform(Fixtures.data("a", "text/plain", ""));
		assertEquals("call 1", Fixtures.text(perCall.transform(Fixtures.data("a", "text/plain", ""))));
	}

	@Test
	public void refusesAClassThatIsNotADataTransformer() {
		try {
			new InvocationDataTransformer(String.class, true);
			fail("took a class that is not a DataTransformer");
		} catch (ServiceException e) {
			assertEquals("invocation class must implement DataTransformer interface", e.getMessage());
		}
	}
}
