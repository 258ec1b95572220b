/*
 * Keeps one application object reachable statically: each constructed subclass replaces the one
 * Instance returns, and subclasses supply repaintView.
 */
package org.geometerplus.zlibrary.core.application;

public abstract class ZLApplication {
	private static ZLApplication ourInstance;

	/** The application created last. */
	public static ZLApplication Instance() {
		return ourInstance;
	}

	protected ZLApplication() {
		ourInstance = this;
	}

	public abstract void repaintView();
}
