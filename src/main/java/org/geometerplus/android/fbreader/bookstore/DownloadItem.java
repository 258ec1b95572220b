package org.geometerplus.android.fbreader.bookstore;

import java.util.List;

/**
 * One download; progress is volatile because a worker thread writes it while the list reads it.
 */
public class DownloadItem {
	public List<String> downloadUrl;
	public String title;
	/** Percent fetched, 0 to 100. */
	public volatile int progress;
	public String imageUrl;
}
