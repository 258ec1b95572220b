/*
 * Holds the reader's shared state: the open BookModel, one FBView tracking the current paragraph,
 * and the name of the active colour profile. openBook loads the model and moves the view to the
 * start, which repaints through repaintView. repaintView forwards to the live FBReader activity
 * when there is one.
 */
package org.geometerplus.fbreader.fbreader;

import java.io.IOException;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.library.Book;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.options.ZLStringOption;

public class FBReaderApp extends ZLApplication {
	public final ZLStringOption TextSearchPatternOption = new ZLStringOption("");
	public volatile BookModel Model;
	private final FBView myTextView = new FBView(this);
	/**
	 * Starts on DAY until setColorProfileName changes it; the profile is looked up anew on each
	 * getColorProfile.
	 */
	private String myColorProfileName = ColorProfile.DAY;

	public void openBook(Book book) throws IOException {
		Model = new BookModel(book);
		// Reset after the model is replaced, so the repaint shows the new book from its first
		// paragraph.
		myTextView.gotoPosition(0, 0, 0);
	}

	public FBView getTextView() {
		return myTextView;
	}

	public ColorProfile getColorProfile() {
		return ColorProfile.get(myColorProfileName);
	}

	public void setColorProfileName(String name) {
		myColorProfileName = name;
	}

	@Override
	public void repaintView() {
		if (FBReader.Instance != null) {
			FBReader.Instance.repaint();
		}
	}
}
