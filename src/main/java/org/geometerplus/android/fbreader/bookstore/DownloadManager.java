/*
 * downloadFile copies a book to external storage on its own thread, updating the item's progress
 * as it goes, then adds the book to the shelf's recent list. The activity lists the static
 * downloadItems as title and percent. While any item is below 100, it re-reads them every half
 * second through a Handler post. onPause removes the pending post, so polling stops while the
 * screen is hidden.
 */
package org.geometerplus.android.fbreader.bookstore;

import android.app.ListActivity;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.widget.ArrayAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

/** Fetches store books onto the shelf, and lists the downloads with their progress. */
public class DownloadManager extends ListActivity {
	private static final long REFRESH_MILLISECONDS = 500;
	/**
	 * Read by refresh on each pass; null shows an empty list.
	 */
	public static ArrayList<DownloadItem> downloadItems;
	private final Handler myHandler = new Handler();
	private final Runnable myRefresher = new Runnable() {
		public void run() {
			refresh();
		}
	};

	/** Fetches the item's first address into xshare_downloads/fiction/<title>.txt and puts the book on the shelf. */
	public static void downloadFile(final DownloadItem item, Context context) {
		// Network and file work run off the main thread; any exception is printed and progress
		// stays where it stopped.
		new Thread() {
			@Override
			public void run() {
				try {
					File folder = new File(Environment.getExternalStorageDirectory(), "xshare_downloads/fiction");
					folder.mkdirs();
					// The title becomes the file name, so two items with the same title write to
					// the same file.
					File file = new File(folder, item.title + ".txt");
					HttpURLConnection connection = (HttpURLConnection) new URL(item.downloadUrl.get(0)).openConnection();
					// getContentLength gives -1 when the server sends no length; progress then
					// stays 0 until the end.
					long length = connection.getContentLength(), done = 0;
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
						done += n;
						// Capped at 99 so that 100 is reached only once the book is on the shelf:
						// 2048 of 4096 bytes gives 50, and 4096 of 4096 shows 99.
						item.progress = length > 0 ? (int) Math.min(99, done * 100 / length) : 0;
					}
					out.close();
					in.close();
					// Only after both streams are closed is the file turned into a Book and its id
					// added to the recent list.
					Book book = Book.getByFile(ZLFile.createFileByPath(file.getPath()));
					BookStoreMain.DatabaseInstance.addRecentBookId(book.getId());
					item.progress = 100;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the polling loop; refresh posts itself again while any download runs.
		refresh();
	}

	@Override
	protected void onPause() {
		// Without this, the posted runnable would keep rebuilding the list of a paused activity.
		myHandler.removeCallbacks(myRefresher);
		super.onPause();
	}

	private void refresh() {
		ArrayList<String> rows = new ArrayList<String>();
		boolean running = false;
		for (DownloadItem item : downloadItems != null ? downloadItems : new ArrayList<DownloadItem>()) {
			rows.add(item.title + "    " + item.progress + "%");
			// Any item below 100 keeps the polling going.
			running |= item.progress < 100;
		}
		// A new adapter on each pass rebuilds the rows from the current progress values.
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		if (running) {
			myHandler.postDelayed(myRefresher, REFRESH_MILLISECONDS);
		}
	}
}
