/*
 * Keeps downloaded files in one folder and starts downloads for files that aren't on disk yet.
 * Each file is named by the MD5 of its URL plus .dat, or by the URL's last path segment. On a
 * miss, getFile queues one FileDownloader per file name through HttpQueue and records the name in
 * tried_dls_, so later requests for that name only register their listener in queued_dls_. When
 * that download succeeds, the first caller's listener and every registered listener for the name
 * are called. save writes a compressed bitmap into the same folder.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.HttpQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class FileCache {
	
	public interface Listener {
		public void resourceLoaded(String url);
	}
	
	public interface ListenerBitmap {
		public void resourceLoaded(String url, Bitmap bitmap, boolean newFile);
	}
	
	private File folder_;
	/**
	 * Holds the file names for which a download was already queued. Entries are never removed
	 * here, so each name is queued at most once per instance, even if its download fails.
	 */
	private Hashtable<String, String> tried_dls_ = new Hashtable<String, String>();
	/**
	 * Holds waiting listeners keyed by an increasing counter. Each entry holds a single
	 * file-name-to-listener pair.
	 */
	private Hashtable<Integer, Hashtable<String,Listener>> queued_dls_ = new Hashtable<Integer, Hashtable<String,Listener>>();
	private int queued_dls_index = 0;

	@SuppressWarnings({ "hiding", "unused" })
	public FileCache(Context context, String folder) {
		folder_ = new File(folder);
		
		folder_.mkdirs();
	}
	
	private final String file_name(String url) {
		return (MathUtil.md5(url) + ".dat");
	}
	
	private final File path(String url) {
		return new File(folder_ + "/" + file_name(url));
	}

	public final int count() {
		return  folder_.list().length;
	}
	
	public final File getFile(String url,int priority, final Listener listener) {
		return getFile(url, priority, listener, false);
	}
	
	/**
	 * Returns the file only if it is already on disk, and then calls the listener synchronously.
	 * Otherwise it returns null and starts or joins a download, unless priority is
	 * HttpQueue.PRIORITY_NONE, which only checks the disk.
	 */
	public final File getFile(String url,int priority, final Listener listener, boolean useVerbatimName) {
		if(url == null)
			return null;
		
		File rc;
		
		if(useVerbatimName)
		{
			// The slash found by lastIndexOf is kept in the name. For example, a URL ending in
			// /img/b.png gives /b.png.
			String name = url.substring(url.lastIndexOf("/"));
			rc = new File(folder_ + "/" + name);
		}
		else
			rc = path(url);
		
		// On a miss the method returns null even after starting a download. The listener is called
		// later from the downloader's onFinish, and only if the download succeeds.
		if(!rc.exists()) {
			if(priority != HttpQueue.PRIORITY_NONE) {
				final String name = rc.getName();
				
				if(!tried_dls_.containsKey(name)) {
					tried_dls_.put(name, name);
					
					HttpQueue.addPriorityTask(priority, new FileDownloader(rc, url) {
						@Override
						public void onFinish(boolean success) {
							
							// Waiting listeners are notified only on success, whether or not the
							// first requester passed a listener.
							if(success) {
								if(listener != null)
									listener.resourceLoaded(uri());
								
								Enumeration<Hashtable<String, Listener>> queue_table = queued_dls_.elements();
								
								while(queue_table.hasMoreElements()) {
									Hashtable<String,Listener> queue_item = queue_table.nextElement();
									
									if(queue_item.containsKey(name)) {
										Listener l = queue_item.get(name);
										
										l.resourceLoaded(uri());
									}
								}
							}
						}
					});
				}
				else{
					if(listener != null){
						Hashtable<String,Listener> queue_item = new Hashtable<String,Listener>();
						
						queue_item.put(name, listener);
						
						queued_dls_.put(queued_dls_index++, queue_item);
					}
				}
			}
			
			rc = null;
		}
		else {
			if(listener != null) {
				listener.resourceLoaded(url);
			}
		}
		
		return rc;
	}

	public synchronized File save(boolean replace, Bitmap bitmap, String path, Bitmap.CompressFormat compressFormat, int quality) {
		if(bitmap == null || path == null)
			return null;
		
		File ret_file = new File(folder_ + "/" + path);
		
		// The file is written when it is missing or when replace is true; otherwise the existing
		// file is returned as it is.
		if(ret_file == null || !ret_file.exists() || replace)
		{
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(ret_file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}

			bitmap.compress(compressFormat, quality, fOut);
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Returns null if compression left no file on disk.
			if(!ret_file.exists())
				ret_file = null;
		}
		
		return ret_file;
	}
}
