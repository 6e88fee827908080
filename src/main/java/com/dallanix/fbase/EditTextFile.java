/*
 * Opens the file named by the "fileName" intent extra, shows its whole contents in an editable
 * text field, and when the save menu item is chosen writes the field back over the same file.
 * Reading and writing convert between bytes and text with the platform default charset, one byte
 * at a time.
 */
package com.dallanix.fbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EditTextFile extends Activity{
	EditText et;
	String text;
	InputStream is;
	String path;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_text);
		
		Intent i = getIntent();
		
		if(i!=null)
		{
			path = i.getExtras().getString("fileName");
			File file = new File(path);
			String name = file.getName();
			
			setTitle(getTitle()+" - "+name);
		}
		
		et = (EditText) findViewById(R.id.edit);
		text = getTextOfFile();
		
		if(text!=null)
		{
			et.setText(text);
		}
	}
	
	/**
	 * Reads the file one byte at a time into a buffer and decodes it with the platform default
	 * charset. Returns "" if opening or reading fails, so the caller never gets null.
	 */
	private String getTextOfFile(){
		
		String s="";
		
		try {
			
			is = new FileInputStream(path);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			try {
				
				int k = is.read();
				
				while(k!=-1){
					baos.write(k);
					k = is.read();
				}
				s = baos.toString();
				
			} catch (IOException e) {
				
				e.printStackTrace();
			} finally {
				is.close();
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		return s;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edittext_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.save_text:
				// RESULT_OK is set once the file is written; if that fails, the editor stays open
				// with the edits and says so.
				if(writeToFile()){
					setResult(RESULT_OK);
					finish();
				}else
					Toast.makeText(this, "Unable to save file", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
		
		// Runs for every item, save included, after this method's own handling.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Overwrites the file at path with the field's text. Returns true only after every byte is
	 * written and both streams are closed; if any step throws, it returns false and the editor
	 * stays open.
	 */
	private boolean writeToFile()
	{
		// Encodes with the platform default charset, the same one getTextOfFile decodes with, so
		// text that was loaded and saved unchanged keeps its bytes.
		byte[] bytes = et.getText().toString().getBytes();
		
		ByteArrayInputStream strIs = new ByteArrayInputStream(bytes);
		
		OutputStream os;
		try {
			os = new FileOutputStream(path);
			
			try {
				int k = strIs.read();
				
				while(k!=-1)
				{
					os.write(k);
					k = strIs.read();
				}
				
				strIs.close();
				os.close();
				return true;
				
			} catch (IOException e) {
				
				e.printStackTrace();
				os.close();
			}
					
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		return false;
	}
}
