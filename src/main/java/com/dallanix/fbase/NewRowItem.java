package com.dallanix.fbase;

import android.graphics.drawable.Drawable;

/**
 * One row of the apps list, whose icon is the app's own drawable.
 */
public class NewRowItem {
	private Drawable image;
	private String title;
	private String desc;

	public NewRowItem(Drawable image, String title, String desc) {
		this.image = image;
		this.title = title;
		this.desc = desc;
	}

	public Drawable getImageId() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}
}
