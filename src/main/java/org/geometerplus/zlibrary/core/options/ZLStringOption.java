/*
 * Holds one string value, starting at the default and replaced by setValue.
 */
package org.geometerplus.zlibrary.core.options;

public class ZLStringOption {
	private String myValue;

	public ZLStringOption(String defaultValue) {
		myValue = defaultValue;
	}

	public void setValue(String value) {
		myValue = value;
	}
}
