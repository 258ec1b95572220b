/*
 * Browses folders starting at the path in the FileManagerPath extra. showFolder lists visible
 * subfolders and those files whose extension getExtensionClass ranks below 10. It keeps myFiles in
 * the same order as the shown names, so a click position maps straight to its File. A folder click
 * descends in place; a book click returns its path with RESULT_OK and finishes.
 */
package org.geometerplus.android.fbreader.library;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Lists the folders and book files of FileManagerPath; a picked book returns as SelectedBookPath. */
public class FileManager extends ListActivity {
	private final ArrayList<File> myFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFolder(new File(getIntent().getStringExtra("FileManagerPath")));
	}

	private void showFolder(File folder) {
		setTitle(folder.getPath());
		myFiles.clear();
		ArrayList<String> names = new ArrayList<String>();
		File[] files = folder.listFiles();
		// listFiles gives null for an unreadable folder or a path that is not a folder, which
		// shows an empty list.
		if (files != null) {
			// Sorting File objects orders them by path.
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				// Text after the last dot, lowercased; a name with no dot yields the whole name,
				// so "README" is tested as "readme".
				String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
				// Names starting with a dot are skipped.
				if (!name.startsWith(".") && (file.isDirectory() || LibraryBaseActivity_3.getExtensionClass(ext) < 10)) {
					myFiles.add(file);
					// A trailing slash marks folders in the list.
					names.add(file.isDirectory() ? name + "/" : name);
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		File file = myFiles.get(position);
		if (file.isDirectory()) {
			showFolder(file);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("SelectedBookPath", file.getPath()));
			finish();
		}
	}
}
