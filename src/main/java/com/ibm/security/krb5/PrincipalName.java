package com.ibm.security.krb5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

// A Kerberos principal: its name components, its realm and its name type.

public class PrincipalName {

	private final String[] nameStrings;

	private final String realm;

	private final int nameType;

	public PrincipalName(String name) throws KrbException {
		this(name, 1);
	}

	// The realm is what follows the last unescaped '@'; the components are
	// split at unescaped '/'. A backslash escapes the character after it, and
	// both stay in the component.
	public PrincipalName(String name, int nameType) throws KrbException {
		int realmAt = -1;
		for (int i = 0; i < name.length(); i++) {
			if (name.charAt(i) == '\\' && i + 1 < name.length())
				i++;
			else if (name.charAt(i) == '@')
				realmAt = i;
		}
		realm = realmAt == -1 ? null : name.substring(realmAt + 1);
		String components = realmAt == -1 ? name : name.substring(0, realmAt);

		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= components.length(); i++) {
			if (i < components.length() && components.charAt(i) != '/') {
				if (components.charAt(i) == '\\' && i + 1 < components.length())
					i++;
				continue;
			}
			if (i == start)
				throw new KrbException(PrincipalName.class.getName(), name, true);
			parts.add(components.substring(start, i));
			start = i + 1;
		}
		nameStrings = parts.toArray(new String[parts.size()]);
		this.nameType = nameType;
	}

	public int getNameType() {
		return nameType;
	}

	public String getRealmString() {
		return realm;
	}

	public String[] getNameStrings() {
		return nameStrings.clone();
	}

	@Override
	public String toString() {
		String name = String.join("/", nameStrings);
		return realm == null ? name : name + "@" + realm;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PrincipalName && Arrays.equals(nameStrings, ((PrincipalName) o).nameStrings)
				&& Objects.equals(realm, ((PrincipalName) o).realm);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(nameStrings) * 31 + Objects.hashCode(realm);
	}
}
