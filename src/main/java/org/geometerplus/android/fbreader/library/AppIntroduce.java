/*
 * Shows the app introduction kept in the introBook preferences: the title key becomes the activity
 * title and the desc key fills one text view, with a missing key showing as empty.
 */
package org.geometerplus.android.fbreader.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import org.geometerplus.android.fbreader.bookstore.BookConstants;

/** Shows the app introduction that the shelf fetched from the store server. */
public class AppIntroduce extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences intro = getSharedPreferences(BookConstants.IntroBookName, MODE_PRIVATE);
		setTitle(intro.getString(BookConstants.TITLE, ""));
		TextView description = new TextView(this);
		description.setText(intro.getString(BookConstants.DESC, ""));
		setContentView(description);
	}
}
