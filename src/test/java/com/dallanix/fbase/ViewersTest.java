/*
 * Drives the text, image and zip viewers opened by tapping files in docs, under native graphics so
 * real bitmaps decode. The text test edits through the options menu, makes a save fail by moving
 * the folder away, then saves and sees the viewer reload. The image test checks that a large
 * picture is fitted to the screen and that stepping wraps around the folder's images. The zip test
 * builds a stored archive, checks the listed entries, sizes and icons, and unzips with an entry
 * that climbs out of the target.
 */
package com.dallanix.fbase;

import static com.dallanix.fbase.ListFilesTest.file;
import static com.dallanix.fbase.ListFilesTest.icon;
import static com.dallanix.fbase.ListFilesTest.longPress;
import static com.dallanix.fbase.ListFilesTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dallanix.fbase.engine.ZipClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewersTest extends ScreenTest {



	/**
	 * This builds the activity's options menu into a PopupMenu's menu and selects the item by id,
	 * without showing any bar or popup.
	 */
	static void menuItem(Activity activity, int id) {
		PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
		activity.onCreateOptionsMenu(popup.getMenu());
		activity.onMenuItemSelected(0, popup.getMenu().findItem(id));
		Host.idle();
	}

	@Test
	public void textViewerShowsEditsAndReloadsTheFile() throws Exception {
		File notes = file(docs, "notes.txt", "first line");
		ListFiles main = openDocs();
		Host.tap(Host.row(main, "notes.txt"));
		Activity viewer = Host.next(main);
		assertEquals("first line", ((TextView) viewer.findViewById(R.id.viewtext)).getText().toString());
		assertEquals("F-Base - notes.txt", viewer.getTitle().toString());

		menuItem(viewer, R.id.edit_text);
		Activity editor = Host.next(viewer);
		EditText edit = (EditText) editor.findViewById(R.id.edit);
		assertEquals("first line", edit.getText().toString());
		edit.setText("second line");
		// With docs moved away the save must fail and the editor stays open.
		assertTrue(docs.renameTo(new File(storage, "away")));
		menuItem(editor, R.id.save_text);
		assertFalse(editor.isFinishing());
		assertEquals("Unable to save file", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(storage, "away").renameTo(docs));
		menuItem(editor, R.id.save_text);
		assertTrue(editor.isFinishing());
		assertEquals("second line", new String(Files.readAllBytes(notes.toPath())));
		// Back in the viewer, the text is read again from the file.
		Host.returnTo(viewer, editor);
		assertEquals("second line", ((TextView) viewer.findViewById(R.id.viewtext)).getText().toString());
	}

	/**
	 * This writes a solid red PNG of the given size.
	 */
	static void image(File file, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	static Bitmap shown(Activity viewer) {
		return ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	static String name(Activity viewer) {
		return ((TextView) viewer.findViewById(R.id.getOri)).getText().toString();
	}

	@Test
	public void imageViewerFitsTheImageAndStepsThroughTheFolderWrapping() throws Exception {
		image(new File(docs, "b.png"), 1000, 800);
		image(new File(docs, "A.jpg"), 20, 10);
		image(new File(docs, "c.png"), 30, 30);
		file(docs, "d.txt", "");
		file(docs, "zz-broken.png", "not an image");
		ListFiles main = openDocs();
		Host.tap(Host.row(main, "b.png"));
		Activity viewer = Host.next(main);
		// The fitted bitmap must lie within the screen, touch it on one side and keep the 1000:800
		// ratio to within 1 pixel.
		int width = viewer.getWindowManager().getDefaultDisplay().getWidth();
		int height = viewer.getWindowManager().getDefaultDisplay().getHeight();
		Bitmap bitmap = shown(viewer);
		assertEquals("b.png", name(viewer));
		assertTrue(bitmap.getWidth() <= width && bitmap.getHeight() <= height);
		assertTrue(bitmap.getWidth() == width || bitmap.getHeight() == height);
		assertEquals(1000 * bitmap.getHeight() / 800, bitmap.getWidth(), 1);

		// The stepping order is A.jpg, b.png, c.png, zz-broken.png; d.txt is skipped. Next from
		// zz-broken.png wraps to A.jpg, and prev wraps back.
		Host.tap(viewer.findViewById(R.id.next));
		assertEquals("c.png", name(viewer));
		assertEquals(30, shown(viewer).getWidth());
		Host.tap(viewer.findViewById(R.id.next));
		assertEquals("zz-broken.png", name(viewer));
		// A file that does not decode still gets its turn, with no bitmap shown.
		assertEquals(null, shown(viewer));
		Host.tap(viewer.findViewById(R.id.next));
		assertEquals("A.jpg", name(viewer));
		assertEquals(20, shown(viewer).getWidth());
		Host.tap(viewer.findViewById(R.id.prev));
		assertEquals("zz-broken.png", name(viewer));
		Host.tap(viewer.findViewById(R.id.prev));
		Host.tap(viewer.findViewById(R.id.prev));
		Host.tap(viewer.findViewById(R.id.prev));
		assertEquals("A.jpg", name(viewer));
	}

	static void zip(File zip, String... entries) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (String name : entries) {
			// A name ending in "/" is a folder and holds no bytes; others hold "data of " plus the
			// name, so a.txt is 13 bytes.
			byte[] data = name.endsWith("/") ? new byte[0] : ("data of " + name).getBytes();
			ZipEntry entry = new ZipEntry(name);
			CRC32 crc = new CRC32();
			crc.update(data);
			// STORED entries need size and CRC set before putNextEntry.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(data.length);
			entry.setCrc(crc.getValue());
			out.putNextEntry(entry);
			out.write(data);
			out.closeEntry();
		}
		out.close();
	}

	@Test
	public void zipViewerListsEntriesAndUnzipKeepsInsideTheFolder() throws Exception {
		File archive = new File(docs, "z.zip");
		// "../evil.txt" climbs out of the target folder when unzipped.
		zip(archive, "a.txt", "sub/", "sub/song.mp3", "../evil.txt", "deep/x.txt");
		file(docs, "n.txt", "12345");
		ListFiles main = openDocs();
		Host.tap(Host.row(main, "z.zip"));
		Activity viewer = Host.next(main);
		assertEquals(Arrays.asList("a.txt | 13 bytes", "sub/ | 0 bytes", "sub/song.mp3 | 20 bytes", "../evil.txt | 19 bytes",
				"deep/x.txt | 18 bytes"),
				Host.rows(viewer));
		assertEquals(R.drawable.text, icon(Host.row(viewer, "a.txt")));
		assertEquals(R.drawable.folder, icon(Host.row(viewer, "sub/")));
		assertEquals(R.drawable.music, icon(Host.row(viewer, "sub/song.mp3")));

		longPress(Host.row(main, "n.txt"));
		menu(main, "Zip");
		// Zip writes n.txt.zip beside the file, and it lists the single 5-byte entry.
		Host.tap(Host.row(main, "n.txt.zip"));
		assertEquals(Arrays.asList("n.txt | 5 bytes"), Host.rows(Host.next(main)));

		File target = new File(docs, "out");
		new ZipClass().unzipFile(target.getPath() + "/", archive.getPath(), true, null);
		assertEquals("data of a.txt", new String(Files.readAllBytes(new File(target, "a.txt").toPath())));
		assertTrue(new File(target, "sub/song.mp3").exists());
		// The climbing entry must not be written outside out/.
		assertFalse(new File(docs, "evil.txt").exists());
		assertTrue(new File(target, "deep/x.txt").exists());
		// A missing archive must raise FileNotFoundException.
		try {
			new ZipClass().unzipFile(target.getPath() + "/", new File(docs, "gone.zip").getPath(), true, null);
			throw new AssertionError("a missing archive was unzipped");
		} catch (java.io.FileNotFoundException expected) {
		}
	}
}
