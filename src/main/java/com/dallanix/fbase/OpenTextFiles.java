/*
 * Shows the contents of a text file whose path arrives in the "clickedFile" extra. A menu item
 * opens EditTextFile on the same path, and when that returns RESULT_OK the file is read again and
 * the view refreshed.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OpenTextFiles extends Activity{
	
	//comming file
	Intent i;
	String path, parts [];
	InputStream is;
	OutputStream os;
	File file;
	
	TextView tv;
	String text = "";
	
	/**
	 * Request code that ties the edit result back to this screen.
	 */
	private static final int EDITTXT = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_lo);
		tv = (TextView)findViewById(R.id.viewtext);
		
		Intent i = getIntent();
		if(i != null){
			path = i.getExtras().getString("clickedFile");
			File f = new File(path);
			String fileName = f.getName();
			
			//set title with newFilename
		 	setTitle(getTitle() + " - " + fileName);
		}
		
		setTheText();
	}
	
	private void setTheText(){
		text = getTextOfFile();
		
		if(text != null)
			tv.setText(text);
	}
	
	private String getTextOfFile(){
		// Stays empty if the file can't be opened or a read fails, because s is set only after the
		// whole file has been read.
		String s = "";
		try {
			is = new FileInputStream(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			try {
				int i = is.read();
				
				// Reads one byte at a time until read returns -1 at end of file.
				while (i != -1) {
					baos.write(i);
					i = is.read();
				}
				// Bytes are decoded with the platform's default charset.
				s = baos.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing in finally runs even when a read fails; a failing close lands in the
				// outer catch.
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.textview_menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Handle item selection
		Intent i;
		boolean isClick;
		switch (item.getItemId()) {
		case R.id.edit_text:
			i = new Intent(OpenTextFiles.this, EditTextFile.class);
			// EditTextFile gets the path under "fileName", a different key from the one this
			// screen received.
			i.putExtra("fileName", path);
			startActivityForResult(i, EDITTXT);
			isClick = true;
			break;
		
		default:
			isClick = super.onMenuItemSelected(featureId, item);
			break;
		}
		return isClick;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == EDITTXT){
			if(resultCode == RESULT_OK){
				setTheText();
			}
		}
	}
}
