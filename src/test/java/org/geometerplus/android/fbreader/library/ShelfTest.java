package org.geometerplus.android.fbreader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import org.geometerplus.zlibrary.ui.androidDaoCaoXie.AppTestBase;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;
import org.junit.Test;

public class ShelfTest extends AppTestBase {
	@Test
	public void firstLaunchCopiesTheGuideAndShelvesIt() throws Exception {
		Activity shelf = launch().get();
		File guide = new File(Environment.getExternalStorageDirectory(), "DaoCaoXieReader/books/阅读器使用指南.txt");
		assertTrue(guide.length() > 20 * 1024);
		assertEquals("1本书", text(shelf, R.id.totalBooks));
		String[] rows = rows(((DaoCaoXieReader) shelf).getListView());
		assertEquals(15, rows.length);
		assertEquals("阅读器使用指南    0.00%", rows[0]);
		assertEquals("", rows[1]);
	}
}
