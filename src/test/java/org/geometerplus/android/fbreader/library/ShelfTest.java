/*
 * Checks the shelf activity: the guide copied and shelved on first launch, the home-screen
 * shortcut sent only then, the auto scan's choice of folders, sizes and extensions and its 80-book
 * cap, and the options menu's clear, help, feedback and about entries. Book files are faked as
 * zero-filled files of a set length under external storage. Shelf rows are read as title and
 * progress text, padded out to a fixed row count.
 */
package org.geometerplus.android.fbreader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.geometerplus.zlibrary.ui.androidDaoCaoXie.AppTestBase;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class ShelfTest extends AppTestBase {
	private static void book(String path, int size) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// The content stays zero bytes; the tests rely only on the length.
			out.setLength(size);
		}
	}

	private static List<String> shortcuts() {
		// Collects, from every broadcast the application sent, the short class names of the
		// activities that shortcut installs target.
		return shadowOf((Application) org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT"))
				.map(i -> ((Intent) i.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getShortClassName())
				.collect(Collectors.toList());
	}

	private static List<String> titles(DaoCaoXieReader shelf) {
		// Drops the empty padding rows, keeps each row's text before the first space as the title
		// and sorts, so shelf order does not matter; a title holding a space would be cut at it.
		return Arrays.stream(rows(shelf.getListView())).filter(r -> !r.isEmpty()).map(r -> r.split(" ")[0]).sorted()
				.collect(Collectors.toList());
	}

	@Test
	public void firstLaunchShelvesTheGuideAddsTheShortcutAndCountsBooks() throws Exception {
		shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("35");
		DaoCaoXieReader shelf = (DaoCaoXieReader) launch().get();
		File guide = new File(Environment.getExternalStorageDirectory(), "DaoCaoXieReader/books/阅读器使用指南.txt");
		// The bundled guide is copied into DaoCaoXieReader/books under its defaultBooksNameCN name
		// and is larger than 20 KB.
		assertTrue(guide.length() > 20 * 1024);
		assertEquals("1本书", text(shelf, R.id.totalBooks));
		String[] rows = rows(shelf.getListView());
		// The shelf pads to 15 rows; past the one book they are empty.
		assertEquals(15, rows.length);
		assertEquals("阅读器使用指南    0.00%", rows[0]);
		assertEquals("", rows[14]);
		// Exactly one shortcut, to ReaderLaunch, is broadcast on a first launch.
		assertEquals(Arrays.asList("org.geometerplus.android.fbreader.library.ReaderLaunch"), shortcuts());
		assertEquals("books_number_intime:5", ShadowLog.getLogsForTag("MobclickAgent").get(0).msg);
	}

	@Test
	public void laterLaunchShowsTheSameShelfWithoutShortcut() throws Exception {
		ActivityController<?> first = launch();
		first.pause().stop().destroy();
		shadowOf((Application) context).clearBroadcastIntents();
		DaoCaoXieReader shelf = (DaoCaoXieReader) launch().get();
		assertEquals("1本书", text(shelf, R.id.totalBooks));
		assertEquals(15, rows(shelf.getListView()).length);
		// The guide is not shelved a second time on the later launch.
		assertEquals(Arrays.asList("阅读器使用指南"), titles(shelf));
		// Broadcasts were cleared after the first launch, so an empty list means the second launch
		// sent no shortcut.
		assertTrue(shortcuts().isEmpty());
	}

	@Test
	public void autoScanImportsBookFilesByItsRulesOnce() throws Exception {
		DaoCaoXieReader shelf = (DaoCaoXieReader) launch().get();
		// One byte over 20 KB; small.txt at exactly 20 KB is left out, so a file must exceed that
		// size.
		int big = 20 * 1024 + 1;
		book("DaoCaoXieReader/a.txt", big);
		// An upper-case extension still counts.
		book("DaoCaoXieReader/sub/b.TXT", big);
		// A book inside the c按章节 folder is not imported, though it lies under DaoCaoXieReader.
		book("DaoCaoXieReader/c按章节/c.txt", big);
		book("DaoCaoXieReader/small.txt", 20 * 1024);
		book("xshare_downloads/fiction/d.txt", big);
		book("e.txt", big);
		book("catalog.txt", big);
		book("f.pdf", big);
		book("MyBooks/g.txt", big);
		book("小说书/h.txt", big);
		book("Reader/x/i.txt", big);
		// A file under other is left out, while the other folders listed and the storage root are
		// scanned; catalog.txt and f.pdf at the root are skipped too.
		book("other/j.txt", big);
		// Scanning twice must give the same eight books, so a scan never adds a book already on
		// the shelf.
		for (int i = 0; i < 2; i++) {
			shelf.findViewById(R.id.bookshelf_autoscan).performClick();
			idle();
			assertEquals(Arrays.asList("a", "b", "d", "e", "g", "h", "i", "阅读器使用指南"), titles(shelf));
			assertEquals("8本书", text(shelf, R.id.totalBooks));
		}
	}

	@Test
	public void autoScanStopsAtEightyBooks() throws Exception {
		DaoCaoXieReader shelf = (DaoCaoXieReader) launch().get();
		for (int i = 0; i < 85; i++) {
			book("DaoCaoXieReader/many/" + i + ".txt", 21 * 1024);
		}
		shelf.findViewById(R.id.bookshelf_autoscan).performClick();
		idle();
		// 85 qualifying files plus the guide stop at 80 books in all.
		assertEquals("80本书", text(shelf, R.id.totalBooks));
	}

	@Test
	public void menuClearsTheShelfAndShowsHelpFeedbackAndAbout() throws Exception {
		DaoCaoXieReader shelf = (DaoCaoXieReader) launch().get();
		shelf.openOptionsMenu();
		idle();
		shadowOf(shelf).clickMenuItem(1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shelf.getString(R.string.clear_bookshelves_notice), shadowOf(confirm).getMessage());
		// Confirming the clear leaves no titles but still 15 padding rows.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0本书", text(shelf, R.id.totalBooks));
		assertEquals(15, rows(shelf.getListView()).length);
		assertTrue(titles(shelf).isEmpty());

		// Items 2 and 4 show the help and about texts in alert dialogs; item 3 opens feedback,
		// logged as open.
		shadowOf(shelf).clickMenuItem(2);
		assertEquals(shelf.getString(R.string.help_detail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(shelf).clickMenuItem(4);
		assertEquals(shelf.getString(R.string.about_detail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf(shelf).clickMenuItem(3);
		assertEquals("open", ShadowLog.getLogsForTag("UMFeedbackService").get(1).msg);
	}
}
