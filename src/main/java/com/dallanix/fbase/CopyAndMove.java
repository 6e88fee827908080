/*
 * Lets the user pick a destination folder, then copies or moves into it the paths passed in the
 * "filesToCopy" intent extra. Browsing starts one level above the primary external storage
 * directory, where each storage volume is listed with its free space; below that level only
 * subdirectories are shown. Each folder change builds a new CustomActivityView whose hooks refill
 * rowItems on a background task and then draw one row per item, and isReleased keeps the back key
 * idle while a load runs. A long press on a row stores its path in filePath and opens a copy/move
 * dialog, whose choice runs copyFile or moveFile; both set the activity result and finish.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallanix.fbase.engine.StorageUtils;
import com.dallanix.fbase.graphics.CustomActivityView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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

/**
 * Serves as the click and long-click listener for every row, the header's new-folder button and
 * both dialog entries; onClick tells them apart by tag, identity and id.
 */
public class CopyAndMove extends Activity implements View.OnClickListener, View.OnLongClickListener {
	
	/**
     * F_base custom activity view
     */
    public CustomActivityView customView;
    
    /**
     * Main layout about directories and files 
     */
    RelativeLayout listFiles;
    
    /**
     * The main ListView
     */
    ListView listView;
    
    /**
     * The linear layout that will contain row items
     */
    LinearLayout mainView;
    
    TextView empty;
    
    /**
     * File path where to copy or move
     */
    String filePath;
    
    /**
     * Images to put on the top of the customActivityView
     */
    ImageButton menuBtn, searchBtn, shareBtn, newFolderBtn;
    
    /**
     * The dialog offering copy or move for the long-pressed folder
     */
    Dialog menuDialog;
    
    /**
     * The selected files and folders to copy or move
     */
    private ArrayList<String> files = new ArrayList<String>();
    
    /**
     * Directories and their description contents in a list
     */
    private List<String> fileEntries = new ArrayList<String>();
    /**
     * Kept in step with fileEntries and imageEntries: getFilesToList adds to all three for every
     * directory, hidden ones included, so one index points to the same folder in each list.
     */
    private List<String> descEntries = new ArrayList<String>();
    
    /**
     * Image resources that represent either files or documents in a list
     */
    private List<Integer> imageEntries = new ArrayList<Integer>();
    
    /**
     * All three (directories, descripions and drawables) combined in a list
     */
    private List<RowItem> rowItems = new ArrayList<RowItem>();
    /**
     * The directory being browsed. onCreate, row clicks, onBackPressed and createNewFolder change
     * it, and the background load reads it.
     */
    private File folder;
    
    /**
     * Details boolean variable for hidden files and directories inforation
     */
    boolean isHide;
    
    /**
     * Whether the list has finished loading
     */
    boolean isReleased;
    
    /**
     * Date format
     */
    private static final String DATE_FORMAT = "dd-MM-yyyy";
    
    /**
     * Shared preferences
     */
    SharedPreferences prefs;
    
    /**
     * External storage path
     */
    String externalStorage;
    
    /**
     * All of the row views
     */
    List<View> rowViews = new ArrayList<View>();
    
    FileFilter ff, noMedia;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		String root = Environment.getExternalStorageDirectory().getPath();
		
		// Cutting at the last slash keeps the parent, so "/storage/emulated/0" becomes
		// "/storage/emulated". doFileGetOperations stores the same path in externalStorage, so
		// browsing opens on the storage volume list.
		int stop = root.lastIndexOf("/");
		
		root = root.substring(0, stop);
		
		folder = new File(root);
		
		Intent i = getIntent();
		// The caller must put the selected paths under "filesToCopy". getExtras() is used without
		// a null check, so starting this activity with no extras throws.
		files = i.getExtras().getStringArrayList("filesToCopy");
		
