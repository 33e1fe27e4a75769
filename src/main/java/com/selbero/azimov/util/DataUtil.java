/*
 * Copies input streams into output streams or byte arrays in 1024-byte chunks, with optional
 * progress reporting. stringFromStream and bytesFromStream use the plain copy loop.
 * blocking_bytes_from_stream uses the interruptible loop instead. That loop stops before the next
 * read once the static streamToStreamInterrupted flag is true, keeps a running byte count in
 * file_downloaded, and updates the shared download dialog on the UI thread using the static
 * file_size.
 */
package com.selbero.azimov.util;

import android.app.ProgressDialog;
import android.util.Log;

import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.Database;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DataUtil {
	private static final String TAG = "DataUtil";
	
	public static int file_downloaded;
	public static int file_size;

	public static String stringFromStream(InputStream stream) {
		String ret_string = null;
		
		try {
			byte[] bytes = bytesFromStream(stream);
			// Decodes with the platform default charset. On any exception the result stays null,
			// and the stream is closed in every case.
			ret_string = new String(bytes);
		} catch (Exception ex) {
			Log.e(TAG, "stringFromStream", ex);
		}
		finally
		{
			if(stream != null)
				try {
					stream.close();
				} catch (IOException e) {
					Log.e(TAG, "stringFromStream", e);
				}
		}
		
		return ret_string;
	}

	public static byte[] bytesFromStream(InputStream stream) throws IOException {
		ByteArrayOutputStream ret_bytes = new ByteArrayOutputStream();
		
		DataUtil.streamFromStream(ret_bytes,stream);
		
		return ret_bytes.toByteArray();
	}
	
	public static void streamFromStream(OutputStream to, InputStream source)
			throws IOException {
		streamFromStream(to, source, null, null);
	}

	/**
	 * Note that listener is invoked in the same thread as the calling method
	 */
	public static void streamFromStream(OutputStream to, InputStream source, OnProgressListener listener, Integer totalSize)
			throws IOException {
		byte buffer[] = new byte[1024];
		int byte_on;
		int totalByteCount = 0;

		// The loop ends when read returns 0 or -1. Progress is reported only when both listener
		// and totalSize are given, and it counts each chunk before the chunk is written.
		while ((byte_on = source.read(buffer)) > 0) {
			if(listener != null && totalSize != null) {
				totalByteCount += byte_on;
				listener.onProgressChange(totalByteCount, totalSize);
			}
			
			to.write(buffer, 0, byte_on);
		}
	}
	
	public static boolean streamToStreamInterrupted = false;

	public static void stream_from_stream_interruptible(OutputStream to, InputStream source)
	throws IOException{
	byte buffer[] = new byte[1024];
	int byte_on;

	file_downloaded = 0;
	while (((!streamToStreamInterrupted) && ((byte_on = source.read(buffer)) > 0))) {
		file_downloaded += byte_on;

		final int percent;
		
		if(Database.progressDialogDownload != null && Database.progressDialogDownload.isShowing()){
			if(file_size > 0){
				// The multiplication is done in long before the division so large byte counts
				// can't overflow int. For example, 512000 of 1024000 bytes gives 51200000 /
				// 1024000 = 50.
				percent = (int) ((100L * file_downloaded) / file_size);
				Util.runOnUiThread(new Runnable() {
					public void run() {
						Database.progressDialogDownload.setProgress(percent);
					}
				});
			}else{
				// An unknown size of 0 or less switches the dialog to an indeterminate spinner
				// instead of a percentage.
				Util.runOnUiThread(new Runnable() {
					public void run() {
						Database.progressDialogDownload.setIndeterminate(true);
						Database.progressDialogDownload.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					}
				});
			}
		}

		to.write(buffer, 0, byte_on);
	}
}

	public static byte[] blocking_bytes_from_stream(InputStream stream)
	throws IOException {
		ByteArrayOutputStream ret_bytes = new ByteArrayOutputStream();

		DataUtil.stream_from_stream_interruptible(ret_bytes,stream);

		return ret_bytes.toByteArray();
	}
	
   public static boolean isStringEmpty(String s) {
      if(s == null) {
         return true;
      }
      String trimmed = s.trim();
      // A string holding only whitespace also counts as empty.
      return trimmed.length() <= 0;
   }

}
