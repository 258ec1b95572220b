/*
 * Drives the reader's color picker dialog with touch drags and checks the page colors and the
 * saved handle places. A drag that starts on one handle changes only the color it owns. Where the
 * drags end is found in the portrait preferences after the dialog closes, and a reopened picker
 * puts the handles back there.
 */
package org.caldeTix.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.library.DaoCaoXieReader;
import org.geometerplus.zlibrary.ui.androidDaoCaoXie.AppTestBase;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode lets the picker really draw onto a bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorViewTest extends AppTestBase {
	private FBReader reader;

	private View openPicker() throws Exception {
		// Menu item 2 of the reader opens the picker; its view is the first child of the latest
		// dialog's content frame.
		shadowOf(reader).clickMenuItem(2);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View picker = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		draw(picker);
		return picker;
	}

	private static void draw(View picker) {
		// The picker is drawn after opening and after every drag, as the screen would show it;
		// createBitmap throws if the view has zero width or height.
		picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void drag(View picker, int fromX, int fromY, int toX, int toY) {
		long time = SystemClock.uptimeMillis();
		// A single move event jumps straight from the start point to the end point, and all three
		// events share one timestamp.
		picker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, toX, toY, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, toY, 0));
		draw(picker);
	}

	private TextView page() {
		return contentText(reader);
	}

	private int background() {
		return ((ColorDrawable) page().getBackground()).getColor();
	}

	@Test
	public void handlesSetBackgroundAndTextAndKeepTheirPlaces() throws Exception {
		DaoCaoXieReader shelf = (DaoCaoXieReader) launch().get();
		tapRow(shelf.getListView(), 0);
		reader = (FBReader) follow(shelf);
		View picker = openPicker();
		// Before any drag the page is white with black text.
		assertEquals(0xFFFFFFFF, background());
		assertEquals(0xFF000000, page().getCurrentTextColor());

		// Starting at (50,50) grabs the background handle; its end point (120,200) is what the
		// preferences later hold as x0,y0.
		drag(picker, 50, 50, 120, 200);
		int background = background(), text = page().getCurrentTextColor();
		assertNotEquals(0xFFFFFFFF, background);
		// This drag starts on the text handle: the background stays, the text color changes and
		// never equals the background.
		drag(picker, 150, 150, 250, 60);
		assertEquals(background, background());
		assertNotEquals(text, page().getCurrentTextColor());
		assertNotEquals(background(), page().getCurrentTextColor());

		ShadowDialog.getLatestDialog().dismiss();
		idle();
		SharedPreferences places = reader.getSharedPreferences("portrait", 0);
		// The stored order is x0,y0,x1,y1: the background handle's end point, then the text
		// handle's.
		assertEquals("120,200,250,60", places.getInt("x0", 0) + "," + places.getInt("y0", 0) + ","
				+ places.getInt("x1", 0) + "," + places.getInt("y1", 0));
		picker = openPicker();
		// Dragging from the saved (120,200) changes the background again, which holds only if the
		// reopened picker put that handle back at its saved place.
		drag(picker, 120, 200, 300, 220);
		assertNotEquals(background, background());
	}
}
