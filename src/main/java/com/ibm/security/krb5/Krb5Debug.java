/*
 * Keeps a process-wide set of Kerberos debug categories and prints tagged debug lines, hex dumps
 * and exceptions to standard output for the categories that are switched on. The static
 * initializer reads a configuration string through a privileged action, and parseConfig turns its
 * tokens into bits of the shared enabledFlags set. updateStatus then rebuilds the status text that
 * toString returns. Instances differ only in the prefix they add to each line. set and unset
 * change the shared flags under the class lock, and any failure while printing switches every
 * category off.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Krb5Debug {
	public static final int ALL = 1;

	public static final int OFF = 2;

	public static final int CCACHE = 3;

	public static final int AS = 4;

	public static final int CONFIG = 5;

	public static final int EXCEPTION = 6;

	public static final int CRYPTO = 7;

	public static final int KTAB = 8;

	public static final int KDC = 9;

	public static final int RCACHE = 10;

	public static final int TGS = 11;

	public static final int TOOL = 12;

	public static final int UTIL = 13;

	/**
	 * LAST equals UTIL, the highest category. FLAG_COUNT is one more so that bit LAST fits, and
	 * bit 0 is never set by this class.
	 */
	public static final int LAST = 13;

	private static final int FLAG_COUNT = LAST + 1;

	/**
	 * Holds one bit per category constant. OFF and ALL also act as commands in set, unset and out,
	 * and every reset replaces the whole set with a new empty one.
	 */
	private static BitSet enabledFlags = new BitSet(FLAG_COUNT);

	private static String config;

	private static String usageText;

	private static String status;

	/**
	 * Indexed directly by the category number passed to out, so it needs FLAG_COUNT entries. Each
	 * printed line starts with its category's label.
	 */
	private static final String flagLabels[] = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

	private HexDumpEncoder hexEncoder;

	private String prefix;

	private static final String strings[] = {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

	static {
		String s = decodeString(decodeChars(""));
		try {
			usageText = s;
			// The result may be null, and parseConfig treats null as debugging off.
			config = (String) AccessController.doPrivileged(new ConfigPropertyAction());
			parseConfig();
			updateStatus();
		} catch (Exception e) {
			System.err.println(decodeString(decodeChars("")) + e.toString());
			enabledFlags.set(KDC);
			config = null;
		}
	}

	public Krb5Debug() {
		this(null);
	}

	public Krb5Debug(String s) {
		hexEncoder = new HexDumpEncoder();
		if (s != null)
			prefix = s;
		else
			prefix = "";
	}

	public void out(int i, String s) {
		// ALL and OFF are commands, not categories, so nothing is ever printed under them.
		if (i == ALL || i == OFF)
			return;
		try {
			if (!on(i))
				return;
			if (prefix != null)
				s = flagLabels[i] + prefix + s;
			else
				s = flagLabels[i] + s;
			System.out.println(s);
			System.out.flush();
		} catch (Exception e) {
			// Any failure while printing clears all flags, so later calls return early. For
			// example, with ALL on, out(20, "x") passes on(20), then flagLabels[20] throws and
			// lands here.
			System.out.println(strings[36] + e.toString());
			enabledFlags = new BitSet(FLAG_COUNT);
			updateStatus();
		}
	}

	public void out(int i, byte bytes[]) {
		if (i == ALL || i == OFF)
			return;
		try {
			if (!on(i))
				return;
			// A null array prints a fixed placeholder line instead of a hex dump.
			if (bytes == null) {
				String s = strings[37];
				if (prefix != null)
					s = flagLabels[i] + prefix + s;
				else
					s = flagLabels[i] + s;
				System.out.println(s);
			} else {
				String s1 = hexEncoder.encodeBuffer(bytes);
				if (prefix != null)
					s1 = flagLabels[i] + prefix + s1;
				else
					s1 = flagLabels[i] + s1;
				System.out.println(s1);
			}
			System.out.flush();
		} catch (Throwable e) {
			enabledFlags = new BitSet(FLAG_COUNT);
			updateStatus();
		}
	}

	void printBytes(int i, byte bytes[], String s) {
		// The caption goes out before the dump, and both are checked against the same category.
		out(i, s);
		out(i, bytes);
	}

	public static boolean on() {
		// The OFF bit is not tested here. When parseConfig sets only OFF for a missing
		// configuration, this returns false.
		return enabledFlags.get(ALL) || enabledFlags.get(KDC)
				|| enabledFlags.get(CCACHE) || enabledFlags.get(CONFIG)
				|| enabledFlags.get(EXCEPTION) || enabledFlags.get(CRYPTO)
				|| enabledFlags.get(AS) || enabledFlags.get(TGS)
				|| enabledFlags.get(KTAB) || enabledFlags.get(RCACHE)
				|| enabledFlags.get(UTIL) || enabledFlags.get(TOOL);
	}

	public static boolean on(int i) {
		// ALL acts as a wildcard that turns on every category.
		return enabledFlags.get(i) || enabledFlags.get(ALL);
	}

	public void set(int i) {
		synchronized (Krb5Debug.class) {
			// OFF is checked first because 2 lies inside the isValidFlag range and would otherwise
			// just be set as a bit. The nested updateStatus call locks the same class monitor,
			// which is reentrant.
			if (i == OFF)
				enabledFlags = new BitSet(FLAG_COUNT);
			else if (isValidFlag(i))
				enabledFlags.set(i);
			updateStatus();
		}
	}

	private boolean isValidFlag(int i) {
		return i >= ALL && i <= LAST;
	}

	public void unset(int i) {
		// unset(OFF) does nothing, while unset(ALL) clears every category, not only the ALL bit.
		if (i == OFF)
			return;
		synchronized (Krb5Debug.class) {
			if (i == ALL)
				enabledFlags = new BitSet(FLAG_COUNT);
			else if (isValidFlag(i))
				enabledFlags.clear(i);
			updateStatus();
		}
	}

	@Override
	public String toString() {
		return status;
	}

	private static synchronized void updateStatus() {
		// The status is a fixed head followed by one fixed suffix for ALL, one for nothing on, or
		// a label per enabled category in a fixed order.
		String s = strings[21];
		if (enabledFlags.get(ALL))
			status = s + strings[31];
		else if (!on()) {
			status = s + strings[27];
		} else {
			StringBuffer buffer = new StringBuffer(s);
			if (enabledFlags.get(KDC))
				buffer.append(strings[23]);
			if (enabledFlags.get(CONFIG))
				buffer.append(strings[33]);
			if (enabledFlags.get(EXCEPTION))
				buffer.append(strings[29]);
			if (enabledFlags.get(CCACHE))
				buffer.append(strings[25]);
			if (enabledFlags.get(AS))
				buffer.append(strings[20]);
			if (enabledFlags.get(TGS))
				buffer.append(strings[30]);
			if (enabledFlags.get(CRYPTO))
				buffer.append(strings[26]);
			if (enabledFlags.get(KTAB))
				buffer.append(strings[22]);
			if (enabledFlags.get(RCACHE))
				buffer.append(strings[32]);
			if (enabledFlags.get(UTIL))
				buffer.append(strings[28]);
			if (enabledFlags.get(TOOL))
				buffer.append(strings[24]);
			int i = buffer.length() - 1;
			// A trailing space left by the last label becomes the closing bracket.
			if (i >= 0 && buffer.charAt(i) == ' ')
				buffer.setCharAt(i, ']');
			else
				buffer.append("");
			status = buffer.toString();
		}
	}

	public void out(int i, Exception exception) {
		if (exception == null)
			return;
		try {
			// EXCEPTION passes even when its bit is off, so out(EXCEPTION, e) prints whenever e is
			// non-null.
			if (i != EXCEPTION && !on(i))
				return;
			String s = flagLabels[i];
			if (prefix != null)
				s = s + prefix;
			System.out.println(s + exception.toString());
			System.out.flush();
		} catch (Exception e) {
			System.out.println(strings[35] + e.toString());
			enabledFlags = new BitSet(FLAG_COUNT);
			updateStatus();
		}
	}

	public void exception(int i, Exception exception) {
		if (exception == null)
			return;
		try {
			if (i != EXCEPTION && !on(i))
				return;
			String s = flagLabels[i];
			if (prefix != null)
				s = s + prefix;
			System.out.println(s);
			// printStackTrace writes to System.err, so the label and the trace go to different
			// streams.
			exception.printStackTrace();
			System.out.flush();
		} catch (Exception e) {
			System.out.println(strings[34] + e.toString());
			enabledFlags = new BitSet(FLAG_COUNT);
			updateStatus();
		}
	}

	private static void parseConfig() {
		if (config == null) {
			enabledFlags.set(OFF);
			return;
		}
		// Unknown tokens are skipped without error.
		StringTokenizer tokens = new StringTokenizer(config, strings[2]);
		while (tokens.hasMoreTokens()) {
			String s = tokens.nextToken();
			// These two tokens end parsing. Category tokens seen before the first one are
			// discarded, while those before the second are kept but covered by ALL anyway.
			if (s.equalsIgnoreCase(strings[16])) {
				enabledFlags = new BitSet(FLAG_COUNT);
				break;
			}
			if (s.equalsIgnoreCase(strings[10])) {
				enabledFlags.set(ALL);
				break;
			}
			if (s.equalsIgnoreCase(strings[5]))
				enabledFlags.set(KDC);
			else if (s.equalsIgnoreCase(strings[18]))
				enabledFlags.set(CCACHE);
			else if (s.equalsIgnoreCase(strings[12]))
				enabledFlags.set(AS);
			else if (s.equalsIgnoreCase(strings[7]))
				enabledFlags.set(TGS);
			else if (s.equalsIgnoreCase(strings[0]))
				enabledFlags.set(CRYPTO);
			else if (s.equalsIgnoreCase(strings[14])
					|| s.equalsIgnoreCase(strings[9]))
				enabledFlags.set(CONFIG);
			else if (s.equalsIgnoreCase(strings[3]))
				enabledFlags.set(KTAB);
			else if (s.equalsIgnoreCase(strings[17])
					|| s.equalsIgnoreCase(strings[11]))
				enabledFlags.set(EXCEPTION);
			else if (s.equalsIgnoreCase(strings[6]))
				enabledFlags.set(RCACHE);
			else if (s.equalsIgnoreCase(strings[19]))
				enabledFlags.set(UTIL);
			else if (s.equalsIgnoreCase(strings[13])
					|| s.equalsIgnoreCase(strings[8]))
				enabledFlags.set(TOOL);
			else if (s.equalsIgnoreCase(strings[1])
					|| s.equalsIgnoreCase(strings[15])
					|| s.equalsIgnoreCase("")
					|| s.equalsIgnoreCase(strings[4])) {
				// Usage request: print the usage text and terminate
				System.out.println(usageText);
				System.out.flush();
				// This runs during class initialization and ends the whole JVM with status 0.
				System.exit(0);
			}
		}

		// A configuration that enables nothing still gets KDC. For example, the clearing token
		// yields an empty set, so KDC is then set. A null configuration is not affected, because
		// its OFF bit keeps the set non-empty.
		if (enabledFlags.isEmpty())
			enabledFlags.set(KDC);
	}

	// First stage of string deobfuscation: single-character strings get their char XORed with 0x55
	private static char[] decodeChars(String s) {
		char chars[] = s.toCharArray();
		int length;
		do {
			length = chars.length;
			// Only one-element arrays are changed. Empty and longer arrays return here untouched,
			// so the loop condition is never met.
			if (length != 1)
				return chars;
		} while (length == 0);
		chars[0] ^= 0x55;
		return chars;
	}

	// Second stage of string deobfuscation: XOR each char with a five-value repeating key
	private static String decodeString(char chars[]) {
		int i = 0;
		while (i < chars.length) {
			int key;
			// The key depends on the position modulo 5. For example, index 7 gives 7 % 5 = 2 and
			// uses 121. The input array is changed in place.
			switch (i % 5) {
			case 0:
				key = 60;
				break;
			case 1:
				key = 31;
				break;
			case 2:
				key = 121;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 85;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		// Interning makes equal results share a single String instance.
		return new String(chars).intern();
	}

}
