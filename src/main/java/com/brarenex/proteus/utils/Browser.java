/*
 * Holds a lowercase name string for each of three browser kinds, read back through getValue.
 */
package com.brarenex.proteus.utils;

public enum Browser {
	FIREFOX("firefox"),
	CHROME("chrome"),
	PHANTOMJS("phantomjs");
	
	private final String _value;

	private Browser(String value) {
		_value = value;
	}
	
	public String getValue() {
		return _value;
	}
}
