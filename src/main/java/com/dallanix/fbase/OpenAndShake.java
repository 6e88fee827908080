/*
 * Shows the images of one folder full screen, starting at the file that was tapped, with previous
 * and next buttons that wrap around. onCreate reads the folder and file from the intent extras.
 * scanBitmapFiles lists the folder's image files sorted by name and finds the tapped file's index.
 * The buttons step that index and load the image at that position, sized for the screen.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class OpenAndShake extends Activity {
	
	// All variables
	File commingFolder = null;
	File fileName = null;
	private List<String> fileEntries = new ArrayList<String>();
	
	int imageNumber;
	ImageView imv;
	TextView tv;
	private GetBitmap getBitmap;
	Bitmap bm;
	/**
	 * Screen size, handed to GetBitmap for each image.
	 */
	int reqWidth, reqHeight;
	
	ImageButton prev, next;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.open_shake);
		imv = (ImageView)findViewById(R.id.image);
		tv = (TextView)findViewById(R.id.getOri);
		
		Display d = getWindowManager().getDefaultDisplay();
		reqWidth = d.getWidth();
		reqHeight = d.getHeight();
		
		  Intent i = getIntent();
		  if(i != null){
			  // Both extras are required; a missing key gives null, and new File with a null path
			  // throws.
			  commingFolder = new File(i.getExtras().getString("CurrentFolder"));
			  fileName = new File(i.getExtras().getString("clickedFile"));
		  }
		  scanBitmapFiles();
		  
		  // The first image is loaded from the tapped file directly, not from the scanned list.
		  displayImages();
		  RelativeLayout rel = (RelativeLayout)findViewById(R.id.btns);
		  rel.setVisibility(1);
		  prev = (ImageButton)findViewById(R.id.prev);
		  
		  next = (ImageButton)findViewById(R.id.next);
		  prev.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Wraps from the first image to the last: with four images, index 0 becomes 4,
					// then 3.
					if(imageNumber <= 0){
						imageNumber = fileEntries.size();
					}
					if(imageNumber > 0)
						imageNumber = imageNumber -1;
					// The old bitmap is recycled to free its pixels before the next one is
					// decoded.
					if(bm != null)
						bm.recycle();
					displayImages(imageNumber);
				}
			});
			
			next.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Wraps from the last image to the first: at index size-1 it becomes -1, then
					// 0.
					if(imageNumber >= fileEntries.size()-1){
						imageNumber = -1;
					}
					if(imageNumber < fileEntries.size()-1)
						imageNumber = imageNumber + 1;
					if(bm != null)
						bm.recycle();
					displayImages(imageNumber);
				}
			});
	}
	
	private void scanBitmapFiles(){
		  if(commingFolder != null && fileName != null){
			  boolean isSDCardPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			  
			if(isSDCardPresent){
				FileFilter filter=new FileFilter() {  
				      @Override
				      public boolean accept(File file) {
				    	  // Matching uses only the lower-cased extension, so a file named
				    	  // PHOTO.JPG is also listed.
				    	  return file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".png") ||file.getName().toLowerCase().endsWith(".bmp") || file.getName().toLowerCase().endsWith(".jpeg") || file.getName().toLowerCase().endsWith(".gif");
				      }
				};
				File[] file = commingFolder.listFiles(filter);
				
				//sort the file names
				if (file != null) {
					// Sorting ignores case, so button order follows names regardless of capital
					// letters.
					Arrays.sort(file, new Comparator<File>() {
						
						@Override
						public int compare(File f1, File f2) {
							return f1.getName().compareToIgnoreCase(f2.getName());
						}
					});
				}
				fileEntries.clear();
				
		          if (file!=null) {
		        	  for(int k=0; k<file.length; k++){
		        		  fileEntries.add(file[k].getPath());
		        		  // If the tapped file isn't among the matches, imageNumber keeps its
		        		  // earlier value, which is 0 on the first scan.
		        		  if(file[k].equals(fileName)){
		        			  imageNumber= k;
		        		  }
		        	  }
		          }
				}
			}
	}
	
	private void displayImages(int clickedFile){
		File f = new File(fileEntries.get(clickedFile));
		getBitmap = new GetBitmap(this, f, reqWidth, reqHeight);
		bm = getBitmap.getBitmap();
		
		// A file that can't be decoded clears the view, which still holds the recycled bitmap.
		imv.setImageBitmap(bm);
		tv.setText(f.getName());
	}
	
	private void displayImages(){
		getBitmap = new GetBitmap(this, fileName, reqWidth, reqHeight);
		bm = getBitmap.getBitmap();
		
		if(bm != null)				
			imv.setImageBitmap(bm);
		tv.setText(fileName.getName());
	}

	@Override
	public void onBackPressed() {
		bm = null;
		super.onBackPressed();
		finish();
	}
	
}
