/*
 * Lets the user browse the device's files. The top-level page lists each readable storage volume
 * with its free space, followed by fixed Apps, Root Folder and Trash rows; any other folder is
 * listed entry by entry. runTheFiles saves the current folder and builds a CustomActivityView
 * whose presetWidgetsCodes starts LoadTheList. That task fills rowItems off the UI thread through
 * doFileGetOperations and getFilesToList, and setTheWidgets then turns each RowItem into a row
 * view. Filtered listings are cached in the file_filters table as "::"-joined paths, and
 * UpdateFileFilterList rechecks a cached listing in the background. Long presses and clicks build
 * selectionList and selectionViews, which the single-file and multi-file actions then consume.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallanix.fbase.engine.DatabaseEngine;
import com.dallanix.fbase.engine.FileOperation;
import com.dallanix.fbase.engine.StorageUtils;
import com.dallanix.fbase.engine.ZipClass;
import com.dallanix.fbase.graphics.CustomActivityView;
import com.dallanix.fbase.graphics.CustomLayout;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ListFiles extends Activity implements OnClickListener, OnLongClickListener{
	/**
	 * Day-month-year pattern with dashes, used for the date part of each row's description.
	 */
	private static final String DATE_FORMAT = "dd-MM-yyyy";
	/**
	 * Directory being shown. onClick briefly points it at a clicked file before setting it back to
	 * the parent.
	 */
	File folder;
	/**
	 * Read from preferences on every load (default true). When set, entries whose names start with
	 * a dot are left out.
	 */
	boolean isHide;
	/**
	 * Parent of the primary external storage directory. When folder equals this path the storage
	 * page is shown, and file actions such as delete, rename and new folder are refused.
	 */
	String externalStorage;
	RelativeLayout listFiles;
	ListView listView;
	/**
	 * Rows of the current listing, rebuilt on every load or search. Its size is compared with
	 * selectionList to tell whether every row is selected.
	 */
	List<RowItem> rowItems;
	/**
	 * One view per RowItem, in the same order as rowItems, so selectAll can pair rowViews.get(i)
	 * with rowItems.get(i).
	 */
	List<View> rowViews = new ArrayList<View>();
	public CustomActivityView customView;
	protected DatabaseEngine dbEngine;
	/**
	 * Together with imageEntries and descEntries, a parallel list indexed like the array being
	 * listed. A folder listing clears all three first, so index k of each list describes
	 * returnedFile[k].
	 */
	private List<String> fileEntries = new ArrayList<String>();
	private List<Integer> imageEntries = new ArrayList<Integer>();
	private List<String> descEntries = new ArrayList<String>();
	
	/**
	 * Set once a background recheck of a cached listing has been started, and reset by LoadTheList
	 * at the start of every load.
	 */
	boolean ISRELOADED = false;
	/**
	 * True while the search bar is open. SEARCHED becomes true once text is typed, and the back
	 * key then reloads the folder.
	 */
	boolean ISSEARCH = false;
	boolean SEARCHED = false;
	/**
	 * Storage root picked from the storage page. getStorageDir prefers it when choosing where the
	 * .trash folder goes.
	 */
	String selectedStorage = "";
	
	/**
	 * Request code for AppManager, GetTrash and the restart after settings. No result for this
	 * code is handled except KILLALLACTIVITIES.
	 */
	public static final int WAITINGFORSTATECHANGE = 100;
	/**
	 * Result code that tells each activity in the chain to finish as well (see onActivityResult).
	 */
	public static final int KILLALLACTIVITIES = 1000;
	
	LinearLayout mainView;
	TextView empty;
	SharedPreferences prefs;
	
	/**
	 * Current side-menu filter, and half of the key of the cached listing in file_filters.
	 */
	private fileFilters filter = fileFilters.no_filter; 
	/**
	 * True from the first long press until the selection is emptied or an action ends it. While it
	 * is true, a row click toggles that row instead of opening it.
	 */
	private boolean selectionMode = false;
	private boolean isMenuShow = false;
	/**
	 * True only between the end of one load or search and the start of the next. onBackPressed
	 * ignores navigation keys while it is false.
	 */
	private boolean isReleased = false;
    /**
     * The mark images currently made visible on selected rows.
     */
    private List<ImageView> selectedViews = new ArrayList<ImageView>();
    
    /**
     * Filled by setMenuBar. onClick tells the entries apart by reference: index 0 to 4 are
     * filters, 5 is settings, 6 is about and 7 closes the app.
     */
    private TextView sideMenuOptions[] = new TextView[8];
    
    /**
     * Columns read from file_filters. gets[0] is the "::"-joined path list.
     */
    public String gets[] = new String[]{"filter_files_list", "filter_id",
			"filter_path", "filter_time", "filter_type"};
	
    /**
     * Filter used to list the current folder. The recursive type filters call listFiles with this
     * field, so it has to hold the filter itself once doFileGetOperations has assigned it.
     */
    FileFilter fileFilter;
    
    LinearLayout menuTray;
    
	Handler fileListHandler;
	
	protected Handler searchHandler = new Handler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	File clickedFolder = null;
    	
        dbEngine = new DatabaseEngine(this);
        
        // Used only when no LAST_VISITED value has been saved yet.
        String root =  Environment.getExternalStorageDirectory().getParent();
        SharedPreferences prefs = getSharedPreferences("fBaseStorage", MODE_PRIVATE);
    	root = prefs.getString("LAST_VISITED", root);
        clickedFolder = new File(root);
        folder = clickedFolder;
        setTitle("/" + folder.getName());
        
        // storageList is filled once here. getFilesToList rebuilds it whenever the storage page is
        // shown, and onBackPressed uses it to send a storage root back to the storage page.
        if(storageList.isEmpty()){
        	List<StorageUtils.StorageInfo> lists = StorageUtils.getStorageList();
            for(int i = 0; i < lists.size(); i++){
            	if(new File(lists.get(i).path).canRead())
            		storageList.add(lists.get(i).path);
            }
            
        }
            
        runTheFiles();
    }

    /**
     * Saves the current folder as LAST_VISITED, then rebuilds the whole screen. The list itself is
     * loaded asynchronously by LoadTheList.
     */
    private void runTheFiles(){
    	SharedPreferences prefs = getSharedPreferences("fBaseStorage", MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	String storePath = folder.getAbsolutePath();
    	// The filesystem root is saved as the storage page path instead, so the next launch opens
    	// the storage page rather than "/".
    	if(folder.toString().equals("/"))
    		storePath = externalStorage;
    	editor.putString("LAST_VISITED", storePath);
    	editor.commit();
    	
    	// The two callbacks split the work. presetWidgetsCodes only starts the background load,
    	// and setTheWidgets creates the header buttons and one row view per RowItem.
    	customView = new CustomActivityView(true, this, this){

			@Override
			protected void presetWidgetsCodes() {
				// Rows don't exist yet at this point; they are created once the task has filled
				// rowItems.
				new LoadTheList().execute();
			}

			@Override
			protected void setTheWidgets() {
				mainView = customView.getMainLayout();
				
				ArrayList<ImageButton> btns = customView.getMenuIcnBtns();
				// The icon buttons come in a fixed order: share, menu, new folder, search. onClick
				// compares against these references.
				shareBtn = btns.get(0);
				menuBtn = btns.get(1);
				newFolderBtn = btns.get(2);
				searchBtn = btns.get(3);
				
				shareBtn.setOnClickListener(ListFiles.this);
				// A long press on a header button shows its content description as a toast instead
				// of acting.
				shareBtn.setOnLongClickListener(new OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(ListFiles.this, v.getContentDescription().toString(), Toast.LENGTH_SHORT).show();
						return true;
					}
				});
				
				searchBtn.setOnClickListener(ListFiles.this);
				searchBtn.setOnLongClickListener(new OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(ListFiles.this, v.getContentDescription().toString(), Toast.LENGTH_SHORT).show();
						return true;
					}
				});
				
				menuBtn.setOnClickListener(ListFiles.this);
				menuBtn.setOnLongClickListener(new OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(ListFiles.this, v.getContentDescription().toString(), Toast.LENGTH_SHORT).show();
						return true;
					}
				});
				
				newFolderBtn.setOnClickListener(ListFiles.this);
				newFolderBtn.setOnLongClickListener(new OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						Toast.makeText(ListFiles.this, v.getContentDescription().toString(), Toast.LENGTH_SHORT).show();
						return true;
					}
				});

				LayoutInflater factory = getLayoutInflater();
				listFiles = (RelativeLayout)factory.inflate(R.layout.list_files, null);
		        empty = (TextView) listFiles.findViewById(R.id.empty);
		        
		        // Old rows are removed first, so reloading never stacks two listings.
		        mainView.removeAllViews();
				
				//setting up the list
		        LayoutInflater listFactory = getLayoutInflater();
		        // Cleared together with the rebuild so that index i of rowViews keeps matching
		        // index i of rowItems.
		        rowViews.clear();
		        for(int i = 0; i < rowItems.size(); i++){
		        	RowItem rowItem = rowItems.get(i);
		        	final View listRow = listFactory.inflate(R.layout.file_rows, null);
		        	
		        	final ImageView icon = (ImageView)listRow.findViewById(R.id.icon);
		        	final TextView txtTitle = (TextView)listRow.findViewById(R.id.title);
		        	final TextView txtDesc = (TextView)listRow.findViewById(R.id.desc);

		        	txtDesc.setText(rowItem.getDesc());
		        	txtTitle.setText(rowItem.getTitle());
		        	icon.setImageResource(rowItem.getImageId());
		        	
		        	// The RowItem tag marks this view as a row. onClick treats any view without a
		        	// tag as an entry of the selection menu.
		        	listRow.setTag(rowItem);
		        	
		        	listRow.setOnLongClickListener(ListFiles.this);
		        	listRow.setOnClickListener(ListFiles.this);
		        	
		        	rowViews.add(listRow);
		        	
		        	mainView.addView(listRow);
		        }
			}
    	};
    	
    	customView.run();
    	customView.setDirectoryBarText(folder.getPath());
    	
    	// Posted to the root layout, so the side menu is wired after runTheFiles returns, on a
    	// later turn of the UI thread.
    	customView.getRootLayout().post(new Runnable(){
			@Override
			public void run() {
				setMenuBar();
			}});
    }
    
    /**
     * Copies the side-menu entries into sideMenuOptions, registers this activity as their click
     * listener and highlights the current filter. The array has room for eight entries.
     */
    public void setMenuBar(){
    	ArrayList<TextView> sideMenuOptions = customView.setupSideMenu();
    	for(int i = 0; i < sideMenuOptions.size(); i++){
    		this.sideMenuOptions[i] = sideMenuOptions.get(i);
    		this.sideMenuOptions[i].setOnClickListener(this);
    	}
    	customView.setSelectedFilterBackground(filter);
    }
	
    /**
     * Returns the cached listing for a folder path and filter. The result is null when no row
     * exists or when a RuntimeException occurs, which makes getFilesToList list the folder itself.
     * For example, the string "/a/x.pdf::/a/y.txt" becomes two File objects. Since this class
     * stores a row only when filter is not no_filter, unfiltered listings always take the null
     * path.
     */
    private File[] getFilterFilesFromDb(fileFilters filter, String path){
    	File resultFiles[] = null;
    	dbEngine.open();
    	try{
			Cursor getFilterFiles = dbEngine.getDistinctDataFromDatabaseTable(gets, "file_filters", "filter_path=? AND " +
    			"filter_type=?", new String[]{path, filter.toString()});

    		if(getFilterFiles != null){
    			// Only the first row is read. insertFilterinDb deletes before inserting, so each
    			// path and filter pair keeps a single row.
    			getFilterFiles.moveToLast();
    			if(getFilterFiles.getCount() > 0){
    				getFilterFiles.moveToFirst();
    				
    				String fileList = getFilterFiles.getString(getFilterFiles.getColumnIndexOrThrow(gets[0]));
    				Log.d("DATABASE FILELIST", fileList);
    				// An empty list is cached as "", which split would turn into one empty path.
    				String lists[] = fileList.length() == 0 ? new String[0] : fileList.split("::");
    				
    				resultFiles = new File[lists.length];
    				for(int i = 0; i < lists.length; i++)
    					resultFiles[i] = new File(lists[i]);
    			}
    			getFilterFiles.close();
    		}
		}catch(RuntimeException e){
			e.printStackTrace();
			dbEngine.close();
			return null;
		}
    	
    	dbEngine.close();
    	return resultFiles;
    }
    
    /**
     * Stores a listing as one "::"-joined string; for example, the files /a/x.pdf and /a/y.txt
     * become "/a/x.pdf::/a/y.txt", and an empty array becomes "". Any earlier row for the same
     * path and filter is deleted first, so at most one cached list exists per pair. Callers ignore
     * the returned flag.
     */
    private boolean insertFilterinDb(File files[], fileFilters filter, String path){
    	boolean isInserted = false;
    	String pathList = "";
    	
    	for(int i = 0; i < files.length; i++){
    		String concat = "::";
    		if(i == 0)
    			concat = "";
    		pathList = pathList + concat + files[i].getAbsolutePath();
    	}
    	
    	dbEngine.open();
    	
    	ContentValues initialValues = new ContentValues();
    	
		initialValues.put("filter_files_list", pathList);
		initialValues.put("filter_path", path);
		initialValues.put("filter_time", System.currentTimeMillis() + "");
		initialValues.put("filter_type", filter.toString());
    	
		// Single quotes in the path are doubled to form an SQL string literal, so "/a/it's" is
		// matched as '/a/it''s'.
		dbEngine.deleteDataFromDatabase("file_filters", "filter_path='" + path.replace("'", "''") +"' AND " +
    			"filter_type='" + filter + "'");
		dbEngine.insertIntoDatabaseTable(initialValues,
				"file_filters");
		
    	dbEngine.close();
    	return isInserted;
    }
    
    /**
     * Records where a trashed file came from (name, path, time) and, in the trash_file_hash_code
     * column, where it now lives. It returns the new row id cast to int, which moveToTrash keeps
     * so it can drop the record if the move fails.
     */
    private int addTrashToDatabase(File fileIn, File fileOut){
	String filename = fileIn.getName();
	String path = fileIn.getAbsolutePath();

	dbEngine.open();
	ContentValues initialValues = new ContentValues();
	initialValues.put("trash_file_name", filename);
	initialValues.put("trash_file_path", path);
	initialValues.put("trash_file_time", System.currentTimeMillis() + "");
	initialValues.put("trash_file_hash_code", fileOut.getAbsolutePath());
	int id = (int) dbEngine.insertIntoDatabaseTable(initialValues,
			"trash_files");
	dbEngine.close();
	return id;
    }
    
    /**
     * Deletes the trash record with this id. moveToTrash uses it when the rename into .trash did
     * not happen.
     */
    private void removeTrashFromDatabase(int fileId){
    	dbEngine.open();
    	dbEngine.deleteDataFromDatabase("trash_files", 
    			"trash_file_id=" + fileId);
    	dbEngine.close();
    }
   
    /**
     * Rebuilds rowItems for the current folder and filter. It runs on LoadTheList's background
     * thread, and from UpdateFileFilterList.onPostExecute on the UI thread. It reads preferences,
     * chooses fileFilter, starts the notification-sound setup thread and then calls
     * getFilesToList.
     */
    private void doFileGetOperations(){
    	rowItems = new ArrayList<RowItem>();
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
		String isHideKey = getString(R.string.pref_ishide_key);
	
		externalStorage = Environment.getExternalStorageDirectory().getParent();
		isHide = prefs.getBoolean(isHideKey, true);
		setTitle("/" + folder.getName());
		
		// With no_filter, every entry is accepted and hidden names are dealt with later in
		// getFilesToList.
		fileFilter = new FileFilter(){
			@Override
			public boolean accept(File f) {
				return true;
			}};
			
			/*Filter for doc files*/
			if(filter == fileFilters.doc_filter){
				// The directory branch calls listFiles with the fileFilter field, which holds this
				// same filter once assigned. A folder is therefore kept when a matching file
				// exists at any depth below it; a folder that can't be read is left out.
				fileFilter = new FileFilter(){
					@Override
					public boolean accept(File f){
						return (f.isFile() && (f.getName().toLowerCase().endsWith(".pdf") || 
							f.getName().toLowerCase().endsWith(".doc") || f.getName().toLowerCase().endsWith(".txt")
							|| f.getName().toLowerCase().endsWith(".docx"))
						)|| (f.isDirectory() && f.canRead() && f.listFiles(fileFilter).length > 0);}};
				}else if(filter == fileFilters.vid_filter){
					fileFilter = new FileFilter(){
						@Override
						public boolean accept(File f){
							return (f.isFile() && (f.getName().toLowerCase().endsWith(".mp4") 
								|| f.getName().toLowerCase().endsWith(".mov") || f.getName().toLowerCase().endsWith(".mkv")
								|| f.getName().toLowerCase().endsWith(".flv") || f.getName().toLowerCase().endsWith(".3gp")
								|| f.getName().toLowerCase().endsWith(".avi") || f.getName().toLowerCase().endsWith(".vob"))
							)|| (f.isDirectory() && f.canRead() && f.listFiles(fileFilter).length > 0);}};
				}else if(filter == fileFilters.music_filter){
					fileFilter = new FileFilter(){
						@Override
						public boolean accept(File f){
							return (f.isFile() && (f.getName().toLowerCase().endsWith(".mp3")
								|| f.getName().toLowerCase().endsWith(".aac") || f.getName().toLowerCase().endsWith(".m4a")
								|| f.getName().toLowerCase().endsWith(".wav") || f.getName().toLowerCase().endsWith(".ogg")
								|| f.getName().toLowerCase().endsWith(".wma"))
								)|| (f.isDirectory() && f.canRead() && f.listFiles(fileFilter).length > 0);}};
				}else if(filter == fileFilters.pic_filter){
					fileFilter = new FileFilter(){
						@Override
						public boolean accept(File f){
							return (f.isFile() && (f.getName().toLowerCase().endsWith(".jpeg")
								|| f.getName().toLowerCase().endsWith(".jpg") || f.getName().toLowerCase().endsWith(".png")
								|| f.getName().toLowerCase().endsWith(".bmp") || f.getName().toLowerCase().endsWith(".gif"))
							)|| (f.isDirectory() && f.canRead() && f.listFiles(fileFilter).length > 0);}};
				}
			
			@SuppressWarnings("unused")
			FileFilter validFolderFilter = new FileFilter(){
				@Override
				public boolean accept(File f) {
					return !f.getName().startsWith(".");}};
			
			@SuppressWarnings("unused")
			FileFilter noMediaFilter = new FileFilter(){
				@Override
				public boolean accept(File f) {
					return f.getName().equals(".nomedia");}};
		// Prepares Notifications/.f_base on primary storage, with a .nomedia file, and copies the
		// raw copy_complete sound there if it is missing. The thread is started on every load but
		// writes only what doesn't exist yet. Every error is swallowed.
		new Thread(new Runnable(){
			@Override
			public void run() {
		File Notifications = new File(Environment.getExternalStorageDirectory().getPath() + "/Notifications");
		File notifdir = new File(Environment.getExternalStorageDirectory().getPath() + "/Notifications/.f_base");
		File notif = new File(Environment.getExternalStorageDirectory().getPath() + "/Notifications/.f_base/copy_complete.wav");
		File noMed = new File(Environment.getExternalStorageDirectory().getPath() + "/Notifications/.f_base/.nomedia");
		
		// mkdir creates one level, so the parent folder is made before .f_base, and .nomedia is
		// created only together with .f_base.
		if(!Notifications.exists())
			Notifications.mkdir();
		if(!notifdir.exists()){
			notifdir.mkdir();
			try {
				noMed.createNewFile();
			} catch (IOException e) {
			}
		}
		if(!notif.exists()){
			InputStream is;
			OutputStream os;
			try{
				is = getResources().openRawResource(R.raw.copy_complete);
				os = new FileOutputStream(notif);
				try{
					// Copies in 1024-byte chunks until read returns -1. The finally block closes
					// both streams even when a copy error occurs.
					byte[] buff = new byte[1024];
					int len;
					while((len = is.read(buff)) != -1)
						os.write(buff, 0, len);
				}catch(IOException e){
				}catch(Exception e){
				}finally{
					is.close();
					os.close();
				}
			}catch(IOException e1){
				}catch(Exception e2){
			}
		}
			}}).start();
		// Listing starts here, while the sound setup may still be running on its own thread.
		getFilesToList();
    }
    
    /**
     * Returns text such as "1.2 GB free of 8.0 GB" for the volume holding path, or "" when StatFs
     * fails.
     */
    private String getAvailableSpace(String path){
    	String availableSpace = "";
		try{
			StatFs stat = new StatFs(path);
			@SuppressWarnings("deprecation")
			long bytesAvailable = (long)stat.getBlockSize()
			   *(long)stat.getAvailableBlocks();
			@SuppressWarnings("deprecation")
			long totalSpace = (long)stat.getBlockCount()*(long)stat.getBlockSize();
		
			String available = Formatter.formatFileSize(this, bytesAvailable);
			String total = Formatter.formatFileSize(this, totalSpace);
			availableSpace = available + " free of " + total;
		}catch(Exception e){
			e.printStackTrace();
		}
		return availableSpace;
	}
    
    /**
     * Fills rowItems in one of two ways. The storage page lists volumes plus fixed entries; any
     * other folder is listed from the cache or from disk, sorted, given icons and descriptions,
     * and filtered for hidden names.
     */
    private void getFilesToList(){
		boolean isSDCardPresent = true;
	
		if(isSDCardPresent){
			// On the storage page, storageList is rebuilt from the volumes readable right now, and
			// each volume's row path is its mount path.
			if(folder.toString().equals(externalStorage)){
				int profileImage;
				List<StorageUtils.StorageInfo> lists = StorageUtils.getStorageList();
				storageList.clear();
	            for(int i = 0; i < lists.size(); i++){
	            	if(new File(lists.get(i).path).canRead()){
	            	String desc = getAvailableSpace(lists.get(i).path);
            		
            		profileImage = R.drawable.folder;
            		
	            	RowItem item = new RowItem(profileImage, lists.get(i).getDisplayName(), desc, lists.get(i).path);
	            	rowItems.add(item);
	            	storageList.add(lists.get(i).path);
	            	}
	            }

				// The three fixed rows are appended to the parallel lists without clearing them,
				// so size()-1 always picks the entry just added. Their paths are "Apps", "/" and
				// "Trash"; onClick opens the first and last by title, while "/" opens as an
				// ordinary folder.
				fileEntries.add("Apps");
				descEntries.add("apps installed on the phone");
				imageEntries.add(R.drawable.apps);
				int thisPos = fileEntries.size() - 1;
				RowItem item = new RowItem(imageEntries.get(thisPos), fileEntries
						.get(thisPos), descEntries.get(thisPos), "Apps");
				rowItems.add(item);
										
	          	fileEntries.add("Root Folder");
				descEntries.add("root directory");
				imageEntries.add(R.drawable.root_dir);
				thisPos = fileEntries.size() - 1;
				item = new RowItem(imageEntries.get(thisPos), fileEntries
						.get(thisPos), descEntries.get(thisPos), "/");
				rowItems.add(item);
			
				fileEntries.add("Trash");
				descEntries.add("trashed files are stored here");
				imageEntries.add(R.drawable.trash_bin);
				thisPos = fileEntries.size() - 1;
				item = new RowItem(imageEntries.get(thisPos), fileEntries
						.get(thisPos), descEntries.get(thisPos), "Trash");
				rowItems.add(item);
				
          		// The storage page has no folder contents, so the listing below is skipped.
          		return;
			}
			
			File returnedFile[] = null;
			
			//retrieve the cached filtered file list from the database
			returnedFile = getFilterFilesFromDb(filter, folder.getAbsolutePath());
			if(returnedFile == null){
				//nothing cached, list the folder directly
				returnedFile = folder.listFiles(fileFilter);
				if(filter != fileFilters.no_filter)
					insertFilterinDb(returnedFile, filter, folder.getAbsolutePath());
			}else
				if(!ISRELOADED){
					new UpdateFileFilterList(returnedFile, filter, folder).execute();
					// The flag also blocks the refresh task's own call to doFileGetOperations from
					// starting yet another refresh. LoadTheList resets the flag, so each load
					// triggers at most one background check of the cached list.
					ISRELOADED = true;
				}
				
			try{
				// Sorts twice, by name ignoring case and then directories first. Arrays.sort on
				// objects is stable, so names stay ordered within each group. For example, a.txt,
				// Docs (a folder) and b.txt become a.txt, b.txt, Docs after the first sort and
				// Docs, a.txt, b.txt after the second.
				Arrays.sort(returnedFile, new Comparator<File>(){
					@Override
					public int compare(File f1, File f2)
					{
						return f1.getName().compareToIgnoreCase(f2.getName());
					} });
						
				Arrays.sort(returnedFile, new Comparator<File>(){
					public int compare(File f1, File f2)
					{
						// Negated so that true (a directory) sorts before false.
						return -Boolean.valueOf(f1.isDirectory()).compareTo(f2.isDirectory());
					} });	
			}catch(NullPointerException e){
			}				
			fileEntries.clear();
			descEntries.clear();
			imageEntries.clear();
			rowItems.clear();
							
			if (returnedFile != null) {
				
				for (int k = 0; k < returnedFile.length; k++)
				{
					Log.d("FILES", returnedFile[k].getAbsolutePath());
					fileEntries.add(returnedFile[k].getName());
											
					SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
					String dateStr = dateFormat.format(new Date(returnedFile[k].lastModified()));
					// Sizes use integer division, so they are rounded down. For example, 1,500,000
					// bytes is not below 1,048,576, and 1,500,000/1024/1024 gives "Size: 1 MB".
					// Folders get no size, so their description is the date followed by two
					// spaces.
					long s = returnedFile[k].length();
					String size = "";
					if (!returnedFile[k].isDirectory()) {
						if (s < 1024) {
							size = "Size: " + s + " bytes";					
						}
						else if (s < 1048576) {
							long check = s / 1024;
							size = "Size: " + check + " kB";
						}
						else if (s < 1073741824) {
							long check = (s / 1024) / 1024;
							size = "Size: " + check + " MB";
						}
						else if (s < 1099511627776L) {
							long check = ((s / 1024) / 1024) / 1024;
							size = "Size: " + check + " GB";
						}
						else {
							size = "Size: unknown";
						}
					}
					descEntries.add(dateStr + "  " + size);
																
				// The icon is chosen by lower-cased extension, in a fixed order: folder, music,
				// video, image, document, apk, zip, then unknown.
				if (returnedFile[k].isDirectory())
					imageEntries.add(R.drawable.folder);
				else if (returnedFile[k].getName().toLowerCase().endsWith(".mp3") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".aac") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".m4a") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".wav") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".ogg") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".wma"))
					imageEntries.add(R.drawable.music);
				else if (returnedFile[k].getName().toLowerCase().endsWith(".mp4") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".mov") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".mkv") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".flv") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".3gp") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".avi") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".vob"))
					imageEntries.add(R.drawable.video);
				else if (returnedFile[k].getName().toLowerCase().endsWith(".jpeg") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".jpg") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".png") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".bmp") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".gif"))
					imageEntries.add(R.drawable.images);
				else if (returnedFile[k].getName().toLowerCase().endsWith(".pdf") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".doc") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".txt") ||
						 returnedFile[k].getName().toLowerCase().endsWith(".docx"))
					imageEntries.add(R.drawable.text);
				else if (returnedFile[k].getName().toLowerCase().endsWith(".apk"))
					imageEntries.add(R.drawable.apkfile);
				else if (returnedFile[k].getName().toLowerCase().endsWith(".zip"))
					imageEntries.add(R.drawable.icon_zip);
				else
					imageEntries.add(R.drawable.unknown);
												
				// Every entry has already added one item to each parallel list, so index k is
				// valid even for entries that become no row. With hiding on, folders starting with
				// a dot are dropped, and so are files ending in .odex or starting with a dot,
				// except .nomedia.
				if (returnedFile[k].isDirectory()){
					if(isHide){
						String fName = returnedFile[k].getName();
						if(fName.startsWith(".")){
							//do nothing here
						}else{
							RowItem item = new RowItem(imageEntries.get(k), fileEntries
									.get(k), descEntries.get(k), returnedFile[k].getAbsolutePath());
							rowItems.add(item);
						}
					}else{
						RowItem item = new RowItem(imageEntries.get(k), fileEntries
								.get(k), descEntries.get(k), returnedFile[k].getAbsolutePath());
						rowItems.add(item);
					}
				}else{
					if(isHide){
						String fName = returnedFile[k].getName();
						if(!fName.endsWith(".odex") && (!fName.startsWith(".") || fName.equals(".nomedia"))){
							RowItem item = new RowItem(imageEntries.get(k), fileEntries
									.get(k), descEntries.get(k), returnedFile[k].getAbsolutePath());
							rowItems.add(item);
						}
					}else{
						RowItem item = new RowItem(imageEntries.get(k), fileEntries
								.get(k), descEntries.get(k), returnedFile[k].getAbsolutePath());
						rowItems.add(item);
					}
				}
				}
													
					// With hiding on, a folder holding a .nomedia file is shown as empty. The file
					// rule above keeps .nomedia in the rows so that this check can find it.
					if(isHide){
						for(int y = 0; y < rowItems.size(); y++){
							String title = rowItems.get(y).getTitle();
							if(title.equals(".nomedia")){
								rowItems.clear();
								break;
							}
						}
					}
			}
				
		}	
	}
    
    @Override
	public boolean onLongClick(View v) {

    	if(!selectionMode){
	        selectionList = new ArrayList<String>();
	        selectionViews = new ArrayList<View>();
	        
	        final RowItem rowItem = (RowItem)v.getTag();
			final String filePath = rowItem.getfilePath();
			selectionList.add(filePath);
			selectionViews.add(v);
			
			ImageView markSelect = (ImageView)v.findViewById(R.id.mark_select);
			markSelect.setVisibility(LinearLayout.VISIBLE);
			
	        selectedViews.clear();
	        selectedViews.add(markSelect);
			
	        boolean isAllSelected = false;
			// A folder with a single row is fully selected by this first press.
			if(rowItems.size() == selectionList.size())
				isAllSelected = true;
			
			LinearLayout menuLayout = customView.showLongPressedMenu(false, this, this, isAllSelected);
			//added for music all files
			File f = new File(filePath);

			 FileFilter ff = new FileFilter(){

				@Override
				public boolean accept(File f) {
					String musicFilePath = f.getName().toLowerCase();
					return musicFilePath.endsWith(".mp3") || musicFilePath.endsWith(".ogg") ||
							musicFilePath.endsWith(".wav") || musicFilePath.endsWith(".aac") ||
							musicFilePath.endsWith(".m4a") || musicFilePath.endsWith(".wma") ||
							musicFilePath.endsWith(".mid");
				}
				 
			 };
			//only add if the directory holds music files
			if(f.canRead() && f.isDirectory() && f.listFiles(ff).length > 0){
				//adding the view to the menu to play all files
				View menuItem = this.getLayoutInflater().inflate(R.layout.menu_view, null);
				TextView menuTitle = (TextView)menuItem.findViewById(R.id.menu_title);
				menuTitle.setText(this.getString(R.string.play_all));
				menuItem.setOnClickListener(this);
				menuItem.setId(R.id.play_all);
				
				menuLayout.addView(menuItem);
			}
			selectionMode = true;
    	}
        return true;
	}
    

	@SuppressWarnings("static-access")
	@Override
	public void onClick(final View v) {
		// Only the selection menu's entries lack a tag: file rows carry their RowItem, and the
		// header buttons and side-menu entries a tag from their layouts. This test separates
		// selection-menu actions from all other clicks.
		if(v.getTag() == null){
			// With one item selected, each action acts on that path. Details and rename end
			// selection mode even on the storage page, where they do nothing. Delete, harsh delete
			// and copy/move keep the selection there.
			if(selectionList.size() == 1){
				File itemedFile = new File (selectionList.get(0));
			switch(v.getId()){
				case R.id.details:
					if(!folder.toString().equals(externalStorage))
						getDetails(itemedFile);
					deselectAll();
					selectionMode = false;
					break;
				case R.id.rename:
					if(!folder.toString().equals(externalStorage))
						showCustomDialog(itemedFile);
					deselectAll();
					selectionMode = false;
					break;
				case R.id.delete:
					if(!folder.toString().equals(externalStorage)){
						// moveToTrash removes the row from the screen by taking the first view of
						// selectionViews, which is this item's view.
						moveToTrash(itemedFile);
						deselectAll();
						selectionMode = false;
					}
					break;
				case R.id.harsh_del:
					if(!folder.toString().equals(externalStorage)){
						FullDelete(itemedFile);
						deselectAll();
						selectionMode = false;
					}
					break;
				case R.id.copy_move:
					if(!folder.toString().equals(externalStorage)){
						moveCopy(itemedFile);
						deselectAll();
						selectionMode = false;
					}
					break;
				case R.id.share:
					shareTheFile(itemedFile);
					deselectAll();
					selectionMode = false;
					break;
				case R.id.view:
					if(!itemedFile.isDirectory()){
						Intent i = new Intent(this, OpenTextFiles.class);
						i.putExtra("clickedFile", itemedFile.toString());
						i.putExtra("CurrentFolder", folder.toString());
						Log.d("ListFolders", itemedFile.toString());
						startActivity(i);
					}
					deselectAll();
					selectionMode = false;
					break;
				case R.id.open_as:
					Intent ints = new Intent();
					ints.setAction(android.content.Intent.ACTION_VIEW);
					ints.setDataAndType(Uri.fromFile(itemedFile), "*/*");
					Intent chooser = Intent.createChooser(ints, "Open with");
					startActivity(chooser);
					deselectAll();
					selectionMode = false;
					break;
				case R.id.select_all:
					selectAll();
					break;
				// Every entry of the folder is passed, not only the music files that the menu
				// check looked for.
				case R.id.play_all://plays all files of the selected folder as music
					List<String> selFiles = new ArrayList<String>();
					for(int i = 0; i < itemedFile.list().length; i++){
						selFiles.add(itemedFile.getAbsolutePath() + "/" + itemedFile.list()[i]);
					}
					playFilesAsMusic(selFiles);
					deselectAll();
					selectionMode = false;
					break;
				case R.id.zip_all://zips the selected file
					List<String> selFile = new ArrayList<String>();
					selFile.add(itemedFile.getAbsolutePath());
					zipTheFiles(selFile);
					deselectAll();
					selectionMode = false;
			}
			}else if(selectionList.size() > 1){
				switch(v.getId()){
					case R.id.rename:
						// The dialog keeps this list object. deselectAll hides the marks but
						// leaves the list's contents, and a later long press or select-all assigns
						// a new list rather than emptying this one.
						showRenameDialog(selectionList);
						deselectAll();
						selectionMode = false;
						break;
					case R.id.select_all:
						selectAll();
						break;
					case R.id.send_marked:
						sendAllFiles();
						deselectAll();
						selectionMode = false;
						break;
					case R.id.copy_move_marked:
						copyAllFiles();
						deselectAll();
						selectionMode = false;
						break;
					case R.id.trash_marked:
						trashAll();
						deselectAll();
						selectionMode = false;
						break;
					case R.id.delete_marked:
						deleteAll();
						deselectAll();
						selectionMode = false;
						break;
					case R.id.play_all:
						playFilesAsMusic(selectionList);
						deselectAll();
						selectionMode = false;
						break;
					case R.id.zip_all://zips all files
						zipTheFiles(selectionList);
						deselectAll();
						selectionMode = false;
						break;
				}
			}
		}else if(v == sideMenuOptions[0]){
			filter = fileFilters.no_filter;
			customView.showHideMenu();
			customView.setSelectedFilterBackground((TextView) v);
			new LoadTheList().execute();
		}else if(v == sideMenuOptions[1]){
			filter = fileFilters.doc_filter;
			customView.showHideMenu();
			customView.setSelectedFilterBackground((TextView) v);
			new LoadTheList().execute();
		}else if(v == sideMenuOptions[2]){
			filter = fileFilters.vid_filter;
			customView.showHideMenu();
			customView.setSelectedFilterBackground((TextView) v);
			new LoadTheList().execute();
		}else if(v == sideMenuOptions[3]){
			filter = fileFilters.music_filter;
			customView.showHideMenu();
			customView.setSelectedFilterBackground((TextView) v);
			new LoadTheList().execute();
		}else if(v == sideMenuOptions[4]){
			filter = fileFilters.pic_filter;
			customView.showHideMenu();
			customView.setSelectedFilterBackground((TextView) v);
			new LoadTheList().execute();
		}else if(v == sideMenuOptions[5]){
			//This option moves the user to the Preference screen
			Intent iPref = new Intent(this, BasePreferences.class);
			startActivityForResult(iPref, SETTINGS);
			customView.showHideMenu();			
		}else if(v == sideMenuOptions[6]){
			//About the app
			Intent about = new Intent(this, About.class);
			startActivity(about);
			customView.showHideMenu();
		}else if(v == sideMenuOptions[7]){
			//This option closes the app
			finish();
			customView.showHideMenu();
		}else if(v == shareBtn){
			// Sends a fixed text through the system share chooser.
			String shareStr = "F-Base is a file explorer that gives you the real feel of your files." +
					" Get the app from PlayStore: http://play.google.com/store/apps/details?id=com.dallanix.fbase";
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
			startActivity(Intent.createChooser(shareIntent, "Share"));
		}else if(v == searchBtn){
			// Opens the search bar. Each text change starts a SearchTask for the whole current
			// text, which searches only the current folder.
			customView.showSearchBar(true);
			final EditText searchBox = customView.getSearchBox();
			searchBox.requestFocus();
			
			searchBox.addTextChangedListener(new TextWatcher(){
				@Override
				public void afterTextChanged(Editable e) {
					final String searchString = searchBox.getText().toString();
					SEARCHED = true;
					new SearchTask(searchString).execute();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					//nothing happens here
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					//nothing happens here
				}});
			// Marks the search as open, so the back key closes it before navigating.
			ISSEARCH = true;
		}else if(v == menuBtn){
			customView.showHideMenu();
		}else if(v == newFolderBtn){
			if(!folder.toString().equals(externalStorage))
				createNewFolder();
		}else if(v.getId() == R.id.new_folder){
			if(!folder.toString().equals(externalStorage))
				createNewFolder();
		}else if(v.getId() == R.id.settings){
			Intent iPref = new Intent(this, BasePreferences.class);
			startActivityForResult(iPref, SETTINGS);
		}else{
			// A row was clicked. Its RowItem tag supplies the path, and selection mode decides
			// between toggling and opening.
			final RowItem rowItem = (RowItem)v.getTag();
			final String filePath = rowItem.getfilePath();
			
			if(selectionMode){
				// A second click on a selected row unselects it. When the last one goes, selection
				// mode ends and the menu closes.
				if(selectionList.contains(filePath)){
					selectionList.remove(filePath);
					selectionViews.remove(v);
					
					ImageView markSelect = (ImageView)v.findViewById(R.id.mark_select);
					markSelect.setVisibility(LinearLayout.GONE);
					
					selectedViews.remove(markSelect);
					if(selectionList.isEmpty()){
						selectionMode = false;
						customView.hideLongPressedMenu();
					}
				}else{
					ImageView markSelect = (ImageView)v.findViewById(R.id.mark_select);
					markSelect.setVisibility(LinearLayout.VISIBLE);
					
					selectedViews.add(markSelect);
					selectionList.add(filePath);
					selectionViews.add(v);
				}
				
				// The menu is redrawn for the new count: the single-item layout for one, the
				// multi-item layout for two or more.
				boolean isAllSelected = false;
				if(selectionList.size() == rowItems.size())
					isAllSelected = true;
				
				if(selectionList.size() == 1)
					customView.showLongPressedMenu(false, this, this, isAllSelected);
				else if (selectionList.size() >= 2)
					customView.showLongPressedMenu(true, this, this, isAllSelected);
			}else{
				//The selection of the first rows
				if(rowItem.getTitle().equals("Apps")){
					Intent i = new Intent(this, AppManager.class);
					startActivityForResult(i, WAITINGFORSTATECHANGE);
				}else if(rowItem.getTitle().equals("Trash")){
					Intent i = new Intent(this, GetTrash.class);
					startActivityForResult(i, WAITINGFORSTATECHANGE);
				}else{
					// When clicking from the storage page, the clicked volume is remembered so
					// trash goes to that volume.
					if(folder.equals(Environment.getExternalStorageDirectory().getParentFile().getAbsoluteFile()))
						selectedStorage = filePath;
					
					// folder briefly holds the clicked entry. For a file, the viewer is launched
					// and folder is set back to its parent at the end, as it is after an entry
					// that can't be read.
					folder = new File(filePath);
					// A folder that can be read is opened by reloading. A file is handed to a
					// viewer based on its lower-cased extension.
					if(folder.canRead()){
						ISSEARCH = false;
						SEARCHED = false;
						if(folder.isDirectory()){
							runTheFiles();
						}else{//if it is a file
							String fName = folder.getName().toLowerCase();
							if(fName.endsWith(".jpg") || fName.endsWith(".jpeg") || fName.endsWith(".png") || 
									fName.endsWith(".gif") || fName.endsWith(".bmp")){
								Intent i = new Intent(this, OpenAndShake.class);
								i.putExtra("clickedFile", folder.getAbsolutePath());
								// The path up to the last slash is the containing folder:
								// "/sdcard/Pics/a.jpg" gives "/sdcard/Pics".
								i.putExtra("CurrentFolder", folder.getAbsolutePath().substring(0, folder.getAbsolutePath().lastIndexOf("/")));
								startActivity(i);
							}else if(fName.endsWith(".txt")){
								Intent i = new Intent(this, OpenTextFiles.class);
								i.putExtra("clickedFile", folder.getAbsolutePath());
								i.putExtra("CurrentFolder", folder.getAbsolutePath().substring(0, folder.getAbsolutePath().lastIndexOf("/")));
								startActivity(i);
							}else if(fName.endsWith(".mp3") || fName.endsWith(".wma") || fName.endsWith(".aac") ||
									fName.endsWith(".ogg") || fName.endsWith(".m4a") || fName.endsWith(".wav")){
								Intent i = new Intent(this, MusicActivity.class);
								ArrayList<String> musicFiles = new ArrayList<String>();
								musicFiles.add(folder.getAbsolutePath());
								i.putExtra("files_to_play", musicFiles);
								startActivity(i);
							}else if(fName.endsWith(".mp4") || fName.endsWith(".3gp") || fName.endsWith(".mov") ||
									fName.endsWith(".flv") || fName.endsWith(".mkv") || fName.endsWith(".avi") ||
									fName.endsWith(".vob")){
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setDataAndType(Uri.fromFile(folder), "video/*");
								Intent chooser = Intent.createChooser(i, "Open with...");
								startActivity(chooser);
							}else if(fName.endsWith(".pdf")){
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.fromFile(folder));
								Intent chooser = Intent.createChooser(i, "Open with...");
								startActivity(chooser);
							}else if(fName.endsWith(".apk")){
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.setDataAndType(Uri.fromFile(folder), "application/vnd.android.package-archive");
								startActivity(i);
							}else if(fName.endsWith(".zip")){
								Intent i = new Intent(this, ZipListFiles.class);
								i.putExtra("zipFile", folder.getAbsolutePath());
								startActivity(i);
							}else{
								// The extension is the text after the last dot. A name with no dot
								// gives lastIndexOf -1, so the whole name is used: "readme" stays
								// "readme". An unknown extension gives a null MIME type and the
								// toast.
								String ext = "*";
								try{
									ext = fName.substring(fName.lastIndexOf(".") + 1);
								}catch(Exception e){
									ext = "*";
								}
								MimeTypeMap myMime = MimeTypeMap.getSingleton();
								Intent openFile = new Intent();
					            openFile.setAction(Intent.ACTION_VIEW);
								String mimeType = myMime.getMimeTypeFromExtension(ext);
					            openFile.setDataAndType(Uri.fromFile(folder),mimeType);
					            openFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            boolean isIntentSafe;
					            
					            // queryIntentActivities confirms that some installed app accepts
					            // the intent, so the chooser is shown only when the intent can be
					            // handled.
					            PackageManager pMgr = getPackageManager();
					            if(pMgr.queryIntentActivities(openFile, 0).size() > 0)
					            	isIntentSafe = true;
					            else
					            	isIntentSafe = false;

				            if (isIntentSafe && mimeType != null) {
				            	Intent chooser = Intent.createChooser(openFile, "Open with...");
								startActivity(chooser);
				            }else{
				            	Toast.makeText(this, "Unknown file type", Toast.LENGTH_SHORT).show();
				            }
							}
							// Opening a file doesn't change the listed folder, so folder goes back
							// to the file's parent.
							folder = folder.getParentFile();
						}
					}else{
						Toast.makeText(this, "This file/folder can not be opened", Toast.LENGTH_SHORT).show();
						folder = folder.getParentFile();
					}
				}
			}
		}
	}
	
	/**
	 * Renames several files at once with FileOperation.RenameMultipleTask. The new name and
	 * extension fields are hidden while their "use default" boxes are ticked.
	 */
	private void showRenameDialog(final List<String> files){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rename_dialog_layout);
		dialog.setCancelable(false);
		
		final LinearLayout renameView = (LinearLayout)dialog.findViewById(R.id.rename_view);
		final ProgressBar progressView = (ProgressBar)dialog.findViewById(R.id.progressbar);
		
		final EditText filesName = (EditText)dialog.findViewById(R.id.files_name);
		final EditText filesExt = (EditText)dialog.findViewById(R.id.files_ext);
		final CheckBox useDefaultName = (CheckBox)dialog.findViewById(R.id.use_name);
		final CheckBox useDefaultExt = (CheckBox)dialog.findViewById(R.id.use_ext);
		
		// The starting state of the boxes comes from the layout, so the fields are hidden to match
		// it.
		if(useDefaultName.isChecked()){
			filesName.setText("");
			filesName.setVisibility(EditText.GONE);
		}
		if(useDefaultExt.isChecked()){
			filesExt.setText("");
			filesExt.setVisibility(EditText.GONE);
		}
		
		useDefaultName.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean checked) {
				if(checked){
					filesName.setText("");
					filesName.setVisibility(EditText.GONE);
				}else
					filesName.setVisibility(EditText.VISIBLE);
			}
		});
		
		useDefaultExt.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean checked) {
				if(checked){
					filesExt.setText("");
					filesExt.setVisibility(EditText.GONE);
				}else
					filesExt.setVisibility(EditText.VISIBLE);
			}
		});
		
		Button renameBtn = (Button)dialog.findViewById(R.id.rename_btn);
		Button cancelBtn = (Button)dialog.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		renameBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String extension = filesExt.getText().toString();
				String name = filesName.getText().toString();
				boolean IS_USE_NAME = useDefaultName.isChecked();
				boolean IS_USE_EXT = useDefaultExt.isChecked();
				
				Log.d("RENAME DEBUG", files.size() + "");
				new FileOperation.RenameMultipleTask(progressView, renameView, dialog, extension, name, 
					IS_USE_NAME, IS_USE_EXT, files).execute();
				// The reload is started right after the rename task, not when the rename task
				// finishes.
				new LoadTheList().execute();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * zip files after it 
	 * has selected some files
	 * @param files
	 */
	private void zipTheFiles(List<String> files){
		// Creates a zip beside the first selected path. One file /a/b gives /a/b.zip; several
		// files with first path /a/x.txt give a name like /a/x.txt_417.zip, with a random number
		// from 0 to 999. A failure shows a toast, and the folder is reloaded in either case.
		if(files.size() > 0){
			String zipFileName;
			if(files.size() == 1)
				zipFileName = files.get(0) + ".zip";
			else{
				zipFileName = files.get(0) + "_" + ((int)(Math.random()*1000)) + ".zip";
			}
			
			try {
				// The cast holds for the lists passed in by onClick, which are all ArrayLists.
				new ZipClass().zipFiles((ArrayList<String>)files, zipFileName);
			} catch (IOException e){
				e.printStackTrace();
				Toast.makeText(this, "Unable to zip file(s)", Toast.LENGTH_SHORT).show();
			}
			runTheFiles();//run files again
		}
	}
	 
	/**
	 * creates a new intent to play a list of 
	 * files preferably music files
	 * @param files
	 */
	private void playFilesAsMusic(List<String> files){
		 // The cast holds for both callers, which pass ArrayList instances.
		 Intent i = new Intent(this, MusicActivity.class);
		 i.putExtra("files_to_play", (ArrayList<String>)files);
		 startActivity(i);
	}
	 
	/**
	 * Directories are emptied recursively before deletion, since File.delete fails on a non-empty
	 * directory. Each selected path takes the first remaining selected row view, which leaves the
	 * screen only when its file is deleted.
	 */
	private void deleteAll(){
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		
		aDialog.setMessage("Are you sure you want to delete all permanently?")
				.setTitle("Harsh Delete?")
				.setCancelable(false)
				.setPositiveButton("Delete All", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	
			        	// Ignored on the storage page, where the rows are volumes rather than
			        	// files.
			        	if(!folder.toString().equals(externalStorage)){
			        		for(int y = 0; y < selectionList.size(); y++){
			        			File f = new File(selectionList.get(y));
			        			if(f.exists() && f.canRead() && f.canWrite()){
			        				if(f.isDirectory()){
			        					deleteFolder(f);
			        					f.delete();
			        				}else
			        					f.delete();
        						
			        				mainView.removeView(selectionViews.get(0));
			        			}
			        			// The front view is dropped even when the file was skipped, so
			        			// selectionViews keeps step with the loop over selectionList.
			        			selectionViews.remove(0);
			        		}
			        	}
			        }

					// Depth-first: each subfolder is emptied before its own delete, because
					// File.delete fails on a folder that still has contents.
					private void deleteFolder(File folder){
						for(File files : folder.listFiles())
                    	if(files.isDirectory()){
                    		deleteFolder(files);
                    		files.delete();
                    	}else
                    		files.delete();
					}
			    }).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			            dialog.cancel();
			        }
			    });
		aDialog.create().show();
	}
	 
	/**
	 * Moves each selected item to trash on the UI thread. The progress dialog is shown and
	 * dismissed within the same call. For a selection A, B, C where B can't be written: A is
	 * trashed and its view removed, leaving B, C; B's view moves to the back, giving C, B; C is
	 * trashed and its view removed.
	 */
	private void trashAll(){
		 final ProgressDialog dialog = new ProgressDialog(ListFiles.this);
		 dialog.setCancelable(false);
		 dialog.setIndeterminate(false);
		 dialog.setMessage("Moving to trash. Please wait");
		 dialog.setTitle("Trashing Files");
		 dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		 dialog.show();
		 for(int y = 0; y < selectionList.size(); y++){
	      			File f = new File(selectionList.get(y));
	      			if(f.exists() && f.canRead() && f.canWrite())
	      				moveToTrash(f);
	      			else
	      				// Its view stays selected, behind the views that moveToTrash removes next.
	      				selectionViews.add(selectionViews.remove(0));
	        }
		 dialog.dismiss();
		 Toast.makeText(this, "Files moved to trash", Toast.LENGTH_SHORT).show();
	 }
	 
	 /**
	  * Hands the selected paths to CopyAndMove. A RESULT_OK reply under ACTIVITY_CREATE reloads
	  * the folder.
	  */
	 private void copyAllFiles(){
		 Intent i = new Intent(this, CopyAndMove.class);
		 i.putExtra("filesToCopy", (ArrayList<String>)selectionList);
		 startActivityForResult(i, ACTIVITY_CREATE);
		 Toast.makeText(this, "Copy/Move to...", Toast.LENGTH_SHORT).show();
	 }
	 
	 /**
	  * Shares every selected file in one intent. Folders are skipped, and nothing is sent if only
	  * folders were selected.
	  */
	 private void sendAllFiles(){
		 ArrayList<Uri> uris = new ArrayList<Uri>();
		 for(int y = 0; y < selectionList.size(); y++){
 			File f = new File(selectionList.get(y));
 			if(!f.isDirectory())
 				uris.add(Uri.fromFile(f));
 		 }
		 if(uris != null && !uris.isEmpty()){
			 Intent i = new Intent();
			 i.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
			 i.setType("*/*");
			 i.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
			 startActivity(i);
		 }
	 }
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.list_files, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean consumed = true;
		switch(item.getItemId()){
		case R.id.new_folder:
			if(!folder.toString().equals(externalStorage))
				createNewFolder();
			break;
		case R.id.settings:
			//This option moves the user to the Preference
			//screen
			Intent iPref = new Intent(this, BasePreferences.class);
			startActivityForResult(iPref, SETTINGS);
			break;
		default:
			consumed = super.onMenuItemSelected(featureId, item);
			break;
		}
		return consumed;
	}
	
    /**
     * Creates a folder with the typed name under the current folder, then reloads. An empty name
     * makes the path the current folder plus "/", which exists, so it shows "Folder already
     * exist".
     */
    private void createNewFolder(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.new_directory);
		final EditText editText = (EditText) dialog.findViewById(R.id.new_folder_name);
		Button btn = (Button) dialog.findViewById(R.id.folder_create);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!folder.toString().equals(externalStorage)){
					String newName = editText.getText().toString();
					String newPath = folder.getPath() + "/" + newName;
					File newFile = new File(newPath);
					if(!newFile.exists() && !newFile.isDirectory()){
						newFile.mkdir();
						runTheFiles();
					}else
						Toast.makeText(ListFiles.this, "Folder already exist", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_long_press, menu);
	}	
	
	/**
	 * Set by onContextItemSelected. The selection actions in onClick use their own local variable
	 * of the same name.
	 */
	File itemedFile = null;
	
	/**
	 * Builds the file from the current folder and the title of the row at the menu's position. The
	 * menu info must come from an adapter view for the cast to hold.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    itemedFile = new File(folder.toString() + "/" + rowItems.get(info.position).getTitle());
    	if(!itemedFile.canRead()){
    		Toast.makeText(this, "Access Denied", Toast.LENGTH_SHORT).show();
    	}
	    return super.onContextItemSelected(item);
	}
	
	/**
	 * Shares one file with any app that accepts a stream. Folders are refused with a toast.
	 */
	private void shareTheFile(File file) {
        if (file.isDirectory()) {
            Toast.makeText(this, "Impossible to send folder", Toast.LENGTH_SHORT).show();
        }
        else {
        	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_SEND);
        	intent.setType("*/*");
        	intent.putExtra(Intent.EXTRA_STREAM,
        			Uri.fromFile(
        					file
        					)
        			);
        	startActivity(intent);
        }
    }
	
	/**
	 * Number of seconds enableBlu asks the device to stay discoverable.
	 */
	private static final int DISCOVER_DURATION = 300;
	
	private static final int REQUEST_BLU = 10;
	
	boolean isSendable = false;
	
	/**
	 * Asks the user to make the device discoverable. The answer comes back in onActivityResult
	 * under REQUEST_BLU.
	 */
	public void enableBlu() {
		Intent discoveryIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoveryIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, DISCOVER_DURATION);
        startActivityForResult(discoveryIntent, REQUEST_BLU);
	}
	
	/**
	 * Hands a single path to CopyAndMove, the same way copyAllFiles hands over a selection.
	 */
	private void moveCopy(File file) {
		Intent i = new Intent(this, CopyAndMove.class);
		ArrayList<String> files = new ArrayList<String>();
		files.add(file.getPath());
		i.putExtra("filesToCopy", files);
		startActivityForResult(i, ACTIVITY_CREATE);
		Toast.makeText(this, "Copy/Move to...", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Request codes for this activity's own startActivityForResult calls.
	 */
	private int ACTIVITY_CREATE = 1;
	private int SETTINGS = 2;
	private int MARKFILES = 3;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		/*Result of the bluetooth discoverable request*/
		if(requestCode == REQUEST_BLU){
			// An accepted discoverability request comes back with the granted duration as its
			// result code, so matching DISCOVER_DURATION means the user said yes.
			if(resultCode == DISCOVER_DURATION && requestCode == REQUEST_BLU)
				isSendable = true;
			else
				Toast.makeText(this, "File not send", Toast.LENGTH_SHORT).show();
		}
		
		if(requestCode == ACTIVITY_CREATE){
			if(resultCode == Activity.RESULT_OK)
				runTheFiles();
		}
		
		if(requestCode == SETTINGS){
			if(resultCode == Activity.RESULT_OK){
				// After settings return OK, this activity is started again with CLEAR_TOP so that
				// the new preferences take effect. The second setAction replaces the first, so the
				// intent carries ACTION_MAIN.
				Intent startAgain = new Intent(this, ListFiles.class);
				startAgain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startAgain.setAction(Intent.ACTION_PACKAGE_RESTARTED);
		        	 
				startAgain.addCategory(Intent.CATEGORY_LAUNCHER);
				startAgain.setAction(Intent.ACTION_MAIN);
				startActivityForResult(startAgain, WAITINGFORSTATECHANGE);
			}
		}
		
		if(requestCode == MARKFILES){
			if(resultCode == 10 || resultCode == 11)
				getFilesToList();
		}
		
		// Any reply carrying this code is passed on to this activity's own caller before
		// finishing, so the whole chain of activities closes.
		if(resultCode == KILLALLACTIVITIES){
			setResult(KILLALLACTIVITIES);
			finish();
		}
	}

	/**
	 * Renames within the current folder. When that works, it updates the first selected row view
	 * and its RowItem in place instead of reloading the list.
	 */
	private void showCustomDialog(final File file){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rename_layout);
		final EditText editText = (EditText) dialog.findViewById(R.id.new_name);
		editText.setText(file.getName());
		editText.requestFocus();
		Button btn = (Button) dialog.findViewById(R.id.rename_file);
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(!folder.toString().equals(externalStorage)){
					String newName = editText.getText().toString();
					String newPath = folder.getPath() + "/" + newName;
					File newFile = new File(newPath);
					// renameTo would replace a file that has the name already, so a taken name is
					// refused unless only its case changes. The row follows a rename that worked.
					if((!newFile.exists() || newName.equalsIgnoreCase(file.getName())) && file.renameTo(newFile)){
						// deselectAll hides the marks but keeps selectionViews, so the renamed row
						// is still at index 0 when the button is pressed.
						View fileView = selectionViews.get(0);
						TextView tv = (TextView)fileView.findViewById(R.id.title);
						tv.setText(newName);
						selectionViews.remove(0);
						
						RowItem rI = (RowItem)fileView.getTag();
						rI.setfilePath(newPath);
						rI.setTitle(newName);
					}
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Asks for confirmation, then deletes the file or the folder with all its contents. The toast
	 * and the removal of the row view happen whether or not the delete worked.
	 */
	private void FullDelete(final File file){
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		
		aDialog.setMessage("Are you sure you want to delete permanently?")
				.setTitle("Harsh Delete?")
				.setCancelable(false)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	
			        	if(!folder.toString().equals(externalStorage)){
			        		if(file.isDirectory()){
		                		deleteFolder(file);
		                		file.delete();
		                	}else
		                		file.delete();
					
		                	Toast.makeText(ListFiles.this, file.getName() + " is deleted", Toast.LENGTH_SHORT).show();
							mainView.removeView(selectionViews.get(0));
							selectionViews.remove(0);
			        	}
			        }

					// Same depth-first emptying as in deleteAll: contents go before the folder
					// holding them.
					private void deleteFolder(File folder){
						for(File files : folder.listFiles())
                    	if(files.isDirectory()){
                    		deleteFolder(files);
                    		files.delete();
                    	}else
                    		files.delete();
					}
			    }).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			        	Log.d("Delete?","Cancel!");
			            dialog.cancel();
			        }
			    });
		aDialog.create().show();
	}
	
	/**
	 * Shows name, last-modified time, size and permissions in a dialog. A folder's size is the
	 * recursive total of its files. For example, 5,368,709,120 bytes falls in the GB range and
	 * shows "5 GB"; 1 TiB or more shows "Unknown Size".
	 */
	private void getDetails(File file){
		String fileName = file.getName();
		long fsize;
		if(file.isDirectory())
			fsize = getAllFilesAndLength(file);
		else
			fsize = file.length();
		
		String fileSize;
		if (fsize < 1024) {
			fileSize = fsize + " bytes";
		}
		else if (fsize >= 1024 && fsize < 1048576) {
			fileSize = fsize / 1024 + " kB";
		}
		else if (fsize >= 1048576 && fsize < 1073741824) {
			fileSize = fsize / 1024 / 1024 + " MB";
		}
		else if (fsize >= 1073741824 && fsize < 1099511627776L) {
			fileSize = fsize / 1024 / 1024 / 1024 + " GB";
		}
		else {
			fileSize = "Unknown Size";
		}
		// Date.toString gives the full default date and time format, unlike the day-month-year
		// format used in rows.
		String lastModified = "" + new Date(file.lastModified());
		String executable;
		if(file.canExecute())
			executable = "Yes";
		else
			executable = "No";
		String readable;
		if(file.canRead())
			readable = "Yes";
		else
			readable = "No";
		String writeable;
		if(file.canWrite())
			writeable = "Yes";
		else
			writeable = "No";
		
		String details = "Name: " + fileName +
						 "\nLast Modified: " + lastModified +
						 "\nSize: " + fileSize +
						 "\nExecutable: " + executable +
						 "\nReadable: " + readable +
						 "\nWritable: " + writeable;
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
		
		aDialog.setMessage(details)
				.setTitle("Details")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
			            dialog.cancel();
			        }
			    });
		aDialog.create().show();
	}
	
	/**
	 * Adds up the lengths of all files below the folder, recursing into subfolders; folders add
	 * nothing themselves.
	 */
	private long getAllFilesAndLength(File file){
		long size = 0;
		for(File f: file.listFiles())
			if(f.isDirectory())
				size += getAllFilesAndLength(f);
			else
				size += f.length();
		return size;
	}
	
	/**
	 * Picks the storage root a file lives on: the volume chosen from the storage page if there is
	 * one, otherwise the path component right after externalStorage. With "/storage/emulated",
	 * split gives three parts; a parent "/storage/emulated/0/Music" splits into "", storage,
	 * emulated, 0, Music, so part 3 gives "/storage/emulated/0".
	 */
	private String getStorageDir(File file){
		String selectedStorage;
		if(!this.selectedStorage.equals(""))
			selectedStorage = this.selectedStorage;
		else{
			String externalStr = Environment.getExternalStorageDirectory().getParent();
			String eStrs[] = externalStr.split("/");
			String pStrs[] = file.getParent().split("/");
            selectedStorage = externalStr + "/" + pStrs[eStrs.length];
		}
		return selectedStorage;
	}
	
	/**
	 * Moves a file into the .trash folder of its storage root under a hashed name. A trash record
	 * is written first and deleted again if the rename didn't happen. On success, the first
	 * selected row view leaves the screen.
	 */
	private void moveToTrash(File file){
		File trashFolder = new File(getStorageDir(file) + "/.trash");
		File noMedia = new File(trashFolder.getAbsoluteFile() + "/.nomedia");
        if(!trashFolder.exists()){
        	trashFolder.mkdir();
        	try {
				noMedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // Checked on its own so that a .trash folder that already exists also gets its .nomedia
        // file.
        if(!noMedia.exists()){
        	try {
				noMedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        File in = new File(file.getAbsolutePath());
        if(in.exists()){
        	// The time is added before hashing, so trashing the same path twice gives two
        	// different names in .trash.
        	String hashName = DatabaseEngine.stringHash(in.getAbsolutePath() + System.currentTimeMillis());
        	File out = new File(trashFolder.getAbsolutePath() + "/" + hashName);

        	Log.d("TRASH DEBUG: FILE", in.getAbsolutePath());
        	Log.d("TRASH DEBUG: TRASH", out.getAbsolutePath());
        	int id = addTrashToDatabase(in, out);
			in.renameTo(out);

            // Success is judged by the destination existing, not by renameTo's return value.
            if(out.exists()){
            	if(out.isDirectory())
            		Toast.makeText(this, "Folder (" + file.getName() 
            						+ ") moved to trash", Toast.LENGTH_SHORT).show();
            	else
            		Toast.makeText(this, "File (" + file.getName() 
            				+ ") moved to trash", Toast.LENGTH_SHORT).show();
            	mainView.removeView(selectionViews.get(0));
    			selectionViews.remove(0);
            }else{
            	removeTrashFromDatabase(id);
            	Toast.makeText(this, "File (" + file.getName() 
        				+ ") could not be moved to trash", Toast.LENGTH_SHORT).show();
            }
        }
	}
	
	/**
	 * Paths of the selected rows, and their row views in the same order. Both are null until the
	 * first long press creates them.
	 */
	List<String> selectionList;
	List<View> selectionViews;
    ImageButton shareBtn;
	ImageButton menuBtn;
	ImageButton newFolderBtn;
	ImageButton searchBtn;
	/**
	 * Mount paths of the readable storage volumes.
	 */
	ArrayList<String> storageList = new ArrayList<String>();
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
        @Override
        public void onDestroy(){
        	super.onDestroy();
        }


	boolean MENUOPENED = false;
	
	private void showMenu(){
		
	}
	
	private void hideMenu(){
		 
	}
	
	/**
	 * Toggles the selection. When fewer than all rows are selected it marks every row, relying on
	 * rowViews.get(i) being the view of rowItems.get(i). Otherwise it clears the selection and its
	 * menu.
	 */
	private void selectAll(){
		// Builds new selection lists, so any dialog still holding the earlier list keeps that one.
		boolean isAllSelected = false;

		Log.d("1 DEBUG SELECT ALL", "" + selectionList.size() + " : " +  rowItems.size());
		if(selectionList.size() < rowItems.size()){
        selectionList = new ArrayList<String>();
        selectionViews = new ArrayList<View>();
        selectedViews = new ArrayList<ImageView>();
        for(int i = 0; i < rowItems.size(); i++){
        final RowItem rowItem = rowItems.get(i);
		final View v = rowViews.get(i);
		final String filePath = rowItem.getfilePath();
			selectionList.add(filePath);
			selectionViews.add(v);
				
				ImageView markSelect = (ImageView)v.findViewById(R.id.mark_select);
				markSelect.setVisibility(LinearLayout.VISIBLE);
				selectedViews.add(markSelect);
        }
        isAllSelected = true;
		customView.showLongPressedMenu(true, this, this, isAllSelected);
		}else{
			deselectAll();
			selectionMode = false;
		}

		Log.d("2 DEBUG SELECT ALL", "" + selectionList.size() + " : " +  rowItems.size());
	}
	
	/**
	 * Hides the mark on every view in selectionViews and closes the selection menu. The lists keep
	 * their contents and selectionMode is left alone, so each caller sets selectionMode itself.
	 */
	private void deselectAll(){
		for(int i = 0; i < selectionViews.size(); i++){
			View v = selectionViews.get(i);
			ImageView markSelect = (ImageView)v.findViewById(R.id.mark_select);
			markSelect.setVisibility(LinearLayout.GONE);
			}
		customView.hideLongPressedMenu();
	}
	
	@Override
	public void onBackPressed(){
		if(customView.getMenuState() != CustomLayout.MenuState.OPENING && customView.getMenuState() != CustomLayout.MenuState.CLOSING){
			if(customView.getMenuState() == CustomLayout.MenuState.OPEN)
				customView.showHideMenu();
			else if(ISSEARCH){
				ISSEARCH = false;
				customView.showSearchBar(false);
				if(SEARCHED){
					SEARCHED = false;
					runTheFiles();
				}
			}
        	else if (isReleased){
        		//only handled once the list has finished loading
				if(isMenuShow){
					hideMenu();
					isMenuShow = false;
				}else if(selectionMode){
					deselectAll();
					selectionMode = false;
				}else if(folder.toString().equals(externalStorage)){
					finish();
				}else if(folder.toString().equals("/") || folder.toString().equals("")){
					// Going back from "/" or "" goes to the storage page rather than further up.
					folder = new File(externalStorage);
					runTheFiles();
				}else{
					// Going back from a volume's root goes to the storage page instead of the
					// volume's real parent folder.
					if(storageList.contains(folder.getAbsolutePath())){
						folder = new File(externalStorage);
						runTheFiles();
					}else{
						folder = new File(folder.getParent());
						runTheFiles();
					}
				}
			}
		}
    }
    
    /**
     * Each constant's name is what gets stored in file_filters.filter_type.
     */
    public enum fileFilters{
    	no_filter, doc_filter, vid_filter, music_filter, pic_filter
    }
    
    /**
     * Loads the current folder. While it runs, the progress view is shown and back navigation is
     * paused; afterwards the row views are rebuilt.
     */
    private class LoadTheList extends AsyncTask<String, String, String>{
    	
    	@Override
    	public void onPreExecute(){
    		customView.showProgress(true);
    		isReleased = false;
    	}

		@Override
		protected String doInBackground(String... params) {
			// Resetting here lets this load start at most one background recheck of a cached
			// listing.
			ISRELOADED = false;
			doFileGetOperations();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result){
			customView.showProgress(false);
			customView.loadTheMainViews();
			isReleased = true;
		}
    }
    
    /**
     * Lists the current folder's direct children whose names match the typed text, replacing the
     * rows. Subfolders are not searched.
     */
    private class SearchTask extends AsyncTask<String, String, String>{
    	
    	String searchWord;
    	
    	public SearchTask(String searchWord){
    		this.searchWord = searchWord;
    	}
    	
    	@Override
    	public void onPreExecute(){
    		customView.showProgress(true);
    		isReleased = false;
    		// Old rows and views are cleared up front so that no stale row stays clickable during
    		// the search.
    		mainView.removeAllViews();
    		rowViews.clear();
    	}

		@Override
		protected String doInBackground(String... params) {
			FileFilter nameFilter = new FileFilter(){
				@Override
				public boolean accept(File file) {
					boolean matched = true;
					
					// The text "*.mp3" splits into "*" and "mp3", and names are tested with
					// endsWith("mp3"), without the dot. "*." splits into a single part, so nothing
					// matches. Any other text is matched as a lower-case substring, and empty text
					// matches every child.
					if(searchWord.startsWith("*.")){
						String splt[] = searchWord.split("\\.");
						if(splt.length > 1){
							String ext = splt[1].toLowerCase();
							if(file.getName().toLowerCase().endsWith(ext))
								return matched;
						}
					}else{
						// The field is lowercased in place, so later calls in the same search
						// compare against the lowered text.
						searchWord = searchWord.toLowerCase();
						if(file.getName().toLowerCase().contains(searchWord))
							return matched;
					}
					
					return false;
				}
			};
			
			File files[] = folder.listFiles(nameFilter);
			
			fileEntries.clear();
			descEntries.clear();
			imageEntries.clear();
			rowItems.clear();
			
			// A folder that can't be read lists as null; nothing is found in it.
			if(files == null)
				return null;
			for(File f : files){
				String fileName = f.getName();
				String filePath = f.getAbsolutePath();
				String fileDesc = "Found in " + f.getParent();
				
				int fileIcon;
				
				if(f.isDirectory())
					fileIcon = R.drawable.folder;
				else if (f.getName().toLowerCase().endsWith(".mp3") || f.getName().toLowerCase().endsWith(".aac") ||
						 f.getName().toLowerCase().endsWith(".m4a") || f.getName().toLowerCase().endsWith(".wav") ||
						 f.getName().toLowerCase().endsWith(".ogg") || f.getName().toLowerCase().endsWith(".wma"))
					fileIcon = R.drawable.music;
				else if (f.getName().toLowerCase().endsWith(".mp4") || f.getName().toLowerCase().endsWith(".mov") ||
						 f.getName().toLowerCase().endsWith(".mkv") || f.getName().toLowerCase().endsWith(".flv") ||
						 f.getName().toLowerCase().endsWith(".3gp") || f.getName().toLowerCase().endsWith(".avi") ||
						 f.getName().toLowerCase().endsWith(".vob"))
					fileIcon = R.drawable.video;
				else if (f.getName().toLowerCase().endsWith(".jpeg") || f.getName().toLowerCase().endsWith(".jpg") ||
						 f.getName().toLowerCase().endsWith(".png") || f.getName().toLowerCase().endsWith(".bmp") ||
						 f.getName().toLowerCase().endsWith(".gif"))
					fileIcon = R.drawable.images;
				else if (f.getName().toLowerCase().endsWith(".pdf") || f.getName().toLowerCase().endsWith(".doc") ||
						 f.getName().toLowerCase().endsWith(".txt") || f.getName().toLowerCase().endsWith(".docx"))
					fileIcon = R.drawable.text;
				else if (f.getName().toLowerCase().endsWith(".apk"))
					fileIcon = R.drawable.apkfile;
				else if (f.getName().toLowerCase().endsWith(".zip"))
					fileIcon = R.drawable.icon_zip;
				else
					fileIcon = R.drawable.unknown;
				
				// Only the leading-dot rule applies here; the listing's .odex and .nomedia rules
				// do not.
				if(isHide){
					if(!f.getName().startsWith(".")){
						imageEntries.add(fileIcon);
						fileEntries.add(fileName);
						descEntries.add(fileDesc);
						
						RowItem item = new RowItem(fileIcon, fileName, fileDesc, filePath);
						rowItems.add(item);
					}
				}else{
					imageEntries.add(fileIcon);
					fileEntries.add(fileName);
					descEntries.add(fileDesc);
					
					RowItem item = new RowItem(fileIcon, fileName, fileDesc, filePath);
					rowItems.add(item);
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(String result){
			customView.loadTheMainViews();
			customView.showProgress(false);
			isReleased = true;
		}
    }
    
    /**
     * Rechecks a folder whose filtered listing came from the cache. It lists the folder again and
     * compares the "::"-joined paths with the stored string. If they differ, even only in order,
     * it rewrites the cache in the background, then rebuilds the rows and reloads the views.
     */
    class UpdateFileFilterList extends AsyncTask<String, String, String>{
    	/**
    	 * These fields hold the state from when the task was created. folder hides the outer
    	 * field, so the recheck targets the folder whose cache was read even if the user has moved
    	 * on.
    	 */
    	File files[];
    	fileFilters filter;
    	File folder;
    	boolean RELOAD = false;
    	String pathList = "";
    	
    	public UpdateFileFilterList(File filesToUpdate[], fileFilters filter, File folder){
    		this.files = filesToUpdate;
    		this.folder = folder;
    		this.filter = filter;
    	}

		@Override
		protected String doInBackground(String... params) {
			dbEngine.open();
			// Same columns as the outer gets array, so gets[0] is the path-list column.
			String gets[] = new String[]{"filter_files_list", "filter_id",
					"filter_path", "filter_time", "filter_type"};
			Cursor getFilterFiles = dbEngine.getDistinctDataFromDatabaseTable(gets, "file_filters", "filter_path=? AND " +
	    			"filter_type=?", new String[]{folder.getAbsolutePath(), filter.toString()});
	    		if(getFilterFiles != null){
	    			getFilterFiles.moveToLast();
	    			if(getFilterFiles.getCount() > 0){
	    				getFilterFiles.moveToFirst();
	    				pathList = getFilterFiles.getString(getFilterFiles.getColumnIndexOrThrow(gets[0]));
	    			}
	    			getFilterFiles.close();
	    		}
	    	dbEngine.close();
	    	
	    	String newPathList = "";
	    	
	    	// Uses the outer fileFilter field, meaning the filter that is current when the task
	    	// runs.
	    	File updateFiles[] = folder.listFiles(fileFilter);
	    	
	    	// Joined exactly as insertFilterinDb joins paths, so equal strings mean the same files
	    	// in the same order.
	    	for(int i = 0; i < updateFiles.length; i++){
	    		String concat = "::";
	    		if(i == 0)
	    			concat = "";
	    		newPathList = newPathList + concat +updateFiles[i].getAbsolutePath();
	    	}
	    	
	    	if(!newPathList.equals(pathList)){
	    		insertFilterinDb(updateFiles, filter, folder.getAbsolutePath());
	    		Log.d("UPDATE DATA", "data must be updated");
	    		RELOAD = true;
	    	}
			
			return null;
		}
    	
		@Override
		public void onPostExecute(String result){
			if(RELOAD){
				// Rebuilt here, on the UI thread, so that no row views are being built from the
				// lists while they change.
				doFileGetOperations();
				customView.loadTheMainViews();
				RELOAD = false;
			}
		}
    }
}
