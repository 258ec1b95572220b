/*
 * Represents one stored book: its database id, file, title, last-opened time and reading progress
 * text. Lookups and saves go through the shared BooksDatabase instance, which is null until some
 * subclass has been constructed, so one must exist before any static method or save runs. save
 * writes the id the database answers back into the object.
 */
package org.geometerplus.fbreader.library;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class Book {
	private long myId;
	private final ZLFile myFile;
	private String myTitle;
	private long myLastTime;
	private String myProcess;

	public Book(long id, ZLFile file, String title, long lastTime, String process) {
		myId = id;
		myFile = file;
		myTitle = title;
		myLastTime = lastTime;
		myProcess = process;
	}

	/** The book stored for the file's path; a file not stored yet is added with its name as title. */
	public static Book getByFile(ZLFile file) {
		BooksDatabase database = BooksDatabase.Instance();
		Book book = database.loadBookByPath(file.getPath());
		if (book == null) {
			// A new book gets id -1, the file's short name as title, the current time and "0.00%"
			// as progress; a path ending in tiny.txt, for example, becomes the title tiny.
			book = new Book(-1, file, file.getShortName(), System.currentTimeMillis(), "0.00%");
			book.save();
		}
		return book;
	}

	/**
	 * Answers whatever the database loads for the id, which can be null.
	 */
	public static Book getById(long id) {
		return BooksDatabase.Instance().loadBook(id);
	}

	public long getId() {
		return myId;
	}

	public ZLFile getFile() {
		return myFile;
	}

	public String getTitle() {
		return myTitle;
	}

	public long getLastTime() {
		return myLastTime;
	}

	public void setLastTime(long lastTime) {
		myLastTime = lastTime;
	}

	public String getProcess() {
		return myProcess;
	}

	public void setProcess(String process) {
		myProcess = process;
	}

	public void save() {
		myId = BooksDatabase.Instance().saveBook(this);
	}
}
