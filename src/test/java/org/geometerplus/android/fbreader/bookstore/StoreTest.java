/*
 * Exercises the book store against a local StoreServer loaded from a stub catalog: topic, hot and
 * tag lists with paged more rows, name search, book details with recommendations, stepwise back
 * navigation, and downloads reaching storage, the download manager and the shelf. Each test begins
 * on the store's topic list, opened from the shelf's search_book button. The helpers read the list
 * and the detail panel as text, and every action ends with idle so that results posted from
 * background threads are in place.
 */
package org.geometerplus.android.fbreader.bookstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.library.DaoCaoXieReader;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.AppTestBase;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

public class StoreTest extends AppTestBase {
	/**
	 * Kept so a test can cycle the shelf's lifecycle and make it show new books.
	 */
	protected org.robolectric.android.controller.ActivityController<?> shelfController;
	protected BookStoreMain store;
	protected ListView list;

	@Before
	public void openStoreFromShelf() throws Exception {
		StoreServer.start(StoreServer.PORT, "stubs/server/catalog.tsv");
		shelfController = launch();
		DaoCaoXieReader shelf = (DaoCaoXieReader) shelfController.get();
		shelf.findViewById(R.id.search_book).performClick();
		store = (BookStoreMain) follow(shelf);
		list = (ListView) store.findViewById(R.id.book_store_list);
	}

	protected String shown() {
		// Rows joined into one string, or hidden when the list is not visible, so one assertion
		// covers both cases.
		return list.getVisibility() == View.VISIBLE ? Arrays.toString(rows(list)) : "hidden";
	}

	protected void tap(int position) throws Exception {
		tapRow(list, position);
		idle();
	}

	protected void tapLast() throws Exception {
		// The last row is the more row while a list has further pages.
		tap(list.getAdapter().getCount() - 1);
	}

	protected void click(int id) throws Exception {
		store.findViewById(id).performClick();
		idle();
	}

