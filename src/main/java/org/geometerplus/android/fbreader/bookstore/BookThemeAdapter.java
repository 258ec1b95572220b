package org.geometerplus.android.fbreader.bookstore;

import android.content.Context;

/**
 * Lists store themes, each row showing only the name; the id is not shown.
 */
public class BookThemeAdapter extends BookBaseAdapter<BookThemeItem> {
	public BookThemeAdapter(Context context, boolean withHeader) {
		super(context, withHeader);
	}

	@Override
	protected String getText(BookThemeItem item) {
		return item.name;
	}
}
