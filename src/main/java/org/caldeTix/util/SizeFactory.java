/*
 * Converts dip sizes to pixels with the system display density, rounding half up: 3 dip at density
 * 1.5 gives 4.5 + 0.5, so 5 px.
 */
package org.caldeTix.util;

import android.content.res.Resources;

public class SizeFactory {
	/** Converts density-independent pixels to pixels of this display. */
	public static int DipToPx(int dip) {
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
