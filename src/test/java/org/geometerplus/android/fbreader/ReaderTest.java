/*
 * Checks the reader's page text and colors and its chapter catalog: which lines count as headings,
 * the cap on their number, jumping to a chapter, deleting one, clearing the list and searching
 * again. Books come either from the shelf's bundled guide or from text files written to external
 * storage and opened by path. The catalog activity is always reached through the reader's menu
 * item 1.
 */
package org.geometerplus.android.fbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.caldeTix.menu.TxtCatalog;
import org.geometerplus.android.fbreader.library.DaoCaoXieReader;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.AppTestBase;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends AppTestBase {
	private FBReader openGuide() throws Exception {
		DaoCaoXieReader shelf = (DaoCaoXieReader) launch().get();
		tapRow(shelf.getListView(), 0);
		return (FBReader) follow(shelf);
	}

	/** The reader on a book of the given lines, as the shelf opens it. */
	private FBReader openBook(String... lines) throws Exception {
		// The first line doubles as the file name and the title line, so each test book gets its
		// own file.
		File book = new File(Environment.getExternalStorageDirectory(), lines[0] + ".txt");
		Files.write(book.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		// The reader is started directly with a BookPath extra, without passing through the shelf.
		FBReader reader = org.robolectric.Robolectric.buildActivity(FBReader.class, new android.content.Intent()
				.putExtra("BookPath", book.getPath())).setup().get();
		idle();
		return reader;
	}

	private static void longPress(TxtCatalog catalog, int position, int item) throws Exception {
		ListView list = chapters(catalog);
		// Laying the list out gives it child views, which getChildAt needs before a context menu
		// can be shown for a row.
		list.layout(0, 0, 480, 4000);
		list.showContextMenuForChild(list.getChildAt(position));
		// Item 0 jumps to the chapter and item 1 deletes it, as the tests below show.
		catalog.onContextItemSelected(new RoboMenuItem(item));
		idle();
	}

	private TxtCatalog openCatalog(FBReader reader) throws Exception {
		shadowOf(reader).clickMenuItem(1);
		return (TxtCatalog) follow(reader);
	}

	private static ListView chapters(TxtCatalog catalog) {
		return (ListView) catalog.findViewById(R.id.ListView01);
	}

	@Test
	public void tappedBookOpensInTheReaderInWhiteAndBlack() throws Exception {
		FBReader reader = openGuide();
		assertTrue(contentText(reader).getText().toString().startsWith("阅读器使用指南\n\n欢迎使用这款阅读器"));
		assertEquals(0xFFFFFFFF, ((ColorDrawable) contentText(reader).getBackground()).getColor());
		assertEquals(0xFF000000, contentText(reader).getCurrentTextColor());
	}

	@Test
	public void catalogListsChaptersAndJumpsToThem() throws Exception {
		FBReader reader = openGuide();
		TxtCatalog catalog = openCatalog(reader);
		// The first opening shows a progress dialog while the chapters are found, already
		// dismissed once idle returns.
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		String[] rows = rows(chapters(catalog));
		assertEquals(18, rows.length);
		assertEquals("第三章 本地导入", rows[2]);
		tapRow(chapters(catalog), 2);
		// Choosing a row closes the catalog and moves the reader to the chapter's start.
		assertTrue(catalog.isFinishing());
		assertTrue(contentText(reader).getText().toString().startsWith("第三章 本地导入\n\n如果你只想放一本特定的书"));

		// With dialogs reset, a second opening that shows no progress dialog at all means the
		// chapter list is reused rather than found again.
		ShadowDialog.reset();
		catalog = openCatalog(reader);
		assertNull(ShadowProgressDialog.getLatestDialog());
		assertEquals(18, rows(chapters(catalog)).length);
	}

	@Test
	public void headingsFollowTheRuleAndNoneShowsTheNoCatalogView() throws Exception {
		// The first string is the title; the rest test the heading rule: a leading blank is
		// trimmed, full-width digits count, a blank right after the opening character rejects a
		// line while one between the numerals does not, and a different closing character, a
		// letter as numeral or text before the heading each reject it.
		FBReader reader = openBook("书名", "  第1章 起", "第１２章", "第 一章", "第一 二章", "第十二回", "第x章", "第百零三章 尾", "正文第三章");
		TxtCatalog catalog = openCatalog(reader);
		assertEquals("[第1章 起, 第１２章, 第一 二章, 第百零三章 尾]", java.util.Arrays.toString(rows(chapters(catalog))));
		tapRow(chapters(catalog), 3);
		// The fourth row's heading sits at index 7 of the written lines, so paragraph indexes
		// count the title line as 0.
		assertEquals(7, reader.fbReader.getTextView().getParagraphIndex());

		String[] many = new String[1102];
		// setAll fills all 1102 entries; replacing the first with a title leaves 1101 headings, of
		// which the catalog lists 1100.
		java.util.Arrays.setAll(many, i -> "第" + i + "章");
		many[0] = "长书";
		assertEquals(1100, rows(chapters(openCatalog(openBook(many)))).length);

		catalog = openCatalog(openBook("没有标题", "只有正文"));
		// A book without any heading shows the no-catalog view and a toast.
		assertEquals(View.VISIBLE, catalog.findViewById(R.id.no_catalog_view).getVisibility());
		assertEquals(catalog.getString(R.string.no_suitalbe_catalog), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressGoesToOrDeletesAChapter() throws Exception {
		FBReader reader = openGuide();
		TxtCatalog catalog = openCatalog(reader);
		// Deleting row 1 moves the next chapter up into its place.
		longPress(catalog, 1, 1);
		assertEquals("第三章 本地导入", rows(chapters(catalog))[1]);
		longPress(catalog, 1, 0);
		assertTrue(catalog.isFinishing());
		assertTrue(contentText(reader).getText().toString().startsWith("第三章 本地导入"));

		catalog = openCatalog(reader);
		// Reopened, the catalog has 17 rows, so the deletion outlasts the closed catalog.
		assertEquals(17, rows(chapters(catalog)).length);
		assertEquals("第三章 本地导入", rows(chapters(catalog))[1]);
	}

	@Test
	public void clearCatalogEmptiesItAndSearchAgainFindsTheChapters() throws Exception {
		TxtCatalog catalog = openCatalog(openGuide());
		for (int again = 0; again < 2; again++) {
			// Menu item 1 clears the list; the first round searches again with the catalog_search
			// button and the second with menu item 2, and both bring back all 18 rows.
			shadowOf(catalog).clickMenuItem(1);
			idle();
			assertEquals(View.INVISIBLE, chapters(catalog).getVisibility());
			assertEquals(View.VISIBLE, catalog.findViewById(R.id.no_catalog_view).getVisibility());
			if (again == 0) {
				catalog.findViewById(R.id.catalog_search).performClick();
			} else {
				shadowOf(catalog).clickMenuItem(2);
			}
			idle();
			assertEquals(View.VISIBLE, chapters(catalog).getVisibility());
			assertEquals(18, rows(chapters(catalog)).length);
		}
	}
}
