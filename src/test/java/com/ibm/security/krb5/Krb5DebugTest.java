/*
 * Checks which Krb5Debug traces reach standard output by capturing System.out around each call.
 * Tracing chosen by system property is tested on a fresh copy of the class for each case, while
 * set and unset are tested on one instance in the test's own loader.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

public class Krb5DebugTest {

	public interface Action {
		void run() throws Exception;
	}

	public static String printed(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Passing true makes println flush straight into the buffer, and the old stream is put
		// back in finally even when the action throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}

	// The setting is read when Krb5Debug loads: each case loads it anew.
	private static String traced(String setting) throws Exception {
		String property = Krb5Debug.class.getName();
		if (setting != null)
			System.setProperty(property, setting);
		URL classes = Krb5Debug.class.getProtectionDomain().getCodeSource().getLocation();
		// With a null parent, classes come only from this code location and the bootstrap loader,
		// so Krb5Debug is loaded and initialised again and reads the property just set.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
			Class<?> debugClass = loader.loadClass(property);
			Object debug = debugClass.getConstructor(String.class).newInstance("p");
			Method out = debugClass.getMethod("out", int.class, String.class);
			// Reflection is needed because the fresh class is not the Krb5Debug the test was
			// compiled against, though the int KDC flag can still be passed across.
			return printed(() -> out.invoke(debug, Krb5Debug.KDC, "x"));
		} finally {
			// Clearing the property keeps one case's setting from reaching the next load.
			System.clearProperty(property);
		}
	}

	@Test
	void aSettingEnablesKdcTracing() throws Exception {
		// The prefix p given to the constructor comes before the message, so the trace holds px.
		assertTrue(traced("anything").contains("px"));
		assertEquals("", traced(null));
	}

	@Test
	void setAndUnsetChooseWhatIsPrinted() throws Exception {
		Krb5Debug debug = new Krb5Debug();
		byte[] bytes = { 0x41, 0x42, (byte) 0xAB };
		debug.set(Krb5Debug.CRYPTO);
		// A byte array is dumped as an offset followed by the bytes in uppercase hex.
		assertTrue(printed(() -> debug.out(Krb5Debug.CRYPTO, bytes)).contains("0000: 41 42 AB"));
		debug.unset(Krb5Debug.CRYPTO);
		assertEquals("", printed(() -> debug.out(Krb5Debug.CRYPTO, bytes)));
		debug.set(Krb5Debug.CRYPTO);
		// OFF silences every trace, including the CRYPTO one set just before.
		debug.set(Krb5Debug.OFF);
		assertEquals("", printed(() -> debug.out(Krb5Debug.CRYPTO, bytes)));
	}
}
