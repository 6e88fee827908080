/*
 * Shows the entries of a zip archive as a list of rows. onCreate reads the archive path from the
 * launching intent, then builds a CustomActivityView whose presetWidgetsCodes starts
 * GetFilesFromZip. That task fills rowItems from ZipClass off the UI thread and then calls
 * loadTheMainViews. setTheWidgets turns each RowItem into an inflated row, and isReleased is false
 * while the task runs.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallanix.fbase.engine.ZipClass;
import com.dallanix.fbase.graphics.CustomActivityView;

import java.util.ArrayList;

public class ZipListFiles extends Activity implements OnClickListener, OnLongClickListener {

	CustomActivityView customView;
	LinearLayout mainView;
	TextView empty;
	RelativeLayout listFiles;
	ArrayList<RowItem> rowItems;
	ArrayList<View> rowViews;
	
	ZipClass zipClass;
	
	String zipFile = "";
	
	boolean isReleased = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        zipClass = new ZipClass();
        rowItems = new ArrayList<RowItem>();
        rowViews = new ArrayList<View>();
        getTheZipFile();
        initializeWidgets(); //Initialize widgets.
    }
	
	private void getTheZipFile() {

    	Intent i = getIntent();
    	// The launching intent must carry extras with a "zipFile" string; getExtras() returns null
    	// when there are none.
    	zipFile = i.getExtras().getString("zipFile");
    }
	
	private void initializeWidgets() {

        customView = new CustomActivityView (true, this, this) {
			
			@Override
			protected void setTheWidgets() {
				mainView = customView.getMainLayout();
				
				LayoutInflater factory = getLayoutInflater();
				listFiles = (RelativeLayout) factory.inflate(R.layout.list_files, null);
				empty = (TextView) listFiles.findViewById(R.id.empty);
				// Clearing the container first means a rebuild replaces the rows instead of
				// appending a second copy.
				mainView.removeAllViews();
				
				LayoutInflater ll = getLayoutInflater();
				for (int i = 0; i < rowItems.size(); i++) {
					RowItem rowItem = rowItems.get(i);
					
					View v = ll.inflate(R.layout.file_rows, null);
					
					ImageView icon = (ImageView) v.findViewById(R.id.icon);
					TextView txtTitle = (TextView) v.findViewById(R.id.title);
					TextView txtDesc = (TextView) v.findViewById(R.id.desc);
					
					txtDesc.setText(rowItem.getDesc());
					txtTitle.setText(rowItem.getTitle());					
					icon.setImageResource(rowItem.getImageId());
					// The RowItem is stored as the tag so the click handlers can get the entry
					// back from the tapped row.
					v.setTag(rowItem);
					v.setOnLongClickListener(ZipListFiles.this);
					v.setOnClickListener(ZipListFiles.this);
					rowViews.add(v);
					mainView.addView(v);
				}
			}
			
			@Override
			protected void presetWidgetsCodes() {

				customView.setHeaderTitle(getString(R.string.app_name_zip));
				new GetFilesFromZip().execute();
			}
		};
		
		customView.run();
		customView.setDirectoryBarText(zipFile);
    }
	
	public void getTheZipSubFiles() {
		// Runs on the background thread and swaps in a new list rather than editing the old one;
		// the cast needs ZipClass to return an ArrayList.
		rowItems = (ArrayList<RowItem>) zipClass.getFilesFromZip(zipFile);
	}
	
	private class GetFilesFromZip extends AsyncTask<String, String, String> {
		
		@Override
		public void onPreExecute() {
			customView.showProgress(true);
			// Cleared here and set again in onPostExecute, so it is false only while a listing is
			// loading.
			isReleased = false;
		}
		
		@Override
		protected String doInBackground(String... params) {
			getTheZipSubFiles();
			return null;
	     }
		
		@Override
		public void onPostExecute(String result) {
			customView.showProgress(false);
			// Called on the UI thread after the listing, so the rebuild sees the new rowItems.
			customView.loadTheMainViews();
			isReleased = true;
		}	
	}

	@Override
	public void onClick(View v) {
		
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}
}
