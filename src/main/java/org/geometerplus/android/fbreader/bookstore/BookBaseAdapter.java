/*
 * Pages move in two steps: a worker fills rate, then change() appends it to items and redraws.
 * getCount and getItem shift positions by one when there is a header, and add one footer row while
 * hasMore is set. getView then chooses between the header text, an item's text from the subclass's
 * getText, and the footer's loading or more label.
 */
package org.geometerplus.android.fbreader.bookstore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;

/**
 * A store list: an optional header row, the items shown, and a "more" footer row while the
 * server has more pages. A fetch thread fills rate; change() shows it on the main thread.
 */
public abstract class BookBaseAdapter<T> extends BaseAdapter {
	/** What a fetch thread fills: the page fetched, whether more follow, and the page to ask next. */
	public static class Rate<T> {
		public final ArrayList<T> items = new ArrayList<T>();
		public boolean more;
		/**
		 * Starts at 1; SearchManagerNew advances it after each parsed page, so the next call asks
		 * for the following page.
		 */
		public int page = 1;
	}

	public final Rate<T> rate = new Rate<T>();
	public final ArrayList<T> items = new ArrayList<T>();
	public boolean hasMore;
	protected Context context;
	private final boolean myWithHeader;
	private String myHeader = "";
	private boolean myFooterLoading;

	protected BookBaseAdapter(Context context, boolean withHeader) {
		this.context = context;
		myWithHeader = withHeader;
	}

	protected abstract String getText(T item);

	public void change() {
		// Appending keeps earlier pages in the list; rate.items is cleared so the next change does
		// not add the same page twice.
		items.addAll(rate.items);
		rate.items.clear();
		hasMore = rate.more;
		// The footer goes back to its "more" label once a page has arrived.
		myFooterLoading = false;
		notifyDataSetChanged();
	}

	public void setFooterLoading() {
		myFooterLoading = true;
		notifyDataSetChanged();
	}

	public void setHeader(String header) {
		myHeader = header;
		notifyDataSetChanged();
	}

	/**
	 * Clears both buffers and sets page back to 1, so the next fetch starts the list over.
	 */
	public void resetItems() {
		items.clear();
		rate.items.clear();
		rate.more = false;
		rate.page = 1;
		hasMore = false;
		notifyDataSetChanged();
	}

	public void resetContext(Context context) {
		this.context = context;
	}

	public int getCount() {
		// With a header, 10 items and more pages, the count is 1 + 10 + 1 = 12.
		return (myWithHeader ? 1 : 0) + items.size() + (hasMore ? 1 : 0);
	}

	/** The item of a row; null on the header and the footer. */
	public T getItem(int position) {
		// With a header, position 3 maps to items index 2; the header and footer positions fall
		// outside items and give null.
		int index = position - (myWithHeader ? 1 : 0);
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = new TextView(context);
		row.setMinHeight(48);
		T item = getItem(position);
		if (item != null) {
			row.setText(getText(item));
		} else if (myWithHeader && position == 0) {
			row.setText(myHeader);
		} else {
			row.setText(myFooterLoading ? R.string.loading : R.string.more);
		}
		return row;
	}
}
