/*
 * Base for the app's Robolectric tests: before each test it resets by reflection the static
 * singletons and caches the app keeps, then offers helpers that start activities as the launcher
 * and other activities do, wait for background work, and read lists and text views as strings.
 * Tests chain launch, follow and idle to walk from screen to screen, and read results through
 * rows, text and contentText.
 */
package org.geometerplus.zlibrary.ui.androidDaoCaoXie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does, on a fresh process: the statics a new process would not have are cleared. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Context context;

	@Before
	public void freshProcess() throws Exception {
		// Each set names a static by class and field; renaming either makes every test fail here
		// with a reflection exception.
		context = RuntimeEnvironment.getApplication();
		set("org.geometerplus.fbreader.library.BooksDatabase", "ourInstance", null);
		set("org.geometerplus.android.fbreader.library.LibraryBaseActivity_3", "DatabaseInstance", null);
		set("org.geometerplus.android.fbreader.library.LibraryBaseActivity_3", "LibraryInstance", null);
		set("org.geometerplus.zlibrary.core.application.ZLApplication", "ourInstance", null);
		set("org.geometerplus.android.fbreader.FBReader", "Instance", null);
		set("org.geometerplus.android.fbreader.bookstore.BookStoreMain", "preTime", 0L);
		set("org.geometerplus.android.fbreader.bookstore.BookStoreMain", "DatabaseInstance", null);
		set("org.geometerplus.android.fbreader.bookstore.DownloadManager", "downloadItems", null);
		((Map<?, ?>) field("org.geometerplus.fbreader.fbreader.ColorProfile", "ourProfiles").get(null)).clear();
	}

	private static Field field(String className, String name) throws Exception {
		// getDeclaredField finds only fields declared by that exact class, not inherited ones;
		// setAccessible reaches private ones.
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void set(String className, String name, Object value) throws Exception {
		// A null receiver works because every field touched here is static.
		field(className, name).set(null, value);
	}

	/** The launcher's entry, resolved to the activity it starts, created and resumed. */
	protected ActivityController<? extends Activity> launch() throws Exception {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// targetActivity is set only when the launcher entry is an activity-alias, so the manifest
		// must declare one; the class it names is what gets built.
		String target = context.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(target);
		// setup takes the activity through create, start and resume, so it is on screen when
		// returned.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
		idle();
		return controller;
	}

	/** Builds, starts and resumes the activity that the given one started last. */
	protected static Activity follow(Activity from) throws Exception {
		// Takes the next queued started intent, so each call moves one step along the activities
		// started; the intent must name its component.
		Intent intent = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity started = Robolectric.buildActivity(activity, intent).setup().get();
		idle();
		return started;
	}

	/** Taps a row of a list as a finger does. */
	protected static void tapRow(ListView list, int position) {
		// The row view comes fresh from the adapter, so the tap works without the list being laid
		// out; the row id passed is the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Lets background work finish and delivers what it posted to the main thread. */
	protected static void idle() throws InterruptedException {
		// Twenty rounds of 50 ms give background threads about one second in all to post; each
		// round then runs what is due on the main looper.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The text view that an activity shows as its whole content. */
	protected static TextView contentText(Activity activity) {
		// The first child of the content frame must be a TextView, or the cast fails.
		return (TextView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of a list's rows, as its adapter makes them. */
	protected static String[] rows(ListView list) {
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			// Each row view must be a TextView; rows are built with no recycled view, whether or
			// not they are on screen.
			rows[i] = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
		}
		return rows;
	}
}
