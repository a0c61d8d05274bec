/*
 * Reads krb5.conf once, on the first getInstance call, into a map from section name to that
 * section's key-value relations, and answers lookups from that map. Every caller shares the one
 * instance, so changes to the file after that first read are not seen.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;

// The Kerberos configuration: the relations of each section of the krb5.conf
// named by the system property java.security.krb5.conf, else /etc/krb5.conf.
// A missing file is an empty configuration.

public class Config {

	private static Config instance;

	private final HashMap<String, HashMap<String, String>> sections = new HashMap<String, HashMap<String, String>>();

	/**
	 * Synchronized so that two threads cannot both parse the file. If the constructor throws,
	 * instance stays null and the next call tries again.
	 */
	public static synchronized Config getInstance() throws KrbException {
		if (instance == null)
			instance = new Config();
		return instance;
	}

	// Blank lines and comments ('#' or ';') are passed over; the relations
	// inside a "name = { ... }" block belong to that block, not the section.
	private Config() throws KrbException {
		String path = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
		try (BufferedReader in = Files.newBufferedReader(Paths.get(path))) {
			HashMap<String, String> section = null;
			// Counts the open "{" blocks. Only relations at depth 0 are stored.
			int depth = 0;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				line = line.trim();
				int equals = line.indexOf('=');
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
					continue;
				} else if (line.startsWith("}")) {
					// A stray '}' cannot push depth below zero.
					depth = Math.max(depth - 1, 0);
				} else if (depth == 0 && line.startsWith("[")) {
					int end = line.indexOf(']');
					// Without a ']', the rest of the line is the name, so "[realms" gives
					// "realms".
					String name = line.substring(1, end < 0 ? line.length() : end).trim();
					// A section header that appears twice adds to the same map.
					section = sections.computeIfAbsent(name, k -> new HashMap<String, String>());
				} else if (equals > 0) {
					// For a repeated key the first value is kept. Relations before any section
					// header are dropped, because section is still null.
					String value = line.substring(equals + 1).trim();
					// A value of exactly "{" opens a block: for example, "EXAMPLE.COM = {" raises
					// depth to 1, and the relations up to its "}" are skipped.
					if (value.equals("{"))
						depth++;
					else if (depth == 0 && section != null)
						section.putIfAbsent(line.substring(0, equals).trim(), value);
				}
			}
		} catch (NoSuchFileException e) {
			// no krb5.conf: an empty configuration
		} catch (IOException e) {
			throw new KrbException(Config.class.getName(), e.toString(), true);
		}
	}

	public String getDefault(String name, String section) {
		HashMap<String, String> relations = sections.get(section);
		return relations == null ? null : relations.get(name);
	}

	public int getDefaultIntValue(String name, String section) {
		try {
			// A missing relation gives null, and parseInt(null) throws NumberFormatException, so
			// both an absent value and a non-numeric one give Integer.MIN_VALUE.
			return Integer.parseInt(getDefault(name, section));
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	public boolean useDNS_Realm() {
		// Gives true only for a case-insensitive "true"; a missing relation gives false.
		return Boolean.parseBoolean(getDefault("dns_lookup_realm", "libdefaults"));
	}

	public String getDefaultRealm() throws KrbException {
		String realm = getDefault("default_realm", "libdefaults");
		if (realm == null)
			throw new KrbException(Config.class.getName(), "default_realm", true);
		return realm;
	}
}
