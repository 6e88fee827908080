/*
 * Checks the launcher's four fixed rows on a fresh mount, then that a second launch reopens the
 * folder entered last and shows its path in txt_view.
 */
package com.dallanix.fbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launcherListsTheStorageOverviewThenReopensTheLastFolder() throws Exception {
		File storage = Host.mount(tmp.newFolder("sdcard"));
		new File(storage, "Music").mkdir();

		Activity overview = Host.launch();
		List<String> rows = Host.rows(overview);
		// The rows are, in order, the storage summary, Apps, Root Folder and Trash.
		assertEquals(4, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("Internal storage \\| .+ free of .+"));
		assertEquals("Apps | apps installed on the phone", rows.get(1));
		assertEquals("Root Folder | root directory", rows.get(2));
		assertEquals("Trash | trashed files are stored here", rows.get(3));

		Host.tap(Host.row(overview, "Internal storage"));
		Host.row(overview, "Music");

		// A second launch reopens the storage folder the first one entered, as txt_view shows.
		Activity again = Host.launch();
		assertEquals(storage.getPath(), ((TextView) again.findViewById(R.id.txt_view)).getText().toString());
		Host.row(again, "Music");
	}
}
