/*
 * Offers a lookup of files under a path; its method returns null.
 */
package com.dallanix.fbase.engine;

import java.util.List;

public class FilesLister {

	public List<String> getFilesFrom(String path) {
		return null;
	}

}
