/*
 * Fetches a store book's cover on its own thread and decodes it into a drawable cached on the
 * item. It then posts to the ImageView's thread to show it. An item that already has a drawable
 * skips the fetch and is shown again.
 */
package org.geometerplus.android.fbreader.bookstore;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/** Loads a book's cover into item.imageDrawable and shows it in its ImageView. */
public class RetriveIconThread extends Thread {
	private final ImageView myImageView;
	private final BookRawItem myItem;

	public RetriveIconThread(ImageView imageView, BookRawItem item) {
		myImageView = imageView;
		myItem = item;
	}

	@Override
	public void run() {
		if (myItem.imageDrawable == null && myItem.thumb != null) {
			try {
				byte[] data = Network.get(myItem.thumb, true);
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					myItem.imageDrawable = new BitmapDrawable(myImageView.getResources(), bitmap);
				}
			} catch (Exception e) {
				// A failed fetch posts nothing, so the view keeps what it showed.
				return;
			}
		}
		myImageView.post(new Runnable() {
			public void run() {
				// Checked again because the drawable stays null when there was no thumb or the
				// bytes did not decode.
				if (myItem.imageDrawable != null) {
					myImageView.setImageDrawable(myItem.imageDrawable);
				}
			}
		});
	}
}
