/*
 * Packs files into a zip archive, extracts an archive into a folder, and lists an archive's
 * entries as display rows with an icon chosen by extension. Each method opens and closes its own
 * streams through java.util.zip, and nothing is shared between calls beyond the buffer size.
 * Extraction checks each entry's resolved path against the target folder before writing anything
 * for it.
 */
package com.dallanix.fbase.engine;

import android.util.Log;

import com.dallanix.fbase.R;
import com.dallanix.fbase.RowItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipClass {
	private static final int BUFFER_SIZE = 8192;
	private static final String TAG = "ZIP CLASS";

	/**
	 * Writes every listed file as a top-level entry named after the part of its path after the
	 * last slash, so "/a/x.txt" and "/b/x.txt" would both become "x.txt" and ZipOutputStream
	 * rejects the second with an exception. Each source stream is closed after its entry, and the
	 * archive stream is closed even when a copy fails.
	 */
	public void zipFiles(ArrayList<String> filePaths, String zipFile)
			throws IOException {

		BufferedInputStream origin = null;
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipFile)));
		try {
			byte data[] = new byte[BUFFER_SIZE];
			for (int i = 0; i < filePaths.size(); i++) {
				FileInputStream fi = new FileInputStream(filePaths.get(i));
				origin = new BufferedInputStream(fi, BUFFER_SIZE);
				try {
					ZipEntry entry = new ZipEntry(filePaths.get(i).substring(
							filePaths.get(i).lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					origin.close();
				}
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Extracts every entry under _targetLocation, creating folders as needed and overwriting
	 * existing files; any error is logged and then rethrown.
	 */
	public void unzipFile(String _targetLocation, String FileToUnzip, boolean isExtractAll, ArrayList<String> filesToExtract) throws IOException {
		if(isExtractAll) {
			try{
				// Create target directory
				File f = new File(_targetLocation);
				if(!f.isDirectory()) {
					f.mkdirs();
				}
				ZipInputStream zin = new ZipInputStream(new FileInputStream(FileToUnzip));
	
				try{
					ZipEntry ze = null;
					while ((ze = zin.getNextEntry()) != null)
					{
						// Plain concatenation, so the target needs a trailing separator:
						// "/sdcard/out/" with "a/b.txt" gives "/sdcard/out/a/b.txt", while
						// "/sdcard/out" with "a.txt" gives "/sdcard/outa.txt", which the next
						// check rejects.
						String path = _targetLocation + ze.getName();
	
						if (!isInsideDirectory(f, new File(path))) {
							Log.w(TAG, "Skipping entry outside target location: " + ze.getName());
							continue;
						}
	
						if (ze.isDirectory()) {
							File unzipFile = new File(path);
							if(!unzipFile.isDirectory()) {
								unzipFile.mkdirs();
							}
						}
						else {
	
							// Unzipping files with their paths; an archive need not list their folders
							new File(path).getParentFile().mkdirs();
							FileOutputStream fout = new FileOutputStream(path, false);
	
							try{
								// Copies one byte per call; reads return -1 at the end of the
								// current entry, not of the archive.
								for (int c = zin.read(); c != -1; c = zin.read())
								{
									fout.write(c);
								}
	
								zin.closeEntry();
	
							}
							finally
							{
								fout.close();
							}
						}
	
					}
				}
				finally{
					zin.close();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Unzip exception", e);
				// The caller learns that the archive was not extracted.
				throw e;
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; the appended separator
	 * keeps "/data/out2/f" from passing for base "/data/out".
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Reads entries in archive order into rows of icon, name, size text and path; on an error it
	 * logs it and returns the rows gathered so far.
	 */
	public List<RowItem> getFilesFromZip(String zipFile) {
		List<RowItem> filez = new ArrayList<RowItem>();
		List<Integer> iconsList = new ArrayList<Integer>();
		try {
			ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry ze = null;
				// Counts entries; exactly one icon is added per entry, so iconsList.get(i) is
				// always the current entry's icon.
				int i = 0;
				while ((ze = zin.getNextEntry()) != null) {
					String path = ze.getName();
					
					if (ze.isDirectory()) {
						iconsList.add(R.drawable.folder);
					}
					else {
						// Extensions match case-insensitively and the first matching group wins;
						// anything unlisted gets the unknown icon.
						if (path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".aac") || 
								path.toLowerCase().endsWith(".m4a") || path.toLowerCase().endsWith(".wav") || path.toLowerCase().endsWith(".ogg") || path.toLowerCase().endsWith(".wma")) {
							iconsList.add(R.drawable.music);
						} else if (path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".mov") || 
								path.toLowerCase().endsWith(".mkv") || path.toLowerCase().endsWith(".flv") || path.toLowerCase().endsWith(".3gp") || 
								path.toLowerCase().endsWith(".avi") || path.toLowerCase().endsWith(".vob")) {
							iconsList.add(R.drawable.video);
						} else if (path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".jpg") || 
								path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".gif")) {
							iconsList.add(R.drawable.images);
						} else if (path.toLowerCase().endsWith(".pdf") || path.toLowerCase().endsWith(".doc") ||
								path.toLowerCase().endsWith(".txt") || path.toLowerCase().endsWith(".docx")) {
							iconsList.add(R.drawable.text);
						} else if (path.toLowerCase().endsWith(".apk")) {
							iconsList.add(R.drawable.apkfile);
						} else if (path.toLowerCase().endsWith(".zip")) {
							iconsList.add(R.drawable.icon_zip);
						} else {
							iconsList.add(R.drawable.unknown);
						}
					}
					
					
					// An entry whose header carries no size (as zipFiles writes them) has it once its
					// data is read.
					if (ze.getSize() == -1)
						while (zin.read(new byte[BUFFER_SIZE]) != -1);
					RowItem file = new RowItem(iconsList.get(i), path, ze.getSize() + " bytes", path);
					filez.add(file);
					i++;
				}
			} finally {
				zin.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Unzip exception", e);
		}
		
		return filez;
	}
	
	
}
