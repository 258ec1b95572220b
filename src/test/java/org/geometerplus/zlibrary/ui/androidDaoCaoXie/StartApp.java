/*
 * Runs the store server, launches the app and prints the returned activity's title, its totalBooks
 * text and its list rows.
 */
package org.geometerplus.zlibrary.ui.androidDaoCaoXie;

import android.app.Activity;
import android.app.ListActivity;

import org.junit.Test;

import store.StoreServer;

/** Not a test: starts the app from the launcher, with the store stand-in running, and prints the shelf. */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		// If the port is already bound, start returns quietly, and whatever listens there is used
		// instead.
		StoreServer.start(StoreServer.PORT, "stubs/server/catalog.tsv");
		Activity shelf = launch().get();
		System.out.println(shelf.getTitle() + "\n" + text(shelf, R.id.totalBooks));
		for (String row : rows(((ListActivity) shelf).getListView())) {
			System.out.println("| " + row);
		}
	}
}
