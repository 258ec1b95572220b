/*
 * Shows the open book as plain text in one TextView, coloured by the app's current colour profile.
 * onCreate reuses the shared FBReaderApp or makes one, makes the books database when none exists,
 * and opens the book whose path arrives in the intent extra. FBReaderApp.repaintView reaches back
 * through the static Instance, so repaints started elsewhere land on the live activity. repaint
 * reads the model's paragraphs and the FBView paragraph index. The options menu opens the catalog
 * or a full-screen colour picker dialog.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import org.caldeTix.menu.TxtCatalog;
import org.geometerplus.android.fbreader.library.LibraryBaseActivity_3;
import org.geometerplus.fbreader.fbreader.ColorProfile;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.R;

/** The reader: shows the open book from its current paragraph on, in the current colour profile. */
public class FBReader extends Activity {
	/**
	 * At most this many paragraphs are joined into the view on each repaint.
	 */
	private static final int SHOWN_PARAGRAPHS = 60;
	public static FBReader Instance;
	public FBReaderApp fbReader;
	private TextView myTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before openBook, which moves the view to paragraph 0 and so repaints through
		// Instance; myTextView is also assigned before openBook for the same reason.
		Instance = this;
		fbReader = (FBReaderApp) ZLApplication.Instance();
		if (fbReader == null) {
			fbReader = new FBReaderApp();
		}
		if (SQLiteBooksDatabase.Instance() == null) {
			new SQLiteBooksDatabase(this, "LIBRARY");
		}
		myTextView = new TextView(this);
		setContentView(myTextView);
		String path = getIntent().getStringExtra(LibraryBaseActivity_3.BOOK_PATH_KEY);
		try {
			// With no path extra, the book FBReaderApp already holds is shown.
			if (path != null) {
				fbReader.openBook(Book.getByFile(ZLFile.createFileByPath(path)));
			}
		} catch (IOException e) {
			// A book that fails to load leaves the previous model, or only the profile colours
			// when there is none.
			e.printStackTrace();
		}
		repaint();
	}

	@Override
	protected void onDestroy() {
		// Cleared only while it still points here, so a newer reader created before this one is
		// destroyed keeps getting repaints.
		if (Instance == this) {
			Instance = null;
		}
		super.onDestroy();
	}

	public void repaint() {
		ColorProfile profile = fbReader.getColorProfile();
		myTextView.setBackgroundColor(profile.Background);
		myTextView.setTextColor(profile.Text);
		// Colours are applied before this check, so the view takes the profile colours even with
		// no book open.
		if (fbReader.Model == null) {
			return;
		}
		List<String> paragraphs = fbReader.Model.Paragraphs;
		// Clamping keeps subList valid: with 100 paragraphs and index 130, start becomes 100 and
		// nothing is shown; with index 70, paragraphs 70 to 99 are shown.
		int start = Math.min(fbReader.getTextView().getParagraphIndex(), paragraphs.size());
		myTextView.setText(String.join("\n", paragraphs.subList(start, Math.min(start + SHOWN_PARAGRAPHS, paragraphs.size()))));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 1, getString(R.string.catalog));
		menu.add(0, 2, 2, getString(R.string.color));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 1 is the catalog; any other id, here 2, opens the colour picker.
		if (item.getItemId() == 1) {
			startActivity(new Intent(this, TxtCatalog.class));
		} else {
			Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			dialog.setContentView(R.layout.color_picker);
			dialog.show();
		}
		return true;
	}
}
