package com.dallanix.fbase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;

/** A folder mounted as the device's storage, holding docs/, for the tests of the app's screens. */
public abstract class ScreenTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File storage, docs;

	@Before
	public void mount() throws Exception {
		storage = Host.mount(tmp.newFolder("sdcard"));
		docs = new File(storage, "docs");
		docs.mkdir();
	}

	/** The launcher, then the volume, then the docs folder. */
	ListFiles openDocs() {
		ListFiles activity = (ListFiles) Host.launch();
		Host.tap(Host.row(activity, "Internal storage"));
		Host.tap(Host.row(activity, "docs"));
		return activity;
	}
}
