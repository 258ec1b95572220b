/*
 * Keeps the shelf's books in memory, rebuilt from the database's recent id list each time build
 * runs.
 */
package org.geometerplus.fbreader.library;

import java.util.ArrayList;

public class Library {
	/** Bundled assets, copied to the books folder under the name at the same index of defaultBooksNameCN. */
	public static final String[] defaultBooksName = { "guide.txt" };
	/**
	 * Must stay the same length as defaultBooksName, since entries pair by index.
	 */
	public static final String[] defaultBooksNameCN = { "阅读器使用指南.txt" };

	private final ArrayList<Book> myRecentBooks = new ArrayList<Book>();

	/** Reads the shelf: the books of the recent list, in its order. */
	public void build() {
		myRecentBooks.clear();
		for (long id : BooksDatabase.Instance().loadRecentBookIds()) {
			// An id whose book no longer loads comes back null and is skipped, so the shelf can
			// hold fewer books than the id list.
			Book book = Book.getById(id);
			if (book != null) {
				myRecentBooks.add(book);
			}
		}
	}

	/**
	 * Returns the internal list itself, so a later build changes what callers hold.
	 */
	public ArrayList<Book> getRecentBooks() {
		return myRecentBooks;
	}

	public int getBooksNumber() {
		return myRecentBooks.size();
	}
}