		runTheFiles();
	}
	
	/**
     * Run custom activity view class here and put it in F_Base main layout
     */
    private void runTheFiles() {
    	
    	// Called again after every folder change. Each call builds a fresh CustomActivityView,
    	// whose presetWidgetsCodes hook starts a new LoadTheList.
    	customView = new CustomActivityView(true, this,	
    			this){

			@Override
			protected void presetWidgetsCodes() {
				
				// The string argument is ignored; doInBackground never reads its parameters.
				new LoadTheList().execute("");
			}

			@Override
			protected void setTheWidgets() {
				
				customView.setHeaderTitle(getString(R.string.app_name_copy_move));
				
				ArrayList<ImageButton> btns = customView.getMenuIcnBtns();
				
				// The third icon from getMenuIcnBtns is used as the new-folder button, so that
				// list must hold at least three buttons.
				newFolderBtn = btns.get(2);
				
				newFolderBtn.setOnClickListener(CopyAndMove.this);
				
				mainView = customView.getMainLayout();
				LayoutInflater factory = getLayoutInflater();
				listFiles = (RelativeLayout)factory.inflate(R.layout.list_files, null);
				empty = (TextView)listFiles.findViewById(R.id.empty);
				
				// Drops the rows of the previously shown folder before the current ones are added.
				mainView.removeAllViews();
				
				LayoutInflater listFactory = getLayoutInflater();
				
				// Rows come from rowItems, which doFileGetOperations replaces on the background
				// thread, so they show whatever that list held when this hook ran.
				for (int i = 0; i < rowItems.size(); i++) {
					
					final RowItem rowItem = rowItems.get(i);
					
					View listRow = listFactory.inflate(R.layout.file_rows, null);
					
					ImageView icon = (ImageView)listRow.findViewById(R.id.icon);
					TextView txtTitle = (TextView)listRow.findViewById(R.id.title);
					TextView txtDesc = (TextView)listRow.findViewById(R.id.desc);
					
					txtDesc.setText(rowItem.getDesc());
					txtTitle.setText(rowItem.getTitle());
					icon.setImageResource(rowItem.getImageId());
					
					// onClick and onLongClick read this RowItem back to get the row's path. The
					// non-null tag is also what separates a row from a dialog entry in onClick.
					listRow.setTag(rowItem);
					listRow.setOnLongClickListener(CopyAndMove.this);
					listRow.setOnClickListener(CopyAndMove.this);
					
					rowViews.add(listRow);
					
					mainView.addView(listRow);
					
				}
			}
			
    	};
    	
    	customView.run();
    	
    	customView.setDirectoryBarText(folder.getPath());
	}
	
    /**
     * Background async code for listing directories and files
     */
    private class LoadTheList extends AsyncTask<String, String, String> {

		@Override
		public void onPreExecute() {
			//running progress bar and hide main layout
			customView.showProgress(true);
			// While false, onBackPressed does nothing, so the folder cannot change in the middle
			// of a load.
			isReleased = false;
		}

		@Override
		protected String doInBackground(String... arg0) {
			
			doFileGetOperations();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String str) {
			
			//finishing progress bar and set main layout to visible
			customView.showProgress(false);
			customView.loadTheMainViews();
			// Loading is done and the rows are drawn, so the back key works again.
			isReleased = true;
			
		}
    	
    }
    
    /**
     * File and folder list and operations
     */
    private void doFileGetOperations() { 
    	 	
        // Starts empty, so a folder that fails the guard at the end of this method shows no rows
        // at all.
        rowItems = new ArrayList<RowItem>();
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        String isHideKey = getString(R.string.pref_ishide_key);
        externalStorage = Environment.getExternalStorageDirectory().getParent();
        // Defaults to true: names starting with a dot are left out unless the user has turned the
        // preference off.
        isHide = prefs.getBoolean(isHideKey, true);
        setTitle("/"+folder.getName());
  	
  	 	FileFilter ff = new FileFilter() {
    		
         	public boolean accept(File f) {
         		return !f.getName().startsWith(".");
         	}
        };
        
        // Put the copy-complete notification sound on external storage once
        new Thread(new Runnable(){
        	
        	public void run() {
        		
        		File Notifications, notifdir, notif, noMed;
                
                // These paths must match the sound file that copyFile and copyAllInDirectory pass
                // to setSound. Each step is skipped once its file exists, and the .nomedia marker
                // is made only in the same run that creates the .f_base folder.
                Notifications = new File(Environment.getExternalStorageDirectory().getPath()+"/Notifications");
                notifdir = new File(Environment.getExternalStorageDirectory().getPath()+"/Notifications/.f_base");
                notif = new File(Environment.getExternalStorageDirectory().getPath()+"/Notifications/.f_base/copy_complete.wav");
                noMed = new File(Environment.getExternalStorageDirectory().getPath()+"/Notifications/.f_base/.nomedia");
                
                if (!Notifications.exists()) 
                {
               	 Notifications.mkdir();
                }
 
                if (!notifdir.exists()) 
                {
               	 notifdir.mkdir();
               	 try {
                 	noMed.createNewFile();
 				} catch (IOException e1) {}
                }
                
                if (!notif.exists()) 
                {
                	try{
                		
               	 	// Copies the raw resource in 1 KB chunks. Both streams are closed in finally,
               	 	// and any failure ends the thread quietly without touching the listing.
               	 	InputStream is = getResources().openRawResource(R.raw.copy_complete);
               	 	OutputStream os = new FileOutputStream(notif);
               	 	
               	 	byte[] buffer = new byte[1024];
               	 	int read;
               	 	
               	 	try{
               	 	while ((read = is.read(buffer)) != -1) {
                 		os.write(buffer, 0, read);
                 	}
               	 	}finally{
               	 		is.close();
               	 		os.close();
               	 	}
               	 	
                	}
                	catch(IOException e)
                	{
               	 	return;
                	}
                	
                	catch(Exception e1)
                	{
                		return;
                	}
                }
        	}
        }).start();
        
        // With isHide true the first clause passes and the folder needs at least one name not
        // starting with a dot. With isHide false the second clause passes and the folder needs at
        // least one entry of any kind. An unreadable folder lists nothing.
        if (folder.canRead() && (isHide || folder.listFiles().length != 0)
        		&& (!isHide || folder.listFiles(ff).length != 0)) {
        	
        	getFilesToList();
        
        }
        
    }
    
    /**
     * Multiplies block counts by block size in long arithmetic, then formats the results as
     * "<available> free of <total>". For example, 1,000,000 blocks of 4096 bytes give
     * 4,096,000,000 bytes, which is past the int range but fits in a long.
     */
    private String getAvailableSpace(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long totalBlocks = stat.getBlockCount();
        
        return Formatter.formatFileSize(
                this, availableBlocks * blockSize) +
                 " free of " +
                 Formatter.formatFileSize(this, totalBlocks * blockSize);
    }
    
    /**
     * Performs a change in the directory and file list
     */
    private void getFilesToList() {
    	// get all the files from a directory
    	boolean isSDCardPresent = true;
        if(isSDCardPresent) 
        {
        	// At the level above external storage, each storage volume becomes a row, named by its
        	// display name and described by its free space, instead of a directory listing.
        	if(folder.toString().equals(externalStorage)){
        		List<StorageUtils.StorageInfo> lists = StorageUtils.getStorageList();
        		
        		for(int i=0; i<lists.size(); i++){
        			
		        	String desc = getAvailableSpace(lists.get(i).path);
		            RowItem item= new RowItem(R.drawable.folder,lists.get(i).getDisplayName(),desc,lists.get(i).path);
		            rowItems.add(item);
	            
            }
	    	}
	    	
        	else {
	    		FileFilter onlyDir = new FileFilter() {
	         		
	            	public boolean accept(File f) {
	            		
	            		return f.isDirectory();
	            	}
	        	};
	        	
	    	 	int count = 0;
	    		// listFiles returns null when the folder cannot be listed. Arrays.sort then throws
	    		// a NullPointerException, which shows the toast, and the null check below leaves
	    		// no rows.
	    		File[] file = folder.listFiles(onlyDir);
	    		
	    		try{
	    			Arrays.sort(file, new Comparator<File>(){
				    	public int compare(File f1, File f2)
				    	{
				    		return f1.getName().compareToIgnoreCase(f2.getName()); 
				    	} });
	    		}
	    		catch(NullPointerException e)
	    		{
	    			Toast.makeText(this, "Access Denied!", Toast.LENGTH_SHORT).show();
	    		}
	    		
	    		// All four lists are cleared before filling, so together with the shared counter,
	    		// index count means the same directory in each of them.
	    		fileEntries.clear();
	    		descEntries.clear();
	    		imageEntries.clear();
	    		rowItems.clear();
	    		
	    	  	if (file != null) {
	    	  	
	    	  		for ( count = 0; count < file.length; count++) {
	    	  			fileEntries.add(file[count].getName());
	    	  				
	    	        	SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
	    	        	String dateStr = dateFormat.format(new Date(file[count].lastModified()));
	    	        	// Folder sizes are not computed, so each description is the dd-MM-yyyy
	    	        	// modification date followed by two spaces.
	    	        	String size = "";
	    	        
	    	        	descEntries.add(dateStr+"  "+size);
	    	        	imageEntries.add(R.drawable.folder);
	    	        
	    	        	// Only rowItems drops dot-named folders. The parallel lists still get
	    	        	// every entry, which is why imageEntries.get(count) and the others stay
	    	        	// aligned with file[count].
	    	        	if(isHide){
	    	        		String fName = file[count].getName();
	    	        
	    	        		if (!fName.startsWith(".")) {
	    	        
	    	        			RowItem item= new RowItem(imageEntries.get(count),fileEntries.get(count),descEntries.get(count),file[count].getAbsolutePath());
	    	        			rowItems.add(item);
	    	     
	    	        		}
	    	        	
	    	        	}
	    	        	
	    	        	else{
	    	        		
	    	        		RowItem item= new RowItem(imageEntries.get(count),fileEntries.get(count),descEntries.get(count),file[count].getAbsolutePath());
	    	     
	    	        		rowItems.add(item);
	    	        	}
	    	        
	    	     	}
	    		}
				
	    		if(folder.toString().equals(externalStorage)){
					
					for(int z = 0; z < rowItems.size(); z++){
						
						String name = rowItems.get(z).getTitle().toLowerCase();
						Log.d("FILE NAME", name);
						
						if(!name.startsWith("sd")){
						
							Log.d("REMOVED",  name);
							rowItems.remove(z);
						
						}
					}
				}
	    			
	    		}
        }
    }
    
	/**
	 * Copies each selected path into the folder fName; folders go through copyAllInDirectory.
	 * Every path sets the result, so the last path handled decides what the caller sees. An
	 * exception for one path, including the throw null guards, sets RESULT_CANCELED for it and the
	 * loop moves on. A path that no longer exists is skipped without changing the result.
	 */
	private void copyFile(String fName) {
    	
		for(String file : files){
        
			File fg = new File(file);
        
			if(fg.exists()){
            
				try{
            	
					// throw null raises a NullPointerException, which the catch below turns into
					// RESULT_CANCELED. Files of Integer.MAX_VALUE bytes or more are refused this
					// way.
					if(fg.length() >= Integer.MAX_VALUE){
                
						throw null;	
                
					}
                   
            		// In the self-copy check below, a "/" is added to both paths so that a sibling
            		// folder such as /x/Photos2 does not count as lying inside /x/Photos.
            		if(fg.isDirectory()){
            		
            			// A folder copied into itself or a folder inside it would copy its own copy
            			// again and again, so that is refused the same way.
            			if((fName+"/").startsWith(fg.getPath()+"/"))
            				throw null;
            		
            			String o = fg.getName();
                	
            			// Adds "_copy" until the name is free: if "Photos" and "Photos_copy"
            			// already exist in fName, the copy is named "Photos_copy_copy".
            			while(new File(fName+"/"+o).exists()){
                    	
            				o += "_copy";
            			
            			}
                	
            			copyAllInDirectory(fg, o, fName);
                    	
            			Toast.makeText(this, "Folder ("+fg.getName()+") successfully copied", Toast.LENGTH_SHORT).show();
            		
            		}
                 
            		else{
                		
            			// The streams are nested so that the outer finally closes the input and
            			// the inner one closes the output, even if creating the output or copying
            			// fails.
            			InputStream in = new FileInputStream(fg.getPath());
            			try{
                	
            			File y = new File(fName+"/"+fg.getName());
            		
            			// Puts "_copy" before the last dot: "a.txt" becomes "a_copy.txt", then
            			// "a_copy_copy.txt". With no dot, lastIndexOf gives -1, substring throws,
            			// and the catch appends instead, so "README" becomes "README_copy".
            			// ".bashrc" becomes "_copy.bashrc".
            			while(y.exists()){
            			
            				String name = y.getName();
            			
            				try{
            		
            					int b = name.lastIndexOf(".");
            		
            					String extension = name.substring(b);
            					
            					name = name.substring(0, b);
            				
            					name += "_copy";
            				
            					name += extension;
            				
            				}
            			
            					catch(Exception e){
            			
            						name += "_copy";
            			
            					}
            					
            				y = new File(fName+"/"+name);
            		
            			}
            			
            			OutputStream out = new FileOutputStream(y.getPath());
            			try{
                	
            			byte[] buffer = new byte[1024];
                    
				        int read;
				        
				        // Every copy uses notification id 0, so each file's progress notice
				        // replaces the one before. The notice appears only on API 17
				        // (JELLY_BEAN_MR1) or later.
				        NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	                	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
	                	
	                	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                    	{
	                	
					        mBuilder.setContentTitle("F-Base File Copy").setContentText("Copying " + fg.getName()).setSmallIcon(R.drawable.ic_launcher).setProgress(0, 0, true).setOngoing(true);
					        mNotifyManager.notify(0, mBuilder.build());
                    	
                    	}
                    	
            			while((read = in.read(buffer)) != -1){
                    
            				out.write(buffer, 0, read);
            			
            			}
                    	
            			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            			{
            				// Marks the same notification complete and plays the sound file that
            				// the background thread in doFileGetOperations writes to external
            				// storage.
            				mBuilder.setContentText("Copy Complete").setOngoing(false).setSound(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/Notifications/.f_base/copy_complete.wav"))).setProgress(0, 0, false);
				            mNotifyManager.notify(0, mBuilder.build());
            			}
            		
            			}finally{
            				out.close();
            			}
            			}finally{
            				in.close();
            			}
                    
            			Toast.makeText(this, "File ("+fg.getName()+") successfully copied", Toast.LENGTH_SHORT).show();
            		
            		}
            	
            		// Reached only when this path copied without an exception; a later failing
            		// path can still override it with RESULT_CANCELED.
            		setResult(RESULT_OK);
            
            	}
            
            	catch(Exception e){
            
            		setResult(RESULT_CANCELED);
            	
            	}
        	}
		}
   	
        // Finishes after the whole list, whatever each path's outcome was.
        finish();
    }
    
    
    /**
     * Moves each selected path into fName by renaming, with the same "_copy" naming on clashes as
     * copyFile. A success toast appears only when a single path was selected.
     */
    private void moveFile(String fName) {
        
    	for(String file : files){
        	
			File fg = new File(file);
        
			if(fg.exists()){
				
        		
        		File out = new File(fName+"/"+fg.getName());
            	
        		// Same clash naming as copyFile: "a.txt" becomes "a_copy.txt", and a name with no
        		// dot gets "_copy" appended.
        		while(out.exists()){
            	
        			String name = out.getName();
            	
        			try{
            	
        				int y = name.lastIndexOf(".");
            		
        				String extension = name.substring(y);
            	
        				name = name.substring(0, y);
            		
        				name += "_copy";
            		
        				name += extension;
            		
        				out = new File(fName+"/"+name);
        			
        			}
            		
        				catch(Exception e){
            			
        					name += "_copy";
            			
        					out = new File(fName+"/"+name);
            			
        				}
            		
        		}
            	
        		// Renaming fails, for one, across storage volumes; nothing has moved then.
        		if(!fg.renameTo(out)){
        			
        			Toast.makeText(this, "File ("+fg.getName()+") could not be moved", Toast.LENGTH_SHORT).show();
        			
        			continue;
        		}
            
        		if(files.size() <= 1)
                {
        			// Checks the new location, because after a successful rename nothing is left
        			// at fg's old path.
        			if(out.isDirectory()){
                    	
        				Toast.makeText(this, "Folder ("+fg.getName()+") successfully moved", Toast.LENGTH_SHORT).show();
        			
        			}
            	
        			else{
            	
        				Toast.makeText(this, "File ("+fg.getName()+") successfully moved", Toast.LENGTH_SHORT).show();
            		
        			}
                }
        	}
        	
        	// Set on every pass of the loop that did not fail to move its path, whether or not the
        	// path existed.
        	setResult(RESULT_OK);
        }
        
        finish();
    }
    

	/**
	 * Recreates the tree of iFile under fName/tPath. tPath grows by one name per level, so copying
	 * Photos into /b as "Photos_copy" puts its subfolder 2020 at /b/Photos_copy/2020.
	 */
	private void copyAllInDirectory(File iFile, String tPath, String fName){
    
		File Folder = new File(fName+"/"+tPath);
    	
		if(!Folder.exists()){
    		
			Folder.mkdir();
    	
		}
    	
        // If this folder cannot be listed, the loop below throws, and copyFile's catch turns that
        // into RESULT_CANCELED for the whole folder.
        File[] subFiles = iFile.listFiles();
        
        for(File file : subFiles){
            
            if(file.isDirectory()){
            	
            	String tStr = tPath+"/"+file.getName();
            	
                copyAllInDirectory(file, tStr, fName);
            
            }
            
            else{
            	
            	try {
					InputStream in = new FileInputStream(file.getPath());
					try{
				
					File y = new File(Folder.getPath()+"/"+file.getName());
            	
            	
					// Name clashes only arise here when the target folder already existed. The
					// same "_copy" rule as copyFile applies, e.g. "b.jpg" becomes "b_copy.jpg".
					while(y.exists()){
            		
            			String name = y.getName();
            		
            			try{
            		
            				int b = name.lastIndexOf(".");
            		
            				String extension = name.substring(b);
            					
            				name = name.substring(0, b);
            				
            				name += "_copy";
            				
            				name += extension;
            				
            			}
            			
            				catch(Exception e){
            			
            					name += "_copy";
            			
            				}
            					
            			y = new File(Folder.getPath()+"/"+name);
            		
            		}
					
					OutputStream out = new FileOutputStream(y.getPath());
					try{
					
				byte[] buffer = new byte[1024];
                
				int read;
					
				// Each file inside the tree reuses notification id 0, so only the file being
				// copied now is shown.
				NotificationManager mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
                
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            	{
				        mBuilder.setContentTitle("F-Base File Copy").setContentText("Copying " + file.getName()).setSmallIcon(R.drawable.ic_launcher).setProgress(0, 0, true).setOngoing(true);
				        mNotifyManager.notify(0, mBuilder.build());
            	}
                	
				while((read = in.read(buffer)) != -1){
                    
					out.write(buffer, 0, read);
                	
				}
				
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        		{
					mBuilder.setContentText("Copy Complete").setOngoing(false).setSound(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/Notifications/.f_base/copy_complete.wav"))).setProgress(0, 0, false);
		            mNotifyManager.notify(0, mBuilder.build());
		            
        		}
				
					}finally{
						out.close();
					}
					}finally{
						in.close();
					}
            	
            } catch (FileNotFoundException e) {
				
				// A failed file is only logged. The loop goes on with its siblings, and copyFile
				// still reports the folder as successfully copied.
				e.printStackTrace();
			
            } catch (IOException e) {
				
				e.printStackTrace();
            
            }

        }
           	
        }
    	
    }

	/**
	 * Views without a tag are taken to be the two dialog entries, told apart by id, and both use
	 * the folder chosen by the last long press. Tagged views are the new-folder button or a row.
	 */
	@Override
	public void onClick(View v) {
		
		if(v.getTag() == null){
			
			switch (v.getId()) {
			
			case R.id.copy_press:
				
				copyFile(filePath);
				
				menuDialog.cancel();

				break;
			
			case R.id.move_press:
				
				moveFile(filePath);
				
				menuDialog.cancel();

				break;
			
			}
			
		}
		
		else{
		
			if(v == newFolderBtn){
				
				// No folder can be made at the volume-list level, because its rows are storage
				// volumes rather than a real directory listing.
				if(!folder.toString().equals(externalStorage))
					createNewFolder();
			}
			
			
			else{
				RowItem rowItem = (RowItem)v.getTag();
			
				String filePath = rowItem.getfilePath();

				// Clicking a row opens that directory, and runTheFiles reloads the list for it.
				folder = new File(filePath);
			
				if(folder.canRead() && folder.isDirectory()){
				
					runTheFiles();
				
				}
				
				else
				{
					
					Toast.makeText(this, "This file/folder can not be opened", Toast.LENGTH_SHORT).show();
					
				}
			}
			
		}
	}
	
	private void createNewFolder(){
		
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.new_directory);
		
		final EditText editText = (EditText)dialog.findViewById(R.id.new_folder_name);
		
		Button btn = (Button)dialog.findViewById(R.id.folder_create);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checked again on confirm, so a name is only ever added under a real directory.
				if(!folder.toString().equals(externalStorage)){
					
					String newName = editText.getText().toString();
				
					String newPath = folder.getPath()+"/"+newName;
					
					File newFile = new File(newPath);
					
					// An empty name gives a path ending in "/", which File treats as the current
					// folder; it already exists, so the "already exist" toast shows.
					if(!newFile.exists() && !newFile.isDirectory()){
			
						newFile.mkdir();
						
						runTheFiles();
			
					}
		
					else{
			
						Toast.makeText(CopyAndMove.this, "Folder already exist", Toast.LENGTH_SHORT).show();
		
					}
				}
				
				dialog.dismiss();
			
			}
		
		});
		
		dialog.show();
	}

	/**
	 * A long press picks the row's folder as the destination and opens the copy/move choice.
	 * Returning true consumes the press, so the row's click does not also open the folder.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		RowItem rowItem = (RowItem)v.getTag();
		
		filePath = rowItem.getfilePath();
		
		showCopyMoveDialog();
		
		return true;
	}
	
	/**
     * Shows the copy/move choice for the long-pressed folder
     */
    private void showCopyMoveDialog(){
    	menuDialog = new Dialog(this);
    	
    	menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    	menuDialog.setContentView(R.layout.menu_dialog);
    	
    	RelativeLayout copySel = (RelativeLayout)menuDialog.findViewById(R.id.copy_press);
    	copySel.setOnClickListener(this);
    	RelativeLayout moveSel = (RelativeLayout)menuDialog.findViewById(R.id.move_press);
    	moveSel.setOnClickListener(this);
    	
    	menuDialog.show();
    }
    
    @Override
    public void onBackPressed(){
    	
    	// Ignored while a load is running. At the volume list, back closes the activity with
    	// whatever result has been set so far.
    	if(isReleased){
    		
    		if(folder.toString().equals(externalStorage)){
    			
    			finish();
    		}
    		
    		else if(folder.toString().equals("/") || folder.toString().equals("")){
    			
    			folder = new File(externalStorage);
    			
    			runTheFiles();
    		}
    		
    		else{
				// Keeps everything up to and including the last slash: "/storage/emulated/0/DCIM"
				// becomes "/storage/emulated/0/", which File reads as "/storage/emulated/0". From
				// "/storage" this gives "/", and the next back press returns to the volume list.
				int c = folder.getAbsolutePath().lastIndexOf("/");
				
				String backFolderName = folder.getAbsolutePath().substring(0, c + 1);
				
				folder = new File(backFolderName);
				
				runTheFiles();
    		}
    	}
    }
	
}
