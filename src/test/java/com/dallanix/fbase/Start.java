package com.dallanix.fbase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric, standing in for an Android device: the folder named by
 * -Dstorage serves as the device's external storage. Prints the rows on the launcher screen and
 * writes its screenshot to -Dscreenshot (target/screenshot.png by default). Run it by name only,
 * as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		File storage = new File(System.getProperty("storage", "")).getAbsoluteFile();
		if (!storage.isDirectory())
			throw new IllegalArgumentException("-Dstorage must name a folder: " + storage);
		Host.mount(storage);
		Activity activity = Host.launch();

		for (String row : Host.rows(activity))
			System.out.println(row);

		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, screen.getWidth(), screen.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
	}
}
