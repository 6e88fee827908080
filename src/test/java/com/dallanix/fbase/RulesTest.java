/*
 * Checks the rules behind the main screen's jobs: size labels, numbered renaming and the trash
 * folder. Files are made in the mounted docs folder, the screen is driven through the
 * ListFilesTest helpers, and the results on disk or in the rows are checked.
 */
package com.dallanix.fbase;

import static com.dallanix.fbase.ListFilesTest.file;
import static com.dallanix.fbase.ListFilesTest.longPress;
import static com.dallanix.fbase.ListFilesTest.menu;
import static com.dallanix.fbase.ListFilesTest.renameAllKeepingExtensions;
import static com.dallanix.fbase.ListFilesTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.dallanix.fbase.engine.FileOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/** The rules that the main screen's jobs rest on: sizes, numbered names, the trash's volume. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends ScreenTest {



	/**
	 * setLength sets the size without writing data.
	 */
	static void sized(File file, long length) throws Exception {
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		out.setLength(length);
		out.close();
	}

	@Test
	public void sizesTruncateToTheirUnit() throws Exception {
		// Sizes use 1024-based units and are truncated: 1536 bytes is 1.5 kB and shows as "1 kB",
		// 1572864 is 1.5 MB and shows as "1 MB", 3 << 30 shows as "3 GB", and 1023 stays in bytes.
		sized(new File(docs, "a"), 1023);
		sized(new File(docs, "b"), 1536);
		sized(new File(docs, "c"), 1572864);
		sized(new File(docs, "d"), 3L << 30);
		List<String> rows = Host.rows(openDocs());
		assertTrue(rows.get(0), rows.get(0).endsWith("Size: 1023 bytes"));
		assertTrue(rows.get(1), rows.get(1).endsWith("Size: 1 kB"));
		assertTrue(rows.get(2), rows.get(2).endsWith("Size: 1 MB"));
		assertTrue(rows.get(3), rows.get(3).endsWith("Size: 3 GB"));
	}

	@Test
	public void renameAllKeepsTarArchivesDotlessNamesAndFolders() throws Exception {
		file(docs, "backup.tar.gz", "");
		file(docs, "notes", "");
		new File(docs, "dir").mkdir();
		ListFiles activity = openDocs();
		longPress(Host.row(activity, "dir"));
		menu(activity, "Select all");
		renameAllKeepingExtensions(activity, "x");
		// Numbers follow list order, starting with the folder. A folder and a dotless name get no
		// extension, and ".tar.gz" is kept whole.
		assertEquals(Arrays.asList("x_1", "x_2.tar.gz", "x_3"), titles(activity));
		assertTrue(new File(docs, "x_1").isDirectory());

		// The number is zero-padded to the digit count of the second argument: 120 has three
		// digits, so 7 becomes "007"; 12 against 9 keeps both digits.
		assertEquals("007", FileOperation.setNumberWithPrefix(7, 120));
		assertEquals("12", FileOperation.setNumberWithPrefix(12, 9));
	}

	@Test
	public void renameAllLeavesAFileWhoseNewNameIsTaken() throws Exception {
		file(docs, "a.txt", "a");
		file(docs, "b.txt", "b");
		file(docs, "x_1.txt", "kept");
		ListFiles activity = openDocs();
		longPress(Host.row(activity, "a.txt"));
		Host.tap(Host.row(activity, "b.txt"));
		renameAllKeepingExtensions(activity, "x");
		// x_1.txt is taken, so a.txt keeps its name, b.txt becomes x_2.txt, and the existing file
		// keeps its 4 bytes.
		assertEquals(Arrays.asList("a.txt", "x_1.txt", "x_2.txt"), titles(activity));
		assertEquals(4, new File(docs, "x_1.txt").length());
	}

	@Test
	public void trashGivesLongNonAsciiNamesTheirOwnPlace() throws Exception {
		String name = "\u6587\u4EF6\u6587\u4EF6\u6587\u4EF6\u6587\u4EF6\u6587\u4EF6";
		file(docs, name + "1.txt", "");
		file(docs, name + "2.txt", "");
		ListFiles activity = openDocs();
		longPress(Host.row(activity, name + "1.txt"));
		menu(activity, "Select all");
		menu(activity, "Trash");
		// Three entries means both files plus .nomedia, so the two long names did not collide in
		// the trash.
		assertEquals(3, new File(storage, ".trash").list().length);
	}

	@Test
	public void trashFindsTheVolumeWhenStartedInsideIt() throws Exception {
		// Opening docs once makes the next launch start inside it.
		openDocs();
		file(docs, "a.txt", "");
		ListFiles again = (ListFiles) Host.launch();
		assertEquals(Arrays.asList("a.txt"), titles(again));
		longPress(Host.row(again, "a.txt"));
		menu(again, "Delete");
		// Two entries means the deleted file plus .nomedia, so the trash was found on this volume.
		assertEquals(2, new File(storage, ".trash").list().length);
	}
}
