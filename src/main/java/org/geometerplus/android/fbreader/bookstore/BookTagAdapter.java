package org.geometerplus.android.fbreader.bookstore;

import android.content.Context;

/**
 * Lists store tags, each row showing only the tag's name.
 */
public class BookTagAdapter extends BookBaseAdapter<BookTagItem> {
	public BookTagAdapter(Context context, boolean withHeader) {
		super(context, withHeader);
	}

	@Override
	protected String getText(BookTagItem item) {
		return item.name;
	}
}
