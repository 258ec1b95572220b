/*
 * Covers importing picked text files from the file manager onto the shelf, and the introduction
 * entry that appears only with a network. Import runs through a full round trip: the shelf starts
 * the file manager for a result, the test taps rows by their text, and the answer is delivered
 * back to the shelf while it is paused.
 */
package org.geometerplus.android.fbreader.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.geometerplus.zlibrary.ui.androidDaoCaoXie.AppTestBase;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import store.StoreServer;

public class ImportAndIntroTest extends AppTestBase {
	/**
	 * Saved so that the test switching to the China locale can restore it.
	 */
	private final Locale locale = Locale.getDefault();
	private FileManager manager;

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** Opens the file manager from the shelf, taps the rows named, and hands its answer back. */
	private void importBook(ActivityController<?> shelf, String... names) throws Exception {
		shelf.get().findViewById(R.id.bookshelf_localbook).performClick();
		// The intent the shelf started for a result is used both to build the file manager and to
		// match the delivered result.
		Intent started = shadowOf(shelf.get()).getNextStartedActivityForResult().intent;
		manager = Robolectric.buildActivity(FileManager.class, started).setup().get();
		for (String name : names) {
			// Each name must be listed, since a missing one gives index -1.
			tapRow(manager.getListView(), Arrays.asList(rows(manager.getListView())).indexOf(name));
		}
		// If no tap closed the manager, back closes it so that a result code and intent exist to
		// deliver.
		if (!manager.isFinishing()) {
			manager.onBackPressed();
		}
		// The result arrives between pause and resume, as on a real return, so the shelf has it
		// before it resumes.
		shelf.pause();
		shadowOf(shelf.get()).receiveResult(started, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
		shelf.resume();
		idle();
	}

	@Test
	public void localImportPutsPickedBooksOfAnySizeOnTheShelf() throws Exception {
		ActivityController<?> shelf = launch();
		File folder = new File(Environment.getExternalStorageDirectory(), "docs");
		folder.mkdirs();
		Files.write(new File(folder, "tiny.txt").toPath(), "短".getBytes("UTF-8"));
		Files.write(new File(folder, "two.txt").toPath(), "二".getBytes("UTF-8"));
		Files.write(new File(folder, "skip.pdf").toPath(), "x".getBytes("UTF-8"));
		importBook(shelf, "docs/", "tiny.txt");
		assertEquals("2本书", text(shelf.get(), R.id.totalBooks));
		// A one-character file is imported, so local import sets no size minimum, unlike the auto
		// scan.
		assertEquals("tiny    0.00%", rows(((DaoCaoXieReader) shelf.get()).getListView())[1]);
		importBook(shelf, "docs/", "two.txt");
		assertEquals("3本书", text(shelf.get(), R.id.totalBooks));
		// Opening the folder and backing out picks nothing and the count stays 3; the listing
		// shows only the .txt files, not skip.pdf.
		importBook(shelf, "docs/");
		assertEquals("3本书", text(shelf.get(), R.id.totalBooks));
		assertEquals("[tiny.txt, two.txt]", Arrays.toString(rows(manager.getListView())));
	}

	@Test
	public void introductionEntryOpensTheServersIntroOnlyWhenOnline() throws Exception {
		StoreServer.start(StoreServer.PORT, "stubs/server/catalog.tsv");
		Locale.setDefault(Locale.CHINA);
		// A first launch is created and destroyed so that the entry is checked on a later launch.
		launch().pause().stop().destroy();
		Activity shelf = launch().get();
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.application_introduce).getVisibility());
		shelf.findViewById(R.id.application_introduce).performClick();
		Activity intro = follow(shelf);
		// Title and text come from the stub server's introduction.
		assertEquals("书城上线", intro.getTitle());
		assertEquals("在书城里按专题、热门和标签浏览书籍，按书名搜索，并把喜欢的书下载到书架上。", contentText(intro).getText().toString());

		shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shelf = launch().get();
		// Offline, a new launch hides the entry entirely, as GONE.
		assertEquals(View.GONE, shelf.findViewById(R.id.application_introduce).getVisibility());
	}
}
