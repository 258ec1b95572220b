/*
 * Wraps a path string without checking that the file exists, and derives a display name from it.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;

public class ZLFile {
	private final String myPath;

	private ZLFile(String path) {
		myPath = path;
	}

	public static ZLFile createFileByPath(String path) {
		return new ZLFile(path);
	}

	public String getPath() {
		return myPath;
	}

	/** The file name without its folder and extension. */
	public String getShortName() {
		String name = new File(myPath).getName();
		// The last dot splits off the extension: a.b.txt gives a.b, and a name whose only dot is
		// first, such as .txt, is kept whole.
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
