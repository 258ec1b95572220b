/*
 * Base of the shelf screens. The static DatabaseInstance and LibraryInstance serve every subclass,
 * and LibraryAdapter_3 shows each Book as its title and progress. A shelf click opens FBReader
 * with the book's path under BOOK_PATH_KEY. A file picked in FileManager and answered under
 * request code 0 goes into the recent list, and subclasses supply showViewEmpty for a cleared
 * shelf.
 */
package org.geometerplus.android.fbreader.library;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.BooksDatabase;
import org.geometerplus.fbreader.library.Library;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/** The shelf's base: a list of books, the database and library it reads, and the book picked last. */
public abstract class LibraryBaseActivity_3 extends ListActivity {
	public static final String BOOK_PATH_KEY = "BookPath";
	/**
	 * Must be set before any shelf action, since the methods here use these statics without a null
	 * check.
	 */
	static BooksDatabase DatabaseInstance;
	static Library LibraryInstance;
	protected String mySelectedBookPath;

	/** Below 10: a book type the reader opens; 10 or more: anything else. */
	public static int getExtensionClass(String ext) {
		// Only lowercase "txt" ranks 0, so callers lowercase the extension first.
		if (ext.equals("txt")) {
			return 0;
		}
		return 10;
	}

	/** Shows an empty shelf: a count of 0 and blank rows. */
	protected abstract void showViewEmpty();

	/** Takes every book off the shelf; the files stay. */
	public void removeAllFromBookshelf() {
		// Saving an empty list clears RecentBooks; the library is rebuilt before the empty view is
		// drawn.
		DatabaseInstance.saveRecentBookIds(new ArrayList<Long>());
		LibraryInstance.build();
		showViewEmpty();
	}

	/** FileManager's answer: the picked book goes on the shelf. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FileManager must be started with request code 0; a cancelled pick or one without data is
		// ignored.
		if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
			mySelectedBookPath = data.getStringExtra("SelectedBookPath");
			Book book = Book.getByFile(ZLFile.createFileByPath(mySelectedBookPath));
			DatabaseInstance.addRecentBookId(book.getId());
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Blank rows hold null books, so clicking one does nothing.
		Book book = (Book) listView.getAdapter().getItem(position);
		if (book != null) {
			startActivity(new Intent(this, FBReader.class).putExtra(BOOK_PATH_KEY, book.getFile().getPath()));
		}
	}

	protected class LibraryAdapter_3 extends BaseAdapter {
		private final List<Book> myBooks;

		public LibraryAdapter_3(List<Book> books) {
			// Copied, so adding blank rows leaves the caller's list as it was.
			myBooks = new ArrayList<Book>(books);
		}

		/** A null book is a blank shelf row. */
		public void addItem(Book book) {
			myBooks.add(book);
		}

		public int getCount() {
			return myBooks.size();
		}

		public Book getItem(int position) {
			return myBooks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one.
			TextView row = convertView != null ? (TextView) convertView : new TextView(LibraryBaseActivity_3.this);
			row.setMinHeight(48);
			Book book = myBooks.get(position);
			// A null book draws an empty row.
			row.setText(book == null ? "" : book.getTitle() + "    " + book.getProcess());
			return row;
		}
	}
}
