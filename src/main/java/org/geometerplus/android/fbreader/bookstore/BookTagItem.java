package org.geometerplus.android.fbreader.bookstore;

/**
 * A store tag, known only by the name that searchTagDetail sends.
 */
public class BookTagItem {
	public String name;
}
