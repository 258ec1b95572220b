/*
 * Holds the string constants sent as analytics event names, plus a table that sorts a shelf's book
 * count into named classes.
 */
package org.caldeTix.util;

/** Event names sent to the analytics agent. */
public class MyEventName {
	public static final String AUTO_IMPORT = "auto_import";
	public static final String SEARCH = "search";
	public static final String EMPTY_BOOKSHELVES = "empty_bookshelves";
	public static final String BOOKS_NUMBER_INTIME = "books_number_intime";
	public static final String BOOKS_NUMBER_OUTOFTIME = "books_number_outoftime";
	public static final String DOWNLOAD = "download";
	public static final String SEARCH_BOOK_NEW = "search_book_new";
	public static final String HOT_BOOK = "hot_book";
	public static final String THEME_BOOK = "theme_book";
	public static final String TAG_BOOK = "tag_book";
	public static final String PRE_DOWNLOAD_NEW = "pre_download_new";
	/** Upper bounds of the book count classes, each named at the same index below. */
	public static final int[] BOOK_NUMBER_CLASS = { 0, 5, 10, 20, 50, 100, 500, 1000 };
	/**
	 * Must stay the same length as BOOK_NUMBER_CLASS; with those bounds, 7 books falls in the
	 * class bounded by 10 and so takes the name "10".
	 */
	public static final String[] BOOK_NUMBER_CLASS_NAME = { "0", "5", "10", "20", "50", "100", "500", "1000" };
}
