/*
 * Reports itself as always focused, so a single-line marquee TextView keeps scrolling even while
 * another view holds the focus.
 */
package org.caldeTix.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line text that scrolls as a marquee without needing the focus. */
public class MarqueeView extends TextView {
	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