	protected void back() throws Exception {
		// Only a key-down event is sent; the store handles back itself, one step per press.
		store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	protected String detail() {
		// Name, author, size and the three recommendation names joined with bars and commas, or
		// hidden when the detail panel is not visible.
		return store.findViewById(R.id.book_detail_layout).getVisibility() != View.VISIBLE ? "hidden"
				: text(store, R.id.book_detail_name) + "|" + text(store, R.id.book_detail_author) + "|"
				+ text(store, R.id.book_detail_size) + "|" + text(store, R.id.rec_name0) + "," + text(store, R.id.rec_name1)
				+ "," + text(store, R.id.rec_name2);
	}

	@Test
	public void themesOpenTheirBooksPageByPage() throws Exception {
		assertEquals("[武侠, 言情, 科幻]", shown());
		tap(0);
		// A topic page holds a header row, 12 books and a final more row: 14 rows.
		assertEquals(14, rows(list).length);
		assertEquals("专题 : 武侠", rows(list)[0]);
		assertEquals("青锋剑客\n林远山", rows(list)[1]);
		assertEquals("更多…", rows(list)[13]);
		tapLast();
		// After more the list has 15 rows and ends with a book, so the topic held 14 books and the
		// more row went away.
		assertEquals(15, rows(list).length);
		assertEquals("竹林七侠\n周白", rows(list)[14]);
		back();
		assertEquals("[武侠, 言情, 科幻]", shown());
	}

	@Test
	public void hotBooksComeByRankWithMore() throws Exception {
		click(R.id.hot_layout);
		// Hot books have no header row: 12 books plus the more row make 13 rows.
		assertEquals("星海远航\n陈宇", rows(list)[0]);
		assertEquals(13, rows(list).length);
		tapLast();
		tapLast();
		// Each more adds a page; 26 rows ending with a book means the list ran out and no more row
		// is left.
		assertEquals(26, rows(list).length);
		assertEquals("大漠镖局\n林远山", rows(list)[25]);
	}

	@Test
	public void tagsPageWithMoreAndOpenTheirBooks() throws Exception {
		click(R.id.tag_layout);
		assertEquals("[经典, 热血, 悬疑, 成长, 更多…]", shown());
		// The tag list pages too: four tags and more, then all six tags with no more row.
		tapLast();
		assertEquals("[经典, 热血, 悬疑, 成长, 冒险, 浪漫]", shown());
		tap(0);
		assertEquals("标签 : 经典", rows(list)[0]);
		tapLast();
		assertEquals(14, rows(list).length);
		back();
		// Back restores the tag list as expanded, not its first page.
		assertEquals("[经典, 热血, 悬疑, 成长, 冒险, 浪漫]", shown());
	}

	@Test
	public void searchFindsNamesHoldingTheWord() throws Exception {
		click(R.id.book_main_search);
		click(R.id.book_main_search);
		// Two clicks with nothing typed leave the list hidden.
		assertEquals("hidden", shown());
		((EditText) store.findViewById(R.id.book_search_edit)).setText("剑");
		click(R.id.book_main_search);
		// Results follow a header row and include books whose names hold the word anywhere, not
		// only at the start.
		assertEquals("[搜索 : 剑, 青锋剑客\n林远山, 剑影流光, 铁剑门\n林远山, 断水剑\n马千里, 孤城剑影\n何晓]", shown());

		// With no active network, the search below ends in the network_miss toast.
		shadowOf((ConnectivityManager) store.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.book_main_search);
		((EditText) store.findViewById(R.id.book_search_edit)).setText("星");
		click(R.id.book_main_search);
		assertEquals(store.getString(R.string.network_miss), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookDetailShowsRecommendationsAndBackGoesStepByStep() throws Exception {
		tap(0);
		// Row 3 of the first topic, the third book after the header, opens its detail panel.
		tap(3);
		assertEquals("剑影流光|作者 : 佚名|大小 : 0.1K|青锋剑客,刀客传奇,江湖夜雨", detail());
		assertEquals("无名剑客行走四方，只留下一道剑影。", text(store, R.id.book_detail_intro));
		assertNotNull(((ImageView) store.findViewById(R.id.book_detail_icon)).getDrawable());
		// A recommendation opens its own detail on top of the first, so back returns to the
		// previous detail before the list.
		store.findViewById(R.id.rec_layout0).performClick();
		idle();
		assertTrue(detail().startsWith("青锋剑客|作者 : 林远山|大小 : 0.1K|"));
		back();
		assertTrue(detail().startsWith("剑影流光|"));
		back();
		assertEquals("hidden", detail());
		assertEquals("专题 : 武侠", rows(list)[0]);
		back();
		assertEquals("[武侠, 言情, 科幻]", shown());
		// The last back returns to the topic list rather than closing the store.
		assertFalse(store.isFinishing());
	}

	private byte[] downloaded(String title) throws Exception {
		// Downloads land in xshare_downloads/fiction under external storage, named by title.
		return Files.readAllBytes(new File(android.os.Environment.getExternalStorageDirectory(), "xshare_downloads/fiction/" + title + ".txt").toPath());
	}

	@Test
	public void downloadsReachStorageTheManagerAndTheShelf() throws Exception {
		tap(0);
		tap(3);
		click(R.id.book_detail_download);
		back();
		tap(2);
		click(R.id.book_detail_download);
		// The first download must match the server's file exactly when both are read as UTF-8.
		assertEquals(new String(Network.get(BookConstants.StoreUrl + "file/3.txt", false), "UTF-8"), new String(downloaded("剑影流光"), "UTF-8"));
		// The second file begins with its title line and an author line.
		assertTrue(new String(downloaded("江湖夜雨"), "UTF-8").startsWith("江湖夜雨\n作者：周白\n"));

		store.openOptionsMenu();
		idle();
		// Menu item 1 opens the download manager, which lists both books at 100%.
		shadowOf(store).clickMenuItem(1);
		DownloadManager manager = (DownloadManager) follow(store);
		assertEquals("[剑影流光    100%, 江湖夜雨    100%]", Arrays.toString(rows(manager.getListView())));

		store.finish();
		// Running the shelf through pause, stop, restart and resume makes it show the downloads:
		// the guide plus two books make 3.
		shelfController.pause().stop().restart().resume();
		DaoCaoXieReader shelf = (DaoCaoXieReader) shelfController.get();
		assertEquals("3本书", text(shelf, R.id.totalBooks));
		// A downloaded book enters the shelf at 0.00% and opens in the reader.
		assertEquals("剑影流光    0.00%", rows(shelf.getListView())[1]);
		tapRow(shelf.getListView(), 1);
		FBReader reader = (FBReader) follow(shelf);
		assertTrue(contentText(reader).getText().toString().startsWith("剑影流光\n作者："));
	}

	@Test
	public void bookWithoutLinksDownloadsNothing() throws Exception {
		tap(2);
		tap(7);
		// This book's size shows as 0k.
		assertTrue(detail().startsWith("银河档案|作者 : 王一鸣|大小 : 0k|"));
		click(R.id.book_detail_download);
		assertEquals(store.getString(R.string.no_resource), ShadowToast.getTextOfLatestToast());
		// No download item list is made, so the null set before each test survives.
		assertEquals(null, DownloadManager.downloadItems);
	}
}
