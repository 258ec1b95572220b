package org.geometerplus.android.fbreader.bookstore;

/**
 * A store theme: searchThemeDetail sends its id, and rows show its name.
 */
public class BookThemeItem {
	public String id;
	public String name;
}
