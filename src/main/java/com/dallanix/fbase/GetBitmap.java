package com.dallanix.fbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes an image file scaled down to fit reqWidth x reqHeight.
 */
public class GetBitmap {
	private File file;
	private int reqWidth, reqHeight;

	public GetBitmap(Context context, File file, int reqWidth, int reqHeight) {
		this.file = file;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}

	/**
	 * Returns null when the file can't be decoded.
	 */
	public Bitmap getBitmap() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		// The largest power of two that keeps the decoded image at least as large as the screen.
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null)
			return null;

		float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
		if (scale >= 1)
			return bitmap;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}
}
