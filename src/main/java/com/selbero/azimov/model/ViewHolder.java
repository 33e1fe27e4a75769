/*
 * Holds an image view, its bitmap and a progress view. When FileCache reports a loaded URI, it
 * decodes the bitmap from that URI and posts a displayer for the three views to the activity's UI
 * thread.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;

public class ViewHolder implements FileCache.Listener {
    public ImageView imageView;
    public Bitmap bitmap;
    public ImageView progressView;
    private Activity mActivity;

    public ViewHolder(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void resourceLoaded(String uri) {
        this.bitmap = ImageUtil.loadBitmapFromUrl(uri, 3, null);
        displayImage();
    }

    public void displayImage() {
        // Without an activity nothing is shown, though resourceLoaded still keeps the decoded
        // bitmap.
        if (mActivity != null) {
            mActivity.runOnUiThread(ImageUtil.makeBitmapDisplayer(this.imageView, this.bitmap, this.progressView));
        }
    }
}
