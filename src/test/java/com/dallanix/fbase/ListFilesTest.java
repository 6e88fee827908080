/*
 * Robolectric tests that drive the file list screen through Host the way a user would. A test
 * writes files into the docs folder, opens the list, then taps, long-presses, swipes and answers
 * dialogs. It then checks the rows on screen, the intents the screen asked Android to start, the
 * latest toast or dialog, the files on disk and the rows in the app's database. The static helpers
 * find rows and selection-menu entries by view id. Each input step is followed by idling the main
 * looper, so queued work and listing results have arrived before any assertion reads the screen.
 */
package com.dallanix.fbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dallanix.fbase.graphics.CustomLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListFilesTest extends ScreenTest {

	/**
	 * Creates the parent folders first, so a name inside a folder that doesn't exist yet still
	 * works. Passing "" gives a file of length 0, and the rename test relies on that to see that
	 * b.txt was not overwritten.
	 */
	static File file(File folder, String name, String text) throws Exception {
		File f = new File(folder, name);
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes());
		out.close();
		return f;
	}


	/**
	 * Cuts each "title | description" row at the first " | ". For example, "c.txt | 01-02-2020
	 * Size: 5 bytes" becomes "c.txt".
	 */
	static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		for (String row : Host.rows(activity))
			titles.add(row.substring(0, row.indexOf(" | ")));
		return titles;
	}

	/**
	 * Reads the resource id that the row's icon drawable was created from, so tests can compare it
	 * with R.drawable constants instead of comparing bitmaps.
	 */
	static int icon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Taps the selection-menu child at the same index as the title, so it depends on the children
	 * of selection_menu being in the same order as menuTitles reads them. An unknown title fails
	 * the test instead of tapping some other entry.
	 */
	static void menu(Activity activity, String title) {
		int index = menuTitles(activity).indexOf(title);
		if (index < 0)
			throw new AssertionError("no menu entry " + title);
		Host.tap(((ViewGroup) activity.findViewById(R.id.selection_menu)).getChildAt(index));
	}

	static List<String> menuTitles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		ViewGroup menu = (ViewGroup) activity.findViewById(R.id.selection_menu);
		for (int i = 0; i < menu.getChildCount(); i++)
			titles.add(((TextView) menu.getChildAt(i).findViewById(R.id.menu_title)).getText().toString());
		return titles;
	}

	/**
	 * A long press on a row starts selection mode and shows the selection menu, as
	 * selectionTogglesRowsAndSelectsAll checks.
	 */
	static void longPress(View row) {
		row.performLongClick();
		Host.idle();
	}

	/**
	 * Only VISIBLE counts as marked. INVISIBLE and GONE both read as not selected.
	 */
	static boolean marked(View row) {
		return row.findViewById(R.id.mark_select).getVisibility() == View.VISIBLE;
	}

	/** Taps a view and lets the side menu's slide finish. */
	static void sideMenu(Activity activity, int id) {
		Host.tap(activity.findViewById(id));
		// Plain idle only runs what is due now, so the clock is moved one second ahead to let the
		// slide animation of the side menu finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void confirm(AlertDialog dialog) {
		// Presses the positive button, which the harsh and permanent delete prompts need before
		// they remove anything.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	static Cursor query(String sql) {
		// Opens the app's own database file directly with flags 0, which is
		// SQLiteDatabase.OPEN_READWRITE, so tests can read what the screen stored.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("fbase_db").getPath(), null, 0);
		return db.rawQuery(sql, null);
	}

	@Test
	public void browseListsFoldersFirstHidesDotFilesAndGoesBack() throws Exception {
		new File(docs, "b").mkdir();
		new File(docs, "A").mkdir();
		file(docs, "c.txt", "12345");
		file(docs, "B.mp3", "");
		file(docs, ".hidden", "");
		file(docs, "x.odex", "");
		ListFiles activity = openDocs();

		assertEquals(Arrays.asList("A", "b", "B.mp3", "c.txt"), titles(activity));
		View text = Host.row(activity, "c.txt");
		// The description holds a dd-dd-dddd date, two spaces and the size. "12345" is written as
		// 5 bytes, which gives "Size: 5 bytes".
		assertTrue(Host.rows(activity).get(3), Host.rows(activity).get(3).matches("c.txt \\| \\d\\d-\\d\\d-\\d{4}  Size: 5 bytes"));
		assertEquals(R.drawable.text, icon(text));
		assertEquals(R.drawable.folder, icon(Host.row(activity, "A")));
		assertEquals(R.drawable.music, icon(Host.row(activity, "B.mp3")));

		// These files are created after the list was shown. The test expects folder b to show no
		// rows at all, although seen.txt sits next to .nomedia.
		file(new File(docs, "b"), ".nomedia", "");
		file(new File(docs, "b"), "seen.txt", "");
		Host.tap(Host.row(activity, "b"));
		assertEquals(new ArrayList<String>(), titles(activity));

		// The first back returns from b to docs. Two more backs reach the overview, whose second
		// row is Apps. A back from the overview finishes the activity.
		Host.back(activity);
		assertEquals(docs.getPath(), ((TextView) activity.findViewById(R.id.txt_view)).getText().toString());
		Host.back(activity);
		Host.back(activity);
		assertEquals("Apps", titles(activity).get(1));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rootFolderGoesBackToTheOverview() {
		ListFiles activity = (ListFiles) Host.launch();
		Host.tap(Host.row(activity, "Root Folder"));
		assertEquals("/", ((TextView) activity.findViewById(R.id.txt_view)).getText().toString());
		Host.back(activity);
		assertEquals("Trash", titles(activity).get(3));
	}

	@Test
	public void filesOpenByType() throws Exception {
		for (String name : new String[] { "p.png", "a.txt", "s.mp3", "v.mp4", "d.pdf", "i.apk", "z.zip", "u.qqq" })
			file(docs, name, "x");
		// A symbolic link to a file that doesn't exist is listed, but tapping it must give a toast
		// and leave the folder unchanged.
		java.nio.file.Files.createSymbolicLink(new File(docs, "dangling.txt").toPath(), new File(docs, "gone").toPath());
		ListFiles activity = openDocs();

		Host.tap(Host.row(activity, "p.png"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(OpenAndShake.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(docs, "p.png").getPath(), intent.getStringExtra("clickedFile"));
		assertEquals(docs.getPath(), intent.getStringExtra("CurrentFolder"));

		Host.tap(Host.row(activity, "a.txt"));
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(OpenTextFiles.class.getName(), intent.getComponent().getClassName());

		Host.tap(Host.row(activity, "s.mp3"));
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList(new File(docs, "s.mp3").getPath()), intent.getStringArrayListExtra("files_to_play"));

		Host.tap(Host.row(activity, "z.zip"));
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ZipListFiles.class.getName(), intent.getComponent().getClassName());
		assertEquals(new File(docs, "z.zip").getPath(), intent.getStringExtra("zipFile"));

		Host.tap(Host.row(activity, "v.mp4"));
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		assertEquals("video/*", ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		Host.tap(Host.row(activity, "d.pdf"));
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());

		Host.tap(Host.row(activity, "i.apk"));
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", intent.getType());

		Host.tap(Host.row(activity, "u.qqq"));
		assertEquals("Unknown file type", ShadowToast.getTextOfLatestToast());
		assertEquals(docs.getPath(), activity.folder.getPath());

		Host.tap(Host.row(activity, "dangling.txt"));
		assertEquals("This file/folder can not be opened", ShadowToast.getTextOfLatestToast());
		assertEquals(docs.getPath(), activity.folder.getPath());
	}

	@Test
	public void filtersKeepMatchingFilesAndTheFoldersAboveThemAndRecheckTheCache() throws Exception {
		File deep = new File(docs, "deep/er");
		deep.mkdirs();
		file(deep, "r.pdf", "");
		new File(docs, "empty").mkdir();
		file(docs, "a.doc", "");
		file(docs, "m.mp3", "");
		file(docs, "p.jpg", "");
		file(docs, "v.avi", "");
		ListFiles activity = openDocs();
		// Opens Copy/Move for a.doc and leaves that screen with back before any filter runs. The
		// filters below must still see every file.
		longPress(Host.row(activity, "a.doc"));
		menu(activity, "Copy/Move");
		Host.back(Host.next(activity));

		sideMenu(activity, R.id.menu_icon);
		sideMenu(activity, R.id.menu_filter_docs);
		assertEquals(Arrays.asList("deep", "a.doc"), titles(activity));
		sideMenu(activity, R.id.menu_filter_musics);
		assertEquals(Arrays.asList("m.mp3"), titles(activity));
		sideMenu(activity, R.id.menu_filter_pics);
		assertEquals(Arrays.asList("p.jpg"), titles(activity));
		sideMenu(activity, R.id.menu_filter_vids);
		assertEquals(Arrays.asList("v.avi"), titles(activity));
		sideMenu(activity, R.id.menu_no_filter);
		// With no filter, every entry comes back, with the folders first.
		assertEquals(Arrays.asList("deep", "empty", "a.doc", "m.mp3", "p.jpg", "v.avi"), titles(activity));

		// The docs filter stores the matching paths in one column joined by "::". Both sides are
		// sorted because the stored order is not checked.
		Cursor row = query("SELECT filter_files_list FROM file_filters WHERE filter_type='doc_filter'");
		assertTrue(row.moveToFirst());
		assertEquals(sorted(Arrays.asList(new File(docs, "a.doc").getPath(), new File(docs, "deep").getPath())),
				sorted(Arrays.asList(row.getString(0).split("::"))));

		// b.txt appears only after the filter result was stored. Applying the filter again must
		// list it and still leave exactly one doc_filter row.
		file(docs, "b.txt", "");
		sideMenu(activity, R.id.menu_filter_docs);
		assertEquals(Arrays.asList("deep", "a.doc", "b.txt"), titles(activity));
		row = query("SELECT filter_files_list FROM file_filters WHERE filter_type='doc_filter'");
		assertTrue(row.moveToFirst());
		assertEquals(1, row.getCount());
		assertTrue(row.getString(0), row.getString(0).contains("b.txt"));

		sideMenu(activity, R.id.menu_no_filter);
		// Inside the empty folder, the music filter is applied twice, and the second pass must
		// still give no rows.
		Host.tap(Host.row(activity, "empty"));
		sideMenu(activity, R.id.menu_filter_musics);
		sideMenu(activity, R.id.menu_filter_musics);
		assertEquals(new ArrayList<String>(), titles(activity));
	}

	@Test
	public void searchListsMatchesOfTheCurrentFolder() throws Exception {
		file(docs, "Notes.txt", "");
		file(docs, "other.TXT", "");
		file(docs, "song.mp3", "");
		ListFiles activity = openDocs();

		Host.tap(activity.findViewById(R.id.menu_search));
		EditText box = (EditText) activity.findViewById(R.id.search_box);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_header).getVisibility());
		box.setText("note");
		Host.idle();
		assertEquals(Arrays.asList("Notes.txt | Found in " + docs.getPath()), Host.rows(activity));
		box.setText("*.txt");
		Host.idle();
		// The order of the results is not checked, so the titles are sorted before they are
		// compared.
		assertEquals(Arrays.asList("Notes.txt", "other.TXT"), sorted(titles(activity)));

		// Back closes the search header and brings back the full listing of the folder, not a step
		// up.
		Host.back(activity);
		assertEquals(View.GONE, activity.findViewById(R.id.search_header).getVisibility());
		assertEquals(3, titles(activity).size());

		// The current folder is renamed away on disk, so searching it must give an empty list
		// instead of failing.
		docs.renameTo(new File(storage, "gone"));
		Host.tap(activity.findViewById(R.id.menu_search));
		box.setText("n");
		Host.idle();
		assertEquals(new ArrayList<String>(), titles(activity));
	}

	static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		java.util.Collections.sort(copy);
		return copy;
	}

	static void createFolder(String name) {
		// Expects the latest dialog to be the new-folder dialog. It fills in the name and presses
		// create.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.new_folder_name)).setText(name);
		Host.tap(dialog.findViewById(R.id.folder_create));
	}

	@Test
	public void newFolderFromTheHeaderAndTheOptionsMenu() throws Exception {
		ListFiles activity = openDocs();
		Host.tap(activity.findViewById(R.id.menu_newfolder));
		createFolder("made");
		assertTrue(new File(docs, "made").isDirectory());
		assertEquals(Arrays.asList("made"), titles(activity));

		// The options menu is built into a PopupMenu's Menu because onCreateOptionsMenu needs a
		// Menu to inflate into. onMenuItemSelected is then called with feature id 0.
		PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.menu_icon));
		activity.onCreateOptionsMenu(popup.getMenu());
		activity.onMenuItemSelected(0, popup.getMenu().findItem(R.id.new_folder));
		createFolder("made");
		// A name that already exists gives a toast and creates no second entry. A different name
		// is then added and listed in sorted order.
		assertEquals("Folder already exist", ShadowToast.getTextOfLatestToast());
		activity.onMenuItemSelected(0, popup.getMenu().findItem(R.id.new_folder));
		createFolder("second");
		assertEquals(Arrays.asList("made", "second"), titles(activity));
	}

	@Test
	public void selectionTogglesRowsAndSelectsAll() throws Exception {
		file(docs, "a.txt", "");
		file(docs, "b.txt", "");
		file(docs, "c.txt", "");
		ListFiles activity = openDocs();

		longPress(Host.row(activity, "a.txt"));
		assertTrue(marked(Host.row(activity, "a.txt")));
		assertEquals(10, menuTitles(activity).size());
		assertEquals("Select all", menuTitles(activity).get(0));

		Host.tap(Host.row(activity, "b.txt"));
		assertTrue(marked(Host.row(activity, "b.txt")));
		// With two rows marked, the second entry is Rename all.
		assertEquals("Rename all", menuTitles(activity).get(1));
		Host.tap(Host.row(activity, "b.txt"));
		assertFalse(marked(Host.row(activity, "b.txt")));

		menu(activity, "Select all");
		for (View row : Host.rowViews(activity))
			assertTrue(marked(row));
		// Deselect all hides the selection menu as well as the marks.
		menu(activity, "Deselect all");
		for (View row : Host.rowViews(activity))
			assertFalse(marked(row));
		assertEquals(View.GONE, activity.findViewById(R.id.selection_menu_scroll).getVisibility());

		longPress(Host.row(activity, "c.txt"));
		// Back while rows are selected clears the selection and hides the menu. It does not leave
		// the folder.
		Host.back(activity);
		assertFalse(marked(Host.row(activity, "c.txt")));
		assertEquals(View.GONE, activity.findViewById(R.id.selection_menu_scroll).getVisibility());
	}

	@Test
	public void oneItemActions() throws Exception {
		File text = file(docs, "a.txt", "hello");
		File music = new File(docs, "songs");
		music.mkdir();
		file(music, "s.mp3", "");
		File gone = new File(docs, "gone");
		new File(gone, "inner").mkdirs();
		file(new File(gone, "inner"), "x.txt", "");
		file(docs, "b.txt", "");
		ListFiles activity = openDocs();

		longPress(Host.row(activity, "a.txt"));
		menu(activity, "Rename");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The rename dialog starts with the current name, extension included.
		assertEquals("a.txt", ((EditText) dialog.findViewById(R.id.new_name)).getText().toString());
		((EditText) dialog.findViewById(R.id.new_name)).setText("r.txt");
		Host.tap(dialog.findViewById(R.id.rename_file));
		assertTrue(new File(docs, "r.txt").exists());
		text = new File(docs, "r.txt");
		Host.row(activity, "r.txt");

		longPress(Host.row(activity, "r.txt"));
		menu(activity, "Rename");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.new_name)).setText("b.txt");
		Host.tap(ShadowDialog.getLatestDialog().findViewById(R.id.rename_file));
		assertEquals(0, new File(docs, "b.txt").length());
		Host.row(activity, "r.txt");

		longPress(Host.row(activity, "r.txt"));
		menu(activity, "Details");
		// The details dialog's message starts with "Name: r.txt" on its own line.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Name: r.txt\n"));

		longPress(Host.row(activity, "r.txt"));
		menu(activity, "View");
		assertEquals(OpenTextFiles.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		longPress(Host.row(activity, "r.txt"));
		menu(activity, "Open as");
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

		longPress(Host.row(activity, "r.txt"));
		menu(activity, "Share");
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared stream is a Uri whose path is the file's path.
		assertEquals(text.getPath(), ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		longPress(Host.row(activity, "songs"));
		menu(activity, "Share");
		// A folder can't be shared. The test expects a toast and no started intent.
		assertEquals("Impossible to send folder", ShadowToast.getTextOfLatestToast());

		longPress(Host.row(activity, "r.txt"));
		menu(activity, "Copy/Move");
		Intent copy = shadowOf(activity).getNextStartedActivity();
		assertEquals(CopyAndMove.class.getName(), copy.getComponent().getClassName());
		assertEquals(Arrays.asList(text.getPath()), copy.getStringArrayListExtra("filesToCopy"));

		longPress(Host.row(activity, "songs"));
		menu(activity, "Play all");
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(MusicActivity.class.getName(), play.getComponent().getClassName());
		// Play all on a folder passes the music files it holds.
		assertEquals(Arrays.asList(new File(music, "s.mp3").getPath()), play.getStringArrayListExtra("files_to_play"));

		longPress(Host.row(activity, "r.txt"));
		menu(activity, "Zip");
		// Zip writes the archive next to the source, named after it with ".zip" added.
		assertTrue(new File(docs, "r.txt.zip").exists());
		Host.row(activity, "r.txt.zip");

		longPress(Host.row(activity, "gone"));
		menu(activity, "Harsh delete");
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(gone.exists());
		assertFalse(titles(activity).contains("gone"));

		longPress(Host.row(activity, "b.txt"));
		menu(activity, "Delete");
		// Delete moves the file to the trash. trash_files keeps the original path, and the
		// trash_file_hash_code column holds the path of the moved copy in the .trash folder of the
		// storage, which must exist.
		assertFalse(new File(docs, "b.txt").exists());
		assertFalse(titles(activity).contains("b.txt"));
		Cursor trash = query("SELECT trash_file_path, trash_file_hash_code FROM trash_files");
		assertTrue(trash.moveToFirst());
		assertEquals(new File(docs, "b.txt").getPath(), trash.getString(0));
		File trashed = new File(trash.getString(1));
		assertEquals(new File(storage, ".trash"), trashed.getParentFile());
		assertTrue(trashed.exists());
	}

	/** Rename all with numbered names from name, each file keeping its extension. */
	static void renameAllKeepingExtensions(Activity activity, String name) {
		menu(activity, "Rename all");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.files_name)).setText(name);
		((CheckBox) dialog.findViewById(R.id.use_ext)).setChecked(true);
		Host.tap(dialog.findViewById(R.id.rename_btn));
	}

	@Test
	public void severalItemsActions() throws Exception {
		file(docs, "a.txt", "");
		file(docs, "b.jpg", "");
		file(docs, "c.mp3", "");
		file(docs, "d.mp3", "");
		ListFiles activity = openDocs();

		longPress(Host.row(activity, "a.txt"));
		Host.tap(Host.row(activity, "b.jpg"));
		renameAllKeepingExtensions(activity, "trip");
		// With "trip" and keep-extension, the selected files are numbered from 1 in list order:
		// a.txt becomes trip_1.txt and b.jpg becomes trip_2.jpg. The sorted list puts the
		// untouched mp3 files first.
		assertEquals(Arrays.asList("c.mp3", "d.mp3", "trip_1.txt", "trip_2.jpg"), titles(activity));

		longPress(Host.row(activity, "trip_1.txt"));
		Host.tap(Host.row(activity, "trip_2.jpg"));
		menu(activity, "Rename all");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.use_name)).setChecked(true);
		((EditText) dialog.findViewById(R.id.files_ext)).setText("bak");
		Host.tap(dialog.findViewById(R.id.rename_btn));
		assertEquals(Arrays.asList("c.mp3", "d.mp3", "trip_1.bak", "trip_2.bak"), titles(activity));

		longPress(Host.row(activity, "c.mp3"));
		Host.tap(Host.row(activity, "d.mp3"));
		menu(activity, "Send");
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		longPress(Host.row(activity, "c.mp3"));
		Host.tap(Host.row(activity, "d.mp3"));
		menu(activity, "Copy/Move");
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("filesToCopy").size());

		longPress(Host.row(activity, "c.mp3"));
		Host.tap(Host.row(activity, "d.mp3"));
		menu(activity, "Play all");
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("files_to_play").size());

		longPress(Host.row(activity, "c.mp3"));
		Host.tap(Host.row(activity, "d.mp3"));
		menu(activity, "Zip all");
		// Zip all names the archive after the first selected file, plus "_", digits and ".zip". In
		// the sorted list it falls right after c.mp3.
		assertTrue(titles(activity).toString(), titles(activity).get(1).matches("c\\.mp3_\\d+\\.zip"));

		longPress(Host.row(activity, "c.mp3"));
		Host.tap(Host.row(activity, "d.mp3"));
		menu(activity, "Trash");
		assertFalse(new File(docs, "c.mp3").exists());
		assertFalse(titles(activity).contains("d.mp3"));
		// Trashing two files adds two rows to trash_files.
		assertEquals(2, query("SELECT * FROM trash_files").getCount());

		longPress(Host.row(activity, "trip_1.bak"));
		Host.tap(Host.row(activity, "trip_2.bak"));
		menu(activity, "Delete permanently");
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(new File(docs, "trip_1.bak").exists());
		assertFalse(new File(docs, "trip_2.bak").exists());
		// After the permanent delete, only the zip archive remains in the folder.
		assertEquals(1, titles(activity).size());
	}

	@Test
	public void shareAboutAndExit() {
		ListFiles activity = (ListFiles) Host.launch();
		Host.tap(activity.findViewById(R.id.menu_share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("F-Base is a file explorer"));
		activity.findViewById(R.id.menu_share).performLongClick();
		assertEquals("Share", ShadowToast.getTextOfLatestToast());

		sideMenu(activity, R.id.menu_icon);
		sideMenu(activity, R.id.menu_about);
		Activity about = Host.next(activity);
		// The About screen's two buttons open ACTION_VIEW intents to the two social pages.
		Host.tap(about.findViewById(R.id.facebook_like));
		Intent link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://www.facebook.com/ExampleDev", link.getAction() + " " + link.getDataString());
		Host.tap(about.findViewById(R.id.twitter_follow));
		link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://twitter.com/ExampleDev", link.getAction() + " " + link.getDataString());

		sideMenu(activity, R.id.menu_icon);
		sideMenu(activity, R.id.menu_exit);
		// Exit in the side menu finishes the list activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsRelaunchTheListWithHiddenFilesShown() throws Exception {
		file(docs, ".secret", "");
		ListFiles activity = openDocs();
		// Dot files are hidden by default, so the folder first shows no rows.
		assertEquals(new ArrayList<String>(), titles(activity));

		sideMenu(activity, R.id.menu_icon);
		sideMenu(activity, R.id.menu_settings);
		// peekNextStartedActivityForResult leaves the request queued, so Host.next can still start
		// it. The peeked intent is kept to hand the result back.
		Intent asked = shadowOf(activity).peekNextStartedActivityForResult().intent;
		BasePreferences settings = (BasePreferences) Host.next(activity);
		// A click on position 0 toggles the first preference, which the test expects to show
		// hidden files. BasePreferences already set RESULT_OK in onCreate.
		settings.getListView().performItemClick(null, 0, 0);
		settings.finish();
		shadowOf(activity).receiveResult(asked, shadowOf(settings).getResultCode(), null);

		// On that result, the list starts a fresh copy of itself, and that copy lists the dot
		// file.
		Activity relaunched = Host.next(activity);
		assertEquals(Arrays.asList(".secret"), titles(relaunched));

		PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.menu_icon));
		activity.onCreateOptionsMenu(popup.getMenu());
		activity.onMenuItemSelected(0, popup.getMenu().findItem(R.id.settings));
		assertEquals(BasePreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	static void swipe(View view, float fromX, float toX, float y) {
		// Sends down, two moves and up at the same y, 20 ms apart, and then gives the slide
		// animation one second.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void sideMenuOpensAndClosesWithTheButtonASwipeAndBack() {
		ListFiles activity = (ListFiles) Host.launch();
		sideMenu(activity, R.id.menu_icon);
		assertEquals(CustomLayout.MenuState.OPEN, activity.customView.getMenuState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.side_menu).getVisibility());
		sideMenu(activity, R.id.menu_icon);
		assertEquals(CustomLayout.MenuState.CLOSED, activity.customView.getMenuState());
		assertEquals(View.GONE, activity.findViewById(R.id.side_menu).getVisibility());

		View root = activity.customView.getRootLayout();
		// The swipes run 10 px below the header so they land on the content area. One that starts
		// 2 px from the left edge and reaches half the width opens the menu. One from near the
		// right edge back to x=10 closes it.
		float y = activity.findViewById(R.id.header).getHeight() + 10;
		swipe(root, 2, root.getWidth() / 2, y);
		assertEquals(CustomLayout.MenuState.OPEN, activity.customView.getMenuState());
		swipe(root, root.getWidth() - 5, 10, y);
		assertEquals(CustomLayout.MenuState.CLOSED, activity.customView.getMenuState());

		sideMenu(activity, R.id.menu_icon);
		// Back with the menu open closes the menu and does not finish the activity.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(CustomLayout.MenuState.CLOSED, activity.customView.getMenuState());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void bluetoothDiscoverabilityAnswer() {
		ListFiles activity = (ListFiles) Host.launch();
		activity.enableBlu();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, asked.getAction());
		assertEquals(300, asked.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		// A cancelled answer gives a toast and leaves isSendable false. The discoverable request
		// answers with its duration as the result code, so 300 means the user accepted, and
		// isSendable turns true.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
		assertEquals("File not send", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isSendable);
		shadowOf(activity).receiveResult(asked, 300, null);
		assertTrue(activity.isSendable);
	}
}
