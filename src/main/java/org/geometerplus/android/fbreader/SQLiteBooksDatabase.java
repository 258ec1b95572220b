/*
 * Stores the shelf in a private SQLite file. Books holds one row per file path with title, last
 * read time and progress text. RecentBooks holds the shelf order as position and book id pairs.
 * The BooksDatabase overrides read a Book from one row by id or by path, and saveBook inserts a
 * new row or updates an existing one. The recent-list methods read or rewrite the whole ordered
 * list at once.
 */
package org.geometerplus.android.fbreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BooksDatabase;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class SQLiteBooksDatabase extends BooksDatabase {
	private final SQLiteDatabase myDatabase;

	public SQLiteBooksDatabase(Context context, String name) {
		myDatabase = context.openOrCreateDatabase(name + ".db", Context.MODE_PRIVATE, null);
		// path is UNIQUE, so inserting a second book for a file already stored makes insertOrThrow
		// throw rather than add a duplicate row.
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Books(book_id INTEGER PRIMARY KEY, path TEXT UNIQUE NOT NULL, "
				+ "title TEXT, last_time INTEGER, process TEXT)");
		// book_index is the shelf position, so ordering by it restores the saved order.
		myDatabase.execSQL("CREATE TABLE IF NOT EXISTS RecentBooks(book_index INTEGER PRIMARY KEY, book_id INTEGER)");
	}

	/**
	 * where is pasted into the SQL and must hold exactly one ? for arg; only the first matching
	 * row is used, and no match gives null.
	 */
	private Book loadBook(String where, String arg) {
		Cursor cursor = myDatabase.rawQuery("SELECT book_id, path, title, last_time, process FROM Books WHERE " + where, new String[] { arg });
		try {
			return cursor.moveToNext() ? new Book(cursor.getLong(0), ZLFile.createFileByPath(cursor.getString(1)),
					cursor.getString(2), cursor.getLong(3), cursor.getString(4)) : null;
		} finally {
			// Closed in finally so that a failure while building the Book still frees the cursor.
			cursor.close();
		}
	}

	@Override
	protected Book loadBook(long bookId) {
		return loadBook("book_id = ?", String.valueOf(bookId));
	}

	@Override
	protected Book loadBookByPath(String path) {
		return loadBook("path = ?", path);
	}

	@Override
	protected long saveBook(Book book) {
		ContentValues values = new ContentValues();
		values.put("path", book.getFile().getPath());
		values.put("title", book.getTitle());
		values.put("last_time", book.getLastTime());
		values.put("process", book.getProcess());
		// A negative id marks a book not yet stored; the row id SQLite assigns on insert is
		// returned as its new id.
		if (book.getId() < 0) {
			return myDatabase.insertOrThrow("Books", null, values);
		}
		// A stored book keeps its id; the update changes nothing when that row is gone.
		myDatabase.update("Books", values, "book_id = ?", new String[] { String.valueOf(book.getId()) });
		return book.getId();
	}

	@Override
	public List<Long> loadRecentBookIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor cursor = myDatabase.rawQuery("SELECT book_id FROM RecentBooks ORDER BY book_index", null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
		}
		cursor.close();
		return ids;
	}

	@Override
	public void saveRecentBookIds(List<Long> ids) {
		myDatabase.beginTransaction();
		try {
			// Replacing the whole table inside one transaction means a failure part way leaves the
			// previous list in place; an empty list clears the shelf.
			myDatabase.delete("RecentBooks", null, null);
			for (int i = 0; i < ids.size(); i++) {
				ContentValues values = new ContentValues();
				// The list index becomes the position, so loadRecentBookIds returns ids in this
				// order; a duplicate id is stored twice.
				values.put("book_index", i);
				values.put("book_id", ids.get(i));
				myDatabase.insert("RecentBooks", null, values);
			}
			myDatabase.setTransactionSuccessful();
		} finally {
			myDatabase.endTransaction();
		}
	}
}
