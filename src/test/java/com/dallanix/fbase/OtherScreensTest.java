/*
 * Drives the Trash, Copy/Move and Apps screens through the launcher under Robolectric, with
 * storage and docs mounted by ScreenTest. The trash test deletes entries and restores them to
 * their old folder, or to "Trash Recovery" when that folder is gone, with "_copy" names on a
 * clash; it then deletes them for good, clearing both the trash_files table and the .trash folder.
 * The copy test picks a target folder in the Copy/Move screen and checks file contents, the
 * notification, and that no handle stays open under the target. The apps test installs a fake
 * launchable package through the shadow package manager and launches it.
 */
package com.dallanix.fbase;

import static com.dallanix.fbase.ListFilesTest.confirm;
import static com.dallanix.fbase.ListFilesTest.file;
import static com.dallanix.fbase.ListFilesTest.longPress;
import static com.dallanix.fbase.ListFilesTest.menu;
import static com.dallanix.fbase.ListFilesTest.query;
import static com.dallanix.fbase.ListFilesTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends ScreenTest {



	/**
	 * Delete moves the item to Trash: each deleted title shows up there later with its old path.
	 */
	static void trash(Activity main, String title) {
		longPress(Host.row(main, title));
		menu(main, "Delete");
	}

	/**
	 * The row tap opens a dialog, and action is a view id inside that dialog.
	 */
	static void choose(Activity screen, String title, int action) {
		Host.tap(Host.row(screen, title));
		Host.tap(ShadowDialog.getLatestDialog().findViewById(action));
	}

	@Test
	public void trashRestoresToTheOldFolderOrToTrashRecoveryAndDeletes() throws Exception {
		file(docs, "a.txt", "first");
		file(docs, "b.txt", "");
		file(docs, "c.txt", "");
		file(new File(docs, "sub"), "x.txt", "");
		file(new File(docs, "music"), "a.ogg", "");
		ListFiles main = openDocs();
		// Trash lists the items in the order they were deleted, as the rows assertion below
		// checks.
		for (String title : new String[] { "a.txt", "sub", "music", "b.txt", "c.txt" })
			trash(main, title);
		// Two backs lead from docs to the storage root and then to the launcher, where the Trash
		// row is.
		Host.back(main);
		Host.back(main);
		Host.tap(Host.row(main, "Trash"));
		Activity trash = Host.next(main);
		// Each row shows the name and then the original path.
		assertEquals(Arrays.asList("a.txt | " + new File(docs, "a.txt").getPath(), "sub | " + new File(docs, "sub").getPath(),
				"music | " + new File(docs, "music").getPath(), "b.txt | " + new File(docs, "b.txt").getPath(), "c.txt | " + new File(docs, "c.txt").getPath()), Host.rows(trash));

		choose(trash, "a.txt", R.id.restore);
		assertEquals("first", new String(java.nio.file.Files.readAllBytes(new File(docs, "a.txt").toPath())));
		assertEquals(Arrays.asList("sub", "music", "b.txt", "c.txt"), titles(trash));
		// A new music folder now holds the name, so the restored folder lands beside it as
		// music_copy.
		file(new File(docs, "music"), "b.ogg", "new");
		choose(trash, "music", R.id.restore);
		assertTrue(new File(docs, "music_copy/a.ogg").exists() && new File(docs, "music/b.ogg").exists());

		// Moving docs away leaves the old parent missing, so restores go to "Trash Recovery" under
		// the storage.
		docs.renameTo(new File(storage, "gone"));
		File recovery = new File(storage, "Trash Recovery");
		// A b.txt already in the recovery folder forces the restored file to b_copy.txt.
		file(recovery, "b.txt", "");
		recovery.mkdir();
		choose(trash, "b.txt", R.id.restore);
		assertTrue(new File(recovery, "b_copy.txt").exists());
		choose(trash, "sub", R.id.restore);
		assertTrue(new File(recovery, "sub/x.txt").exists());

		choose(trash, "c.txt", R.id.del_trash);
		// The negative button keeps the entry in the list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals(Arrays.asList("c.txt"), titles(trash));
		choose(trash, "c.txt", R.id.del_trash);
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// A confirmed delete empties the trash_files table and leaves only .nomedia in .trash.
		assertEquals(0, query("SELECT * FROM trash_files").getCount());
		assertEquals(Arrays.asList(".nomedia"), Arrays.asList(new File(storage, ".trash").list()));
		assertEquals(0, Host.rowViews(trash).size());
	}

	@Test
	public void copyAndMoveIntoAFolderAndReloadTheList() throws Exception {
		file(docs, "a.txt", "A");
		file(new File(docs, "dir"), "x.txt", "X");
		File dest = new File(storage, "dest");
		file(dest, "a.txt", "old");
		file(new File(dest, "dir"), "old.txt", "");
		file(storage, "top.txt", "");
		ListFiles main = openDocs();

		// The long press selects a.txt and the tap adds the folder dir, so both are copied.
		longPress(Host.row(main, "a.txt"));
		Host.tap(Host.row(main, "dir"));
		menu(main, "Copy/Move");
		Activity copy = Host.next(main);
		// The picker's first row shows the volume's free and total space.
		assertTrue(Host.rows(copy).get(0), Host.rows(copy).get(0).matches("Internal storage \\| .+ free of .+"));
		Host.tap(Host.row(copy, "Internal storage"));
		List<String> folders = titles(copy);
		// The picker lists folders only; top.txt, a file, must be absent.
		assertTrue(folders.toString(), folders.containsAll(Arrays.asList("dest", "docs")) && !folders.contains("top.txt"));

		Host.tap(copy.findViewById(R.id.menu_newfolder));
		// A name that already exists is refused with a toast.
		ListFilesTest.createFolder("dest");
		assertEquals("Folder already exist", ShadowToast.getTextOfLatestToast());
		Host.tap(copy.findViewById(R.id.menu_newfolder));
		ListFilesTest.createFolder("made");
		Host.row(copy, "made");

		Host.tap(Host.row(copy, "dest"));
		Host.back(copy);
		longPress(Host.row(copy, "dest"));
		Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.copy_press));
		// No descriptor of the process may still point under dest after the copy.
		assertFalse(openFiles(), openFiles().contains(dest.getPath()));
		// The existing a.txt is left as it was; copies that clash get "_copy" before the
		// extension, and a folder's copy keeps its contents.
		assertEquals("old", new String(java.nio.file.Files.readAllBytes(new File(dest, "a.txt").toPath())));
		assertEquals("A", new String(java.nio.file.Files.readAllBytes(new File(dest, "a_copy.txt").toPath())));
		assertEquals("X", new String(java.nio.file.Files.readAllBytes(new File(dest, "dir_copy/x.txt").toPath())));
		List<Notification> notes = shadowOf((NotificationManager) copy.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("Copy Complete", shadowOf(notes.get(notes.size() - 1)).getContentText());
		// The sound is a wav under Notifications/.f_base on the storage.
		assertEquals(new File(storage, "Notifications/.f_base/copy_complete.wav").getPath(), notes.get(notes.size() - 1).sound.getPath());
		assertTrue(copy.isFinishing());
		Host.returnTo(main, copy);

		longPress(Host.row(main, "a.txt"));
		menu(main, "Copy/Move");
		Activity move = Host.next(main);
		Host.tap(Host.row(move, "Internal storage"));
		longPress(Host.row(move, "made"));
		Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.move_press));
		assertTrue(new File(storage, "made/a.txt").exists());
		Host.returnTo(main, move);
		// After the move only dir remains in docs.
		assertEquals(Arrays.asList("dir"), titles(main));

		// Copying or moving dir into itself is refused: the picker ends with RESULT_CANCELED and
		// the folder's contents stay the same.
		for (int action : new int[] { R.id.copy_press, R.id.move_press }) {
			longPress(Host.row(main, "dir"));
			menu(main, "Copy/Move");
			Activity into = Host.next(main);
			Host.tap(Host.row(into, "Internal storage"));
			Host.tap(Host.row(into, "docs"));
			longPress(Host.row(into, "dir"));
			Host.tap(ShadowDialog.getLatestDialog().findViewById(action));
			assertEquals(Activity.RESULT_CANCELED, shadowOf(into).getResultCode());
			assertEquals(Arrays.asList("x.txt"), Arrays.asList(new File(docs, "dir").list()));
		}
		// Only the latest toast is read, which is the one from the move.
		assertEquals("File (dir) could not be moved", ShadowToast.getTextOfLatestToast());
	}

	/** What the process holds open, as the kernel lists it. */
	static String openFiles() throws Exception {
		StringBuilder open = new StringBuilder();
		// Entries come from the kernel's per-process fd folder; a descriptor that closes between
		// listing and reading throws and is skipped.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				open.append(java.nio.file.Files.readSymbolicLink(fd.toPath())).append('\n');
			} catch (java.io.IOException closed) {
			}
		return open.toString();
	}

	@Test
	public void appsListsLaunchableAppsAndLaunchesOne() {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		// The package has a label but no activity until the two lines below add a launcher one.
		packages.installPackage(notes);
		ComponentName launcher = new ComponentName(notes.packageName, "com.example.notes.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addActivityIfNotPresent(launcher);
		packages.addIntentFilterForActivity(launcher, filter);

		ListFiles main = (ListFiles) Host.launch();
		Host.tap(Host.row(main, "Apps"));
		Activity apps = Host.next(main);
		// Rows show the label and the package name.
		assertTrue(Host.rows(apps).toString(), Host.rows(apps).contains("Notes | com.example.notes"));
		assertTrue(((ImageView) Host.row(apps, "Notes").findViewById(R.id.icon)).getDrawable() != null);
		Host.tap(Host.row(apps, "Notes"));
		assertEquals(launcher, shadowOf(apps).getNextStartedActivity().getComponent());

		// Once the package is removed, the tap shows a toast and starts nothing.
		packages.removeActivity(launcher);
		packages.removePackage(notes.packageName);
		Host.tap(Host.row(apps, "Notes"));
		assertEquals("This app is not installed", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(apps).getNextStartedActivity() != null);
	}
}
