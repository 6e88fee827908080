/*
 * Shows the entries of the trash_files database table as a list of rows and lets the user restore
 * each one or delete it permanently. onCreate opens a DatabaseEngine and builds a
 * CustomActivityView whose hooks hide the menu buttons and start LoadTheList, which reads the
 * table on a background thread into rowItems and then asks the view to load its main views.
 * setTheWidgets turns each RowItem into a row whose tag holds colon-joined fields. A tap or long
 * press stores that tag in extraStr and the row in selectedView, then opens a dialog whose restore
 * and delete options come back through onClick. moveFromTrash and fullDelete read those two
 * fields.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallanix.fbase.engine.DatabaseEngine;
import com.dallanix.fbase.graphics.CustomActivityView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GetTrash extends Activity implements OnLongClickListener,
		OnClickListener {
	/**
	 * Built in runTheFiles. Its overridden hooks fill the header, the buttons and the rows from
	 * this activity's fields.
	 */
	public CustomActivityView customView;
	TextView empty;
	List<RowItem> rowItems;
	RelativeLayout listFiles;
	LinearLayout mainView;
	ListView listView;
	ImageButton newFolderBtn;
	ImageButton searchBtn;
	ImageButton menuBtn;
	ImageButton shareBtn;
	File folder;
	/**
	 * Set by a row click before the dialog opens. The dialog's option clicks carry no tag of their
	 * own, so they act on this stored value.
	 */
	String extraStr;
	
	private List<String> fileEntries = new ArrayList<String>();
	private List<Integer> imageEntries = new ArrayList<Integer>();
	private List<String> descEntries = new ArrayList<String>();
	
	List<View> rowViews = new ArrayList<View>();
	/**
	 * Set to false when LoadTheList starts and to true once its results have been handed to the
	 * view.
	 */
	boolean isReleased;
	Dialog menuDialog;
	View selectedView;

	DatabaseEngine dbEngine;

	String trashFolder = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/.trash/";

	private static final String DATE_FORMAT = "dd-MM-yyyy";
	/**
	 * getTrashFromDb reads columns by position in this array, so gets[0] to gets[3] must stay in
	 * this order.
	 */
	String[] gets = { "trash_file_id",
			"trash_file_name",
			"trash_file_path",
			"trash_file_hash_code",
			"trash_file_time" };
	int itemSelId;
	File itemedFile = null;

	private int SETTINGS = 2;

	/**
	 * The layout is set before runTheFiles, so the custom view is built on top of an existing
	 * content view.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dbEngine = new DatabaseEngine(this);
		setContentView(R.layout.list_files);

		rowItems = new ArrayList<RowItem>();

		folder = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/.trash");

		runTheFiles();
	}

	private void runTheFiles() {
		customView = new CustomActivityView(true, this, this) {

			@Override
			protected void presetWidgetsCodes() {
				// The buttons are taken by fixed position, so the view must supply at least four
				// of them.
				ArrayList<ImageButton> btns = customView.getMenuIcnBtns();
				shareBtn = btns.get(0);
				menuBtn = btns.get(1);
				newFolderBtn = btns.get(2);
				searchBtn = btns.get(3);

				shareBtn.setVisibility(View.GONE);
				menuBtn.setVisibility(View.GONE);
				newFolderBtn.setVisibility(View.GONE);
				searchBtn.setVisibility(View.GONE);

				// Loading starts only here, after the custom view has set up its widgets, so the
				// progress indicator shown in onPreExecute already exists.
				new LoadTheList().execute();
			}

			@Override
			protected void setTheWidgets() {

				customView.setHeaderTitle(getString(R.string.app_name_trash));
				mainView = customView.getMainLayout();

				LayoutInflater factory = getLayoutInflater();
				listFiles = (RelativeLayout) factory.inflate(
						R.layout.list_files, null);
				empty = (TextView) listFiles.findViewById(R.id.empty);

				// Clears the main layout before adding the rows, so rebuilding adds no duplicates.
				// Each row listens to both click kinds through this activity.
				mainView.removeAllViews();
				LayoutInflater listFactory = getLayoutInflater();
				for (int i = 0; i < rowItems.size(); i++) {
					RowItem rowItem = rowItems.get(i);

					View listRow = listFactory.inflate(R.layout.file_rows, null);

					ImageView icon = (ImageView) listRow
							.findViewById(R.id.icon);
					TextView txtTitle = (TextView) listRow
							.findViewById(R.id.title);
					TextView txtDesc = (TextView) listRow
							.findViewById(R.id.desc);
					txtDesc.setText(rowItem.getDesc());
					txtTitle.setText(rowItem.getTitle());

					icon.setImageResource(rowItem.getImageId());
					// The click handlers cast this tag to String and split it on ':' into id,
					// original path, trash path and name.
					listRow.setTag(rowItem.getfilePath());
					listRow.setOnLongClickListener(GetTrash.this);
					listRow.setOnClickListener(GetTrash.this);
					rowViews.add(listRow);
					mainView.addView(listRow);
				}
			}

		};
		customView.run();
		customView.setDirectoryBarText("Trash");
	}

	/**
	 * Opens the database, queries every row of trash_files (no selection), maps each row to a
	 * RowItem, then closes the database. A null cursor or an empty table gives an empty list.
	 */
	private ArrayList<RowItem> getTrashFromDb() {

		ArrayList<RowItem> trashItems = new ArrayList<RowItem>();
		dbEngine.open();

		Cursor trashData = dbEngine.getDataFromDatabaseTable(gets,
				"trash_files", null, null, null);
		if (trashData != null) {
			if (trashData.getCount() > 0) {
				while (trashData.moveToNext()) {
					int trashId = trashData.getInt(trashData
							.getColumnIndexOrThrow(gets[0]));
					String fileName = trashData.getString(trashData
							.getColumnIndexOrThrow(gets[1]));
					String pathName = trashData.getString(trashData
							.getColumnIndexOrThrow(gets[2]));
					// The value from the fourth requested column is used as the item's location
					// inside the trash. fullDelete and moveFromTrash read it back as parts[2].
					String trashPath = trashData.getString(trashData
							.getColumnIndexOrThrow(gets[3]));

					// The icon is picked from the lowercased extension, so "Song.MP3" gets the
					// album-art icon. A name matching none of the lists keeps the unknown icon.
					int imgRes = R.drawable.unknown;

					if (fileName.toLowerCase().endsWith(".mp3")
							|| fileName.toLowerCase().endsWith(".m4a")
							|| fileName.toLowerCase().endsWith(".wav")
							|| fileName.toLowerCase().endsWith(".ogg")
							|| fileName.toLowerCase().endsWith(".wma")) 
					{
						imgRes = R.drawable.default_albumart;
					} else if (fileName.toLowerCase().endsWith(".mp4")
							|| fileName.toLowerCase().endsWith(".mov")
							|| fileName.toLowerCase().endsWith(".mkv")
							|| fileName.toLowerCase().endsWith(".flv")
							|| fileName.toLowerCase().endsWith(".3gp")
							|| (fileName.toLowerCase().endsWith(".avi"))) {
						imgRes = R.drawable.video;
					} else if (fileName.toLowerCase().endsWith(".jpeg")
							|| fileName.toLowerCase().endsWith(".jpg")
							|| fileName.toLowerCase().endsWith(".png")
							|| fileName.toLowerCase().endsWith(".bmp")
							|| fileName.toLowerCase().endsWith(".gif")) {
						imgRes = R.drawable.images;
					} else if (fileName.toLowerCase().endsWith(".pdf")
							|| fileName.toLowerCase().endsWith(".doc")
							|| fileName.toLowerCase().endsWith(".txt")
							|| fileName.toLowerCase().endsWith(".docx")) {
						imgRes = R.drawable.text;

					} else if (fileName.toLowerCase().endsWith(".apk")) {
						imgRes = R.drawable.apkfile;
					}

					// Tag format: id:originalPath:trashPath:fileName
					RowItem item = new RowItem(imgRes, fileName, pathName,
							String.valueOf(trashId) + ":" + pathName + ":"
									+ trashPath + ":" + fileName);
					trashItems.add(item);
				}
			}
		}
		dbEngine.close();
		return trashItems;

	}

	private void listTheFiles() {
		// Replaces rowItems with a new list instead of changing the old one. It is called from
		// LoadTheList's background thread and again after a permanent delete.
		rowItems = getTrashFromDb();
	}

	/**
	 * The id is put into the where clause, so trashId 7 deletes the row matching
	 * "trash_file_id=7".
	 */
	private void removeTrashFromDatabase(int trashId) {
		dbEngine.open();
		dbEngine.deleteDataFromDatabase("trash_files",
				"trash_file_id" + "=" + trashId);
		dbEngine.close();
	}

	/**
	 * The confirmation cannot be dismissed by tapping outside it. Only the Delete button acts.
	 * With extras "7:/m/a.mp3:/t/a.mp3:a.mp3", the handler gets id 7, deletes "/t/a.mp3" and names
	 * "a.mp3" in the toast.
	 */
	private void fullDelete(final String extras) {
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		aDialog.setMessage("Are you sure you want to delete permanently?")
				.setTitle("Harsh Delete?").setCancelable(false)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
										String[] parts = extras
												.split(":");

										int trashId = Integer
												.parseInt(parts[0]);

										String trashPath = parts[2];
										String fileName = parts[3];

										File file = new File(trashPath);

										if (file.exists()) {
											if (file.isDirectory()) {
												deleteFolder(file);
												file.delete();
											} else {
												file.delete();

											}
										}
										// Success is judged by the path no longer existing. A
										// trash file that was already gone therefore still has its
										// database row and screen row removed.
										if (!file.exists()) {
											removeTrashFromDatabase(trashId);
											Toast.makeText(
													GetTrash.this,
													fileName
															+ " is deleted from trash",
													Toast.LENGTH_SHORT).show();
											listTheFiles();
											mainView.removeView(selectedView);
										}

									}

									// Deletes depth first, because File.delete does not remove a
									// directory that still has children. The caller then deletes
									// the emptied top folder itself.
									private void deleteFolder(
											File folder) {
										File[] files = folder
												.listFiles();
										for (File child : files) {
											if (child
													.isDirectory()) {
												deleteFolder(child);
												child.delete();
											} else {
												child.delete();

											}
										}

									}
								})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								Log.d("Delete?", "Cancel!");
								dialog.cancel();
							}
						});

		AlertDialog alertDialog = aDialog.create();
		alertDialog.show();
	}

	/**
	 * Restores the item to its original path. If that path's parent folder no longer exists, the
	 * item goes to a "Trash Recovery" folder on external storage, which is created here when
	 * missing. Nothing happens unless the trash copy still exists.
	 */
	private void moveFromTrash(String extras) {

		File recoveryFolder = new File(Environment
				.getExternalStorageDirectory().getPath()
				+ "/Trash Recovery");
		if (!recoveryFolder.exists()) {
			recoveryFolder.mkdir();
		}

		String[] parts = extras.split(":");

		int trashId = Integer.parseInt(parts[0]);
		String filePath = parts[1];
		String trashPath = parts[2];
		String fileName = parts[3];

		File in = new File(trashPath);

		File out = new File(filePath);

		if (in.exists()) {
			File newFolder = out.getParentFile();
			// Original location is gone: restore into the recovery folder
			if (!newFolder.exists()) {
				out = new File(recoveryFolder.getAbsolutePath() + "/"
						+ fileName);
			}

			// Either way, under a name that is not taken yet:
			// "_copy" goes before the last dot until the name is free: "a.txt" becomes
			// "a_copy.txt", then "a_copy_copy.txt". A name without a dot makes substring(-1)
			// throw, so the catch appends the suffix at the end: "notes" becomes "notes_copy".
			while (out.exists()) {
				String name = out.getName();
				try {
					int dotIndex = name.lastIndexOf(".");
					String extension = name.substring(dotIndex);
					name = name.substring(0, dotIndex);
					name = name + "_copy";
					name = name + extension;
					out = new File(out.getParent() + "/"
							+ name);
				} catch (Exception e) {
					name = name + "_copy";
					out = new File(out.getParent() + "/"
							+ name);
				}
			}

			in.renameTo(out);

			// renameTo's result is judged by the source being gone. Only then are the database row
			// and the screen's row removed and the toast shown.
			if (!in.exists()) {
				removeTrashFromDatabase(trashId);
				mainView.removeView(selectedView);

				String toastStr = "("
						+ fileName
						+ ") has been moved to " + out.getParent();
				// out points at the restored item after the rename, so this check picks the
				// "Folder" or "File" wording.
				if(out.isDirectory()){
					Toast.makeText(this, "Folder " + toastStr,
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(this, "File " + toastStr,
							Toast.LENGTH_SHORT).show();
				}
				
			}
		}

	}

	@Override
	public boolean onLongClick(View v) {

		extraStr = (String) v.getTag();
		selectedView = v;
		showRestoreDeleteDialog();
		// Returning true consumes the long press.
		return true;
	}

	@Override
	public void onClick(View v) {

		// A row carries a tag, while the dialog's restore and delete options have none and fall
		// through to the id switch. They use the extraStr saved when the row was clicked.
		if (v.getTag() != null) {
			extraStr = (String) v.getTag();

			selectedView = v;
			showRestoreDeleteDialog();
		} else {
			switch (v.getId()) {
			case R.id.restore:
				moveFromTrash(extraStr);
				// The option dialog is closed after the action. For delete, the confirmation is a
				// separate AlertDialog that stays open.
				menuDialog.cancel();

				break;
			case R.id.del_trash:
				fullDelete(extraStr);
				menuDialog.cancel();
				break;

			}

		}

	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread around the database read in
	 * doInBackground. This keeps the progress toggle and the view loading on the UI thread.
	 */
	private class LoadTheList extends AsyncTask<String, String, String> {
		@Override
		public void onPreExecute() {
			customView.showProgress(true);
			isReleased = false;

		}

		@Override
		protected String doInBackground(String... params) {
			listTheFiles();

			return null;
		}

		@Override
		protected void onPostExecute(String feed) {
			customView.showProgress(false);

			customView.loadTheMainViews();
			isReleased = true;

		}

	}

	/**
	 * Builds a new dialog on every call and stores it in menuDialog, so onClick cancels the one
	 * currently showing. Both options route clicks to this activity.
	 */
	private void showRestoreDeleteDialog() {
		menuDialog = new Dialog(this);
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		menuDialog.setContentView(R.layout.trash_dialog);
		RelativeLayout resSel = (RelativeLayout) menuDialog
				.findViewById(R.id.restore);
		resSel.setOnClickListener(this);
		RelativeLayout delSel = (RelativeLayout) menuDialog
				.findViewById(R.id.del_trash);
		delSel.setOnClickListener(this);
		menuDialog.show();

	}

}
