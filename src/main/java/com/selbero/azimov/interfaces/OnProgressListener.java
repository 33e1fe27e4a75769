package com.selbero.azimov.interfaces;

/**
 * Reports the progress of a copy or download, on the thread that does the work.
 */
public interface OnProgressListener {

	/**
	 * @param progress bytes done so far
	 * @param total bytes expected in all, or -1 when unknown
	 */
	public void onProgressChange(int progress, int total);
}
