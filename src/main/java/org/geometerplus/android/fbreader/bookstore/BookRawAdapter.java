package org.geometerplus.android.fbreader.bookstore;

import android.content.Context;

/**
 * Shows a store book as its name, adding the author on a second line only when the author is
 * neither null nor empty.
 */
public class BookRawAdapter extends BookBaseAdapter<BookRawItem> {
	public BookRawAdapter(Context context, boolean withHeader) {
		super(context, withHeader);
	}

	@Override
	protected String getText(BookRawItem item) {
		return item.author == null || item.author.equals("") ? item.name : item.name + "\n" + item.author;
	}
}
