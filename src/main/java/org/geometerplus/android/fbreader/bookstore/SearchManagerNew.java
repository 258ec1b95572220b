/*
 * Builds query URLs on BookConstants.StoreUrl, fetches JSON through Network and turns it into the
 * store's item types. Each list method takes a BookBaseAdapter Rate, and fetchPage asks for
 * rate.page at the given size. It records the server's more flag and advances the page, and the
 * items are appended to rate.items for change() to move into the adapter. The calls block on the
 * network, so they run off the main thread. searchBookDetail fills one given item, and
 * searchBookRec fills the shared BookStoreMain.bookRecItems.
 */
package org.geometerplus.android.fbreader.bookstore;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Asks the store server; each list call fetches the page that its rate asks for next. */
public class SearchManagerNew {
	/**
	 * params alternate name and value, and an odd count throws ArrayIndexOutOfBoundsException.
	 * Values are URL-encoded and every pair ends in &, so fetchPage can append page and size
	 * directly: url("theme", "id", "a b") gives StoreUrl + "theme?id=a+b&".
	 */
	private static String url(String path, String... params) {
		StringBuilder url = new StringBuilder(BookConstants.StoreUrl).append(path).append('?');
		try {
			for (int i = 0; i < params.length; i += 2) {
				url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not reached in practice.
			throw new RuntimeException(e);
		}
		return url.toString();
	}

	/** The items of the rate's next page, or null when the server does not answer. */
	private static JSONArray fetchPage(BookBaseAdapter.Rate<?> rate, int size, String path, String... params) {
		// With page 2 and size 12 the request ends in page=2&size=12.
		String ret = Network.sendGetMessage(url(path, params) + "page=" + rate.page + "&size=" + size, false);
		if (ret == null) {
			// No answer leaves more and page unchanged, so a retry asks for the same page.
			return null;
		}
		try {
			JSONObject answer = new JSONObject(ret);
			// A missing more flag changes nothing; a missing items array still advances the page
			// and returns null.
			rate.more = answer.getBoolean("more");
			rate.page++;
			return answer.getJSONArray("items");
		} catch (Exception e) {
			return null;
		}
	}

	private static ArrayList<BookRawItem> books(JSONArray array) {
		ArrayList<BookRawItem> books = new ArrayList<BookRawItem>();
		// A null array gives an empty list, so a failed page appends nothing.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			BookRawItem item = new BookRawItem();
			item.id = object.optString("id");
			item.name = object.optString("name");
			item.author = object.optString("author");
			// thumb arrives relative to the server and is made absolute; a missing thumb gives
			// optString's empty string, leaving only StoreUrl.
			item.thumb = BookConstants.StoreUrl + object.optString("thumb");
			books.add(item);
		}
		return books;
	}

	public void searchBookTheme(BookBaseAdapter.Rate<BookThemeItem> rate, int size) {
		JSONArray array = fetchPage(rate, size, "themes");
		for (int i = 0; array != null && i < array.length(); i++) {
			BookThemeItem item = new BookThemeItem();
			item.id = array.optJSONObject(i).optString("id");
			item.name = array.optJSONObject(i).optString("name");
			rate.items.add(item);
		}
	}

	public void searchThemeDetail(BookBaseAdapter.Rate<BookRawItem> rate, int size, String themeId) {
		// books() accepts the null of a failed fetch and appends nothing.
		rate.items.addAll(books(fetchPage(rate, size, "theme", "id", themeId)));
	}

	public void searchHotBook(BookBaseAdapter.Rate<BookRawItem> rate, int size) {
		rate.items.addAll(books(fetchPage(rate, size, "hot")));
	}

	public void searchBookTag(BookBaseAdapter.Rate<BookTagItem> rate, int size) {
		JSONArray array = fetchPage(rate, size, "tags");
		for (int i = 0; array != null && i < array.length(); i++) {
			BookTagItem item = new BookTagItem();
			item.name = array.optJSONObject(i).optString("name");
			rate.items.add(item);
		}
	}

	public void searchTagDetail(BookBaseAdapter.Rate<BookRawItem> rate, int size, String tagName) {
		rate.items.addAll(books(fetchPage(rate, size, "tag", "name", tagName)));
	}

	public void searchBook(String name, BookBaseAdapter.Rate<BookRawItem> rate, int size, String format) {
		// name and format travel as query parameters ahead of page and size.
		rate.items.addAll(books(fetchPage(rate, size, "search", "name", name, "format", format)));
	}

	/** Fills the book's author, intro, cover address and download links. */
	public void searchBookDetail(BookRawItem item) {
		// Unpaged: no page or size is appended.
		String ret = Network.sendGetMessage(url("book", "id", item.id), false);
		try {
			// Any failure, including no answer, is printed and keeps the fields set so far;
			// bookLink is replaced only after every link has been read.
			JSONObject detail = new JSONObject(ret);
			item.author = detail.optString("author");
			item.intro = detail.optString("intro");
			// Replaces the thumb from the list call with the detail's, made absolute the same way.
			item.thumb = BookConstants.StoreUrl + detail.optString("thumb");
			BookRawItem.BookLink link = new BookRawItem.BookLink();
			JSONArray links = detail.getJSONArray("links");
			for (int i = 0; i < links.length(); i++) {
				link.url.add(BookConstants.StoreUrl + links.getJSONObject(i).getString("url"));
				link.size.add(links.getJSONObject(i).getString("size"));
			}
			item.bookLink = link;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Puts at most count books recommended beside the given one into BookStoreMain.bookRecItems. */
	public void searchBookRec(String bookId, int count) {
		String ret = Network.sendGetMessage(url("rec", "id", bookId, "count", String.valueOf(count)), false);
		ArrayList<BookRawItem> recs = new ArrayList<BookRawItem>();
		try {
			// A missing or unparsable answer leaves recs empty.
			recs = books(new JSONArray(ret));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Trims to count, so count 3 with 5 results keeps the first 3; a new list replaces the
		// previous recommendations on every call.
		BookStoreMain.bookRecItems = new ArrayList<BookRawItem>(recs.subList(0, Math.min(count, recs.size())));
	}
}
