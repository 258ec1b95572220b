/*
 * Tracks the current paragraph index and finds chapter headings for the catalog. gotoPosition
 * stores only the paragraph, ignores the element and character arguments, and repaints through
 * FBReaderApp. search_begin2 scans the model's paragraphs in order and reports each heading along
 * with the progress in whole percent.
 */
package org.geometerplus.fbreader.fbreader;

import java.util.List;
import java.util.regex.Pattern;

import org.caldeTix.menu.TxtCatalog;

/** The reader's text: the open book from its current paragraph on. */
public class FBView {
	/**
	 * Scanning stops once this many headings have been reported.
	 */
	private static final int MAX_HEADINGS = 1100;
	/**
	 * One numeral: an ASCII or full-width digit or one of the listed Chinese numeral characters.
	 */
	private static final String NUMERAL = "[0-9０-９零〇一二三四五六七八九十百千万两]";
	private final FBReaderApp myReader;
	private volatile int myParagraphIndex;

	FBView(FBReaderApp reader) {
		myReader = reader;
	}

	public int getParagraphIndex() {
		return myParagraphIndex;
	}

	public void gotoPosition(int paragraphIndex, int elementIndex, int charIndex) {
		myParagraphIndex = paragraphIndex;
		myReader.repaintView();
	}

	/**
	 * Reports to the catalog each paragraph that is a heading: the pattern's first character,
	 * numerals (spaces between them allowed), then its last character. The position reported is
	 * the paragraph index shifted left by 12.
	 */
	public void search_begin2(String pattern, TxtCatalog catalog) {
		// For pattern "第章" this matches "第十二章"; a one-character pattern uses that character at
		// both ends, and an empty pattern throws.
		Pattern heading = Pattern.compile(Pattern.quote(pattern.substring(0, 1)) + NUMERAL + "(?:[ 　]*" + NUMERAL + ")*"
				+ Pattern.quote(pattern.substring(pattern.length() - 1)));
		List<String> paragraphs = myReader.Model.Paragraphs;
		int found = 0, percent = -1;
		for (int i = 0; i < paragraphs.size() && found < MAX_HEADINGS; i++) {
			String text = paragraphs.get(i).trim();
			// lookingAt anchors only at the start, so text after the heading, such as a chapter
			// title, is allowed.
			if (heading.matcher(text).lookingAt()) {
				// Paragraph 5 is reported as 5 << 12 = 20480.
				catalog.set(text, i << 12);
				found++;
			}
			// Sent only when the whole percent changes, so even a 10,000-paragraph book sends at
			// most 100 messages, from 0 to 99.
			if (i * 100 / paragraphs.size() != percent) {
				percent = i * 100 / paragraphs.size();
				catalog.sendmessage(percent);
			}
		}
	}
}
