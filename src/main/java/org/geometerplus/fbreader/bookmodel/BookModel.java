/*
 * Loads a book by reading its whole file as UTF-8 lines when constructed; FBReader shows slices of
 * that list and FBView scans it for headings.
 */
package org.geometerplus.fbreader.bookmodel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.geometerplus.fbreader.library.Book;

/** An open TXT book: each line of its file is a paragraph. */
public class BookModel {
	public final Book Book;
	public final List<String> Paragraphs;

	public BookModel(Book book) throws IOException {
		Book = book;
		// Bytes that are not valid UTF-8 make readAllLines throw an IOException, which reaches the
		// caller.
		Paragraphs = Files.readAllLines(Paths.get(book.getFile().getPath()), StandardCharsets.UTF_8);
	}
}
