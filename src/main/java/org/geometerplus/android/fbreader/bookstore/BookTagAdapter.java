package org.geometerplus.android.fbreader.bookstore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** The tag list picks by its own rows: a tag opens its books, the footer loads more tags. */
public class BookTagAdapter extends BookBaseAdapter<BookTagItem> {
	public BookTagAdapter(Context context, boolean withHeader) {
		super(context, withHeader);
	}

	@Override
	protected String getText(BookTagItem item) {
		return item.name;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		final boolean isTag = getItem(position) != null;
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BookStoreMain store = (BookStoreMain) context;
				if (isTag) {
					store.switchTagDetail(position, false);
				} else if (hasMore) {
					setFooterLoading();
					store.switchTag(true);
				}
			}
		});
		return row;
	}
}
