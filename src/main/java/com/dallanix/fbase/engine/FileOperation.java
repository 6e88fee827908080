package com.dallanix.fbase.engine;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.util.List;

public class FileOperation {

	public void renameFiles(File[] files, String renamedExtension,
			String renamedName) {
		if (!renamedExtension.equals("")) {
			for (int i = 0; i < files.length; i++) {
				String[] strings = files[i].getName().split("\\.");
				if (strings.length > 1) {
					strings[strings.length - 1] = renamedExtension;
				}
			}
		}

		if (!renamedName.equals("")) {
			for (int i = 0; i < files.length; i++) {

			}
		}
	}

	/**
	 * Returns null for null or dotless names, and for names with fewer than two parts, such as
	 * "a.". A name whose second-to-last part is "tar" keeps that part with the extension:
	 * "backup.tar.gz" gives base "backup" and "tar.gz". The array is as long as the part count,
	 * so "a.b.c" gives ["a.b", "c", null].
	 */
	public String[] splitFileName(String fname) {
		String[] strings = null;
		if ((fname != null) && (fname.contains("."))) {
			String[] parts = fname.split("\\.");

			if ((parts.length > 2)
					&& (parts[(parts.length - 2)].equals("tar"))) {
				strings = new String[parts.length];
				strings[0] = "";
				for (int i = 0; i < parts.length - 2; i++) {
					String divider = ".";
					if (i == 0) {
						divider = "";
					}
					strings[0] = (strings[0] + divider + parts[i]);
				}
				strings[1] = (parts[(parts.length - 2)] + "." + parts[(parts.length - 1)]);
			} else if (parts.length > 1) {
				strings = new String[parts.length];
				strings[0] = "";

				for (int i = 0; i < parts.length - 1; i++) {
					String divider = ".";
					if (i == 0) {
						divider = "";
					}
					strings[0] = (strings[0] + divider + parts[i]);
				}
				strings[1] = parts[(parts.length - 1)];
			}
		}

		return strings;
	}

	/**
	 * Zero-pads number to the digit count of maxNumber: (7, 120) gives "007". A number as wide as
	 * or wider than the max gets no padding.
	 */
	public static String setNumberWithPrefix(int number, int maxNumber) {
		int maxChars = String.valueOf(maxNumber).length();
		int valueChars = String.valueOf(number).length();
		String prefix = "";
		for (int i = 0; i < maxChars - valueChars; i++) {
			prefix += "0";
		}

		return prefix + number;
	}

	/**
	 * @description This class handles renaming multiple files in a parallel
	 *              thread. Takes to initializing parameters, extension and
	 *              name, a boolean allowing to keep extension or name respecti-
	 *              vely, and a list of paths of the files to be renamed.
	 */
	public static class RenameMultipleTask extends
			AsyncTask<String, String, String> {

		/**** INITIALIZING UI VARIABLES **/
		ProgressBar progress;
		LinearLayout renameView;
		Dialog dialog;
		/**** INITIALIZING THE FUNCTION VARIABLES ******/
		boolean IS_USE_NAME, IS_USE_EXT;
		String extension = "", name = "";
		List<String> files;

		/**
		 * A null extension or name becomes "", which the background loop treats as not given.
		 */
		public RenameMultipleTask(ProgressBar progress,
				LinearLayout renameView, Dialog dialog, String extension,
				String name, boolean IS_USE_NAME, boolean IS_USE_EXT,
				List<String> files) {
			this.progress = progress;
			this.renameView = renameView;
			this.dialog = dialog;
			if (extension != null)
				this.extension = extension;
			if (name != null)
				this.name = name;
			this.IS_USE_NAME = IS_USE_NAME;
			this.IS_USE_EXT = IS_USE_EXT;
			this.files = files;
		}

		/**
		 * Runs on the UI thread before the work: shows the progress bar and hides the rename form.
		 */
		@Override
		public void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
			renameView.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... args) {
			for (int i = 0; i < files.size(); i++) {
				// creating a new file name based on user inputs.
				String newName;
				// Files are numbered from 1 in list order, padded to the list size: with 12 files
				// and name "trip", the third becomes "trip_03".
				if (!name.equals("")) {
					newName = name + "_"
							+ setNumberWithPrefix(i + 1, files.size());
				} else {
					newName = "" + setNumberWithPrefix(i + 1, files.size());
				}

				String newExt = "";
				if (!extension.equals("")) {
					newExt = "." + extension;
				}

				File f = new File(files.get(i));
				String[] s = splitFileName(f.getName());
				// Keeping the name replaces the numbered name; a dotless name is kept whole.
				if (IS_USE_NAME) {
					if (s != null) {
						newName = s[0];
					} else {
						newName = f.getName();
					}
				}

				// Keeping the extension overrides the one given; directories always end up with
				// none.
				if (IS_USE_EXT) {
					newExt = "";
					if (!f.isDirectory()) {
						if (s != null && s.length > 1) {
							newExt = "." + s[1];
						}
					}
				}

				File fn = new File(f.getParent() + "/" + newName + newExt);
				// renameTo would replace a file that has the name already: a taken name leaves
				// the file as it is, unless only the case changes.
				if (!fn.exists() || fn.getName().equalsIgnoreCase(f.getName()))
					f.renameTo(fn);
			}

			return null;
		}

		/**
		 * Restores the form and closes the dialog once every file has been handled.
		 */
		@Override
		public void onPostExecute(String file_url) {
			progress.setVisibility(View.GONE);
			renameView.setVisibility(View.VISIBLE);
			dialog.cancel();
		}

		/**
		 * splitFileName
		 * 
		 * @param fname
		 *            the name of the file to split.
		 * 
		 *            This method splits a file name into a base name and an
		 *            extension, keeping ".tar" archives together. Parts are
		 *            e.g. (photo, jpg) or (backup, tar.gz).
		 * 
		 */
		private String[] splitFileName(String fname) {
			// Returns two parts for a name with an extension. A name like "a." splits to one part
			// and returns ["a"], which the caller reads as having no extension.
			String[] strings = null;
			if ((fname != null) && (fname.contains("."))) {
				String[] parts = fname.split("\\.");
				if (parts.length >= 2) {
					if ((parts.length > 2)
							&& (parts[(parts.length - 2)].equals("tar"))) {
						strings = new String[2];
						strings[0] = "";
						for (int i = 0; i < parts.length - 2; i++) {
							String divider = ".";
							if (i == 0) {
								divider = "";
							}
							strings[0] = (strings[0] + divider + parts[i]);
						}
						strings[1] = (parts[(parts.length - 2)] + "." + parts[(parts.length - 1)]);
					} else {
						strings = new String[2];
						strings[0] = "";

						for (int i = 0; i < parts.length - 1; i++) {
							String divider = ".";
							if (i == 0) {
								divider = "";
							}
							strings[0] = (strings[0] + divider + parts[i]);
						}
						strings[1] = parts[(parts.length - 1)];
					}
				} else if (parts.length < 2 && parts.length > 0) {
					strings = new String[parts.length];
					strings[0] = parts[0];
				}
			}

			return strings;
		}
	}
}
