package com.dallanix.fbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part in the tests: mounting a folder as the device's storage, starting the launcher
 * intent and the activities the app asks for, and reading what the screen shows.
 */
public class Host {

	/** Mounts dir as the external storage, with its real free and total space. */
	public static File mount(File dir) {
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (dir.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (dir.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		ShadowPausedAsyncTask.overrideExecutor(Host::background);
		return dir;
	}

	private static final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
	private static boolean running;

	/**
	 * AsyncTask's serial executor on the calling thread: a task runs at once unless another is
	 * running, and then after it. Results still wait for the main looper.
	 */
	private static void background(Runnable task) {
		tasks.add(task);
		if (running)
			return;
		running = true;
		try {
			for (Runnable next; (next = tasks.poll()) != null;)
				next.run();
		} finally {
			running = false;
			tasks.clear();
		}
	}

	/** Starts the app as the launcher does: the MAIN/LAUNCHER intent of the package. */
	public static Activity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return start(intent);
	}

	/** Starts the activity that the intent names, as Android does when the app asks for it. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			idle();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	/** The user leaves the activity: Android pauses and stops it. */
	public static void leave(Activity activity) {
		controllers.remove(activity).pause().stop();
		idle();
	}

	/** Starts what the activity asked Android to start last. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("nothing was started");
		return start(intent);
	}

	/** Hands the finished child's result back to the activity that asked for it. */
	public static void returnTo(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The back key. */
	public static void back(Activity activity) {
		activity.onBackPressed();
		idle();
	}

	public static void tap(View view) {
		view.performClick();
		idle();
	}

	/** The list rows on the screen, each as "title | description". */
	public static List<String> rows(Activity activity) {
		List<String> rows = new ArrayList<String>();
		for (View row : rowViews(activity))
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.desc)).getText());
		return rows;
	}

	public static List<View> rowViews(Activity activity) {
		List<View> views = new ArrayList<View>();
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.views_container);
		for (int i = 0; i < container.getChildCount(); i++)
			views.add(container.getChildAt(i));
		return views;
	}

	/** The row whose title is the given text. */
	public static View row(Activity activity, String title) {
		for (View row : rowViews(activity))
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString()))
				return row;
		throw new AssertionError("no row " + title + " in " + rows(activity));
	}
}
