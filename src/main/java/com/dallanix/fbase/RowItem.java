package com.dallanix.fbase;

/**
 * One row of a file list: icon resource, title, description and the path that a tap opens.
 */
public class RowItem {
	private int imageId;
	private String title;
	private String desc;
	private String filePath;

	public RowItem(int imageId, String title, String desc, String filePath) {
		this.imageId = imageId;
		this.title = title;
		this.desc = desc;
		this.filePath = filePath;
	}

	public int getImageId() {
		return imageId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public String getfilePath() {
		return filePath;
	}

	public void setfilePath(String filePath) {
		this.filePath = filePath;
	}
}
