/*
 * Wraps a string so that contains and startsWith lowercase both sides before comparing; substring
 * keeps the wrapper, so chained prefix checks stay case-insensitive.
 */
package com.quatetix.device.util;

/**
 * A string whose contains and startsWith ignore case.
 */
public class StringEx {
	private String value;

	public StringEx(String value) {
		this.value = value;
	}

	public boolean contains(String s) {
		// Throws NullPointerException if either the wrapped value or s is null.
		return value.toLowerCase().contains(s.toLowerCase());
	}

	public boolean startsWith(String s) {
		return value.toLowerCase().startsWith(s.toLowerCase());
	}

	public StringEx substring(int beginIndex) {
		return new StringEx(value.substring(beginIndex));
	}

	@Override
	public String toString() {
		return value;
	}
}
