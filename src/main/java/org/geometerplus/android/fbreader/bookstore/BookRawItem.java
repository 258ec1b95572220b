/*
 * Holds one store book as filled from the server's JSON. List calls set id, name, author and
 * thumb; the detail call replaces thumb and author and adds intro and download links.
 */
package org.geometerplus.android.fbreader.bookstore;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** A store book; author, intro, thumb and bookLink come with its detail. */
public class BookRawItem {
	public String id;
	public String name;
	public String author;
	public String intro;
	public String thumb;
	public BookLink bookLink;
	/**
	 * Cover cache written by RetriveIconThread on its worker thread; null means not loaded yet.
	 */
	public Drawable imageDrawable;

	/** Download addresses, each with its size at the same index. */
	public static class BookLink {
		public ArrayList<String> url = new ArrayList<String>();
		public ArrayList<String> size = new ArrayList<String>();
	}
}
