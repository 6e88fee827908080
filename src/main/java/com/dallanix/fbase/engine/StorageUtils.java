package com.dallanix.fbase.engine;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage volumes: the primary external storage directory, then each further volume
 * that the device names in SECONDARY_STORAGE.
 */
public class StorageUtils {

	public static class StorageInfo {
		public final String path;
		private final String displayName;

		StorageInfo(String path, String displayName) {
			this.path = path;
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Android 2.2 (the app's minimum) can't tell a removable primary volume, and there it is one.
		boolean removable = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || Environment.isExternalStorageRemovable();
		list.add(new StorageInfo(primary, removable ? "SD card" : "Internal storage"));

		String secondary = System.getenv("SECONDARY_STORAGE");
		if (!TextUtils.isEmpty(secondary)) {
			int number = 1;
			for (String path : secondary.split(File.pathSeparator)) {
				if (path.length() > 0 && !path.equals(primary) && new File(path).isDirectory())
					list.add(new StorageInfo(path, "SD card " + number++));
			}
		}
		return list;
	}
}
