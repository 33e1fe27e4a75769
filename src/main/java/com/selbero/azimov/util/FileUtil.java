/*
 * Recursive delete: it deletes the children first and then the file itself, because a folder can
 * only be deleted once it is empty.
 */
package com.selbero.azimov.util;

import java.io.File;

/**
 * Helpers for files and folders.
 */
public final class FileUtil {

	/**
	 * Deletes a file, or a folder with everything in it.
	 * 
	 * @return true if the file or folder itself was deleted
	 */
	public static boolean delete(File file) {
		// listFiles gives null for a plain file, so only folders recurse.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Child results are ignored; if a child fails, the folder stays non-empty and the
				// final delete returns false.
				delete(child);
			}
		}
		// Returns false for a non-empty folder or a file that does not exist.
		return file.delete();
	}
}
