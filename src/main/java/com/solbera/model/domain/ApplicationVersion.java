/*
 * Holds an application's version name and code, and compares two versions by both values.
 */
package com.solbera.model.domain;

import java.io.Serializable;

/**
 * The version name and version code of the application package.
 */
public class ApplicationVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final int code;

	public ApplicationVersion(String name, int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: a null name counts as 0, so ("1.2", 5) hashes to
		// "1.2".hashCode() * 31 + 5.
		return (name != null ? name.hashCode() : 0) * 31 + code;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ApplicationVersion)) {
			return false;
		}
		ApplicationVersion other = (ApplicationVersion) obj;
		// Equal only when the codes match and the names are equal or both null; a subclass
		// instance can still compare equal.
		return code == other.code && (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public String toString() {
		return "ApplicationVersion{ name = " + name + ", code = " + code + '}';
	}
}
