/*
 * Abstract store of books and of the recent-book id list, with storage left to a subclass. The
 * constructor registers each new instance as the one Instance returns, so the last constructed
 * wins.
 */
package org.geometerplus.fbreader.library;

import java.util.List;

public abstract class BooksDatabase {
	private static BooksDatabase ourInstance;

	public static BooksDatabase Instance() {
		return ourInstance;
	}

	protected BooksDatabase() {
		ourInstance = this;
	}

	protected abstract Book loadBook(long bookId);

	protected abstract Book loadBookByPath(String path);

	/** Inserts a book without id and updates one with an id; answers the id. */
	protected abstract long saveBook(Book book);

	public abstract List<Long> loadRecentBookIds();

	public abstract void saveRecentBookIds(List<Long> ids);

	/** Puts a book at the end of the shelf unless it is there already. */
	public synchronized void addRecentBookId(long id) {
		// Load, check and save run under this object's lock, so two calls here cannot both add the
		// same id. The list loaded must be mutable, and it is saved only when the id was new.
		List<Long> ids = loadRecentBookIds();
		if (!ids.contains(id)) {
			ids.add(id);
			saveRecentBookIds(ids);
		}
	}
}
