/*
 * Gathers the store's shared settings: the server base address that every request URL starts from,
 * the preference keys of the app introduction, the list page sizes, and the refresh interval of
 * one hour (60 * 60 * 1000 ms).
 */
package org.geometerplus.android.fbreader.bookstore;

public class BookConstants {
	/** The store server's base address: the stand-in server of stubs/ on this machine. */
	public static String StoreUrl = "http://127.0.0.1:8765/";
	/**
	 * Computed once when the class loads, so a later change to StoreUrl does not reach it.
	 */
	public static final String IntroBookUrl = StoreUrl + "intro";
	/** Preferences file and keys of the app introduction. */
	public static final String IntroBookName = "introBook";
	public static final String TITLE = "title";
	public static final String DESC = "desc";
	/** Recommendation slots of the book detail. */
	public static final int BookRecLength = 3;
	public static final int PAGE_SIZE = 12;
	public static final int TAG_PAGE_SIZE = 4;
	/** Milliseconds after which the store lists are fetched anew. */
	public static final long BookStoreUpdate = 60 * 60 * 1000;
}
