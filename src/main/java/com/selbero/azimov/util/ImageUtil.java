package com.selbero.azimov.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.services.HttpQueue;

import java.io.File;

public class ImageUtil {
    /**
     * Default max width, large enough that resizeImage does not shrink images.
     */
    public static final int THUMBNAIL_MAX_WIDTH = 10000000; //TODO: Arbitrary high number.  Need to fix this.

    /**
     * View tag key that holds the URL most recently requested for that view.
     */
    public static final int TAG_IMAGE_URL = R.id.tag_image_url;

    @SuppressWarnings("hiding")
    public static Bitmap loadBitmapFromUrl(String url) {
        return loadBitmapFromUrl(url, HttpQueue.PRIORITY_NONE, null);
    }

    @SuppressWarnings("hiding")
    public static Bitmap loadBitmapFromUrl(String url, int priority, FileCache.Listener listener) {
        if (!TextUtils.isEmpty(url)) {
            File resourceFile = Model.Files.getFile(url, priority, listener);
            
            if (resourceFile != null) {
                try {
                    return BitmapFactory.decodeFile(resourceFile.getAbsolutePath());
                } catch (Throwable t) {
                	Logger.e("ImageUtil.loadBitmapFromUrl()", t.toString());
                }
            }
        }
        
        return null;
    }

    /**
     * With a non-empty url, the listener is called with newFile true once the file exists. This
     * may happen synchronously if the file is already cached. With an empty url it is called at
     * once with null and false.
     */
    public static void loadBitmapFromUrl(final String url, final FileCache.ListenerBitmap listener) {
        if (!TextUtils.isEmpty(url)) {
        	Model.Files.getFile(url, HttpQueue.PRIORITY_RESOURCE, new FileCache.Listener() {
        		public void resourceLoaded(String uri) {
        			// The download has finished at this point, so this lookup finds the file on
        			// disk and queues nothing.
        			File resourceFile = Model.Files.getFile(url, HttpQueue.PRIORITY_RESOURCE, null);
    
        			if(resourceFile != null)
        				try {
        					Bitmap bitmap = BitmapFactory.decodeFile(resourceFile.getAbsolutePath());
        					
        					listener.resourceLoaded(uri, bitmap, true);
        				} catch(Throwable t) {
        					Logger.e("ImageUtil.getBitmapFromUrl()", t);
        					listener.resourceLoaded(uri, null, true); //Callback even if we have a failure, to be consistent.
        				}
        			else
        				listener.resourceLoaded(uri, null, true); //Callback even if we have a failure, to be consistent.
        		}
        	});
        }
        else {
        	listener.resourceLoaded(url, null, false); //Callback even if we have a failure, to be consistent.
        }
    }
    
    @SuppressWarnings("hiding")
	public static String getOptimizedBitmapUrl(String url, int width) {
    	// url is encoded, so its own query parameters stay within the url parameter.
    	return "http://media-proxy.example/m/images?url=" + Uri.encode(url) + "&width=" + width;
    }
    
    /**
     * Return screen width in pixels.
     */
    public static int getScreenSize(Activity a) {
        DisplayMetrics dm = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

       
    /**
     * An outer instance is needed because BitmapDisplayer is a non-static inner class.
     */
    public static BitmapDisplayer makeBitmapDisplayer(ImageView placeholderImageView, Bitmap b, ImageView activityIndicator){
    	ImageUtil imageUtil = new ImageUtil();
    	return imageUtil.new BitmapDisplayer(placeholderImageView, b, activityIndicator);
    }
    
    /**
     * Meant to be posted to the UI thread. It shows the bitmap and hides the indicator; with no
     * bitmap, it clears the image and animates the indicator.
     */
    class BitmapDisplayer implements Runnable{
    	private ImageView mImageView, mActivityIndicatorView;
    	private Bitmap mBitmap;
    	AnimationDrawable mActivityIndicatorDrawable;
    	
    	public BitmapDisplayer(ImageView v, Bitmap b, ImageView activityIndicator) {
    		mImageView = v;
    		mBitmap = b;
    		mActivityIndicatorView = activityIndicator;
    		if(null != mActivityIndicatorView){
    			// The indicator's drawable must be an AnimationDrawable, or this cast throws.
    			mActivityIndicatorDrawable = (AnimationDrawable) mActivityIndicatorView.getDrawable();
    		}
    	}
    	
		@Override
		public void run() {
			if(mBitmap != null && mImageView != null){
				mImageView.setImageBitmap(mBitmap);
				
				if(mActivityIndicatorView != null){
					mActivityIndicatorView.setVisibility(View.GONE);
				}
				
			}
			else if(mActivityIndicatorView != null){
				mImageView.setImageBitmap(null);
				mActivityIndicatorView.setVisibility(View.VISIBLE);
				// Starting the animation is posted so it runs after the visibility change has been
				// applied.
				mActivityIndicatorView.post(new Runnable() {
					public void run() {
						mActivityIndicatorDrawable.start();		
					}
				});
			}
		}

    }

    public static void populateImageView(ImageView thumb, String imgUrl) {
        populateImageView(thumb, imgUrl, 0);
    }

    /**
     * Asynchronously load an image from a URI and set it to an ImageView.
     * @param thumb The ImageView to set the image to.
     * @param imgUrl The URI of the image.
     * @param placeholderResId The resource id of a placeholder drawable to set if the image is not available, can be 0.
     */    
    public static void populateImageView(ImageView thumb, String imgUrl, int placeholderResId) {
        populateImageView(thumb, imgUrl, THUMBNAIL_MAX_WIDTH, placeholderResId);
    }
    
    public static void populateImageView(ImageView thumb, String imgUrl, int imagePixelWidth, int placeholderResId) {
        // new Handler() binds to the calling thread's looper, so call this from the UI thread.
        populateImageView(thumb, new Handler(), imgUrl, imagePixelWidth, placeholderResId);
    }
    
    /**
     * Asynchronously load an image from a URI and set it to an ImageView.
     * @param imageView The ImageView to set the image to.
     * @param handler The handler to use to post messages to the UI thread.
     * @param imgUrl The URI of the image.
     * @param maxWidth The maximum width for the image.
     * @param placeholderResId The resource id of a placeholder drawable to set if the image is not available, can be 0.
     */
    public static void populateImageView(final ImageView imageView, final Handler handler, String imgUrl, final int maxWidth, final int placeholderResId) {
    	if (placeholderResId != 0) {
    		handler.post(new Runnable() {
    			public void run() {
    				imageView.setImageResource(placeholderResId);
    				imageView.setVisibility(View.VISIBLE);
    			}
    		});
    	}

    	if (!TextUtils.isEmpty(imgUrl)) {
    		// The tag records the latest request so a reused view ignores results from earlier
    		// URLs.
    		imageView.setTag(TAG_IMAGE_URL, imgUrl);
    		ImageUtil.loadBitmapFromUrl(imgUrl, new FileCache.ListenerBitmap() {
    			public void resourceLoaded(String url, Bitmap bitmap, boolean newFile) {
					if (url.equals(imageView.getTag(TAG_IMAGE_URL))) {
						// Resizing happens on the callback's thread before the result is posted to
						// the handler.
						final Bitmap b = (bitmap != null) ? ImageUtil.resizeImage(bitmap, maxWidth) : null;
						
						handler.post(new Runnable() {
							public void run() {
								if (b != null) {
									imageView.setImageBitmap(b);
									imageView.setVisibility(View.VISIBLE);
								}
								else if (placeholderResId != 0) {
									imageView.setImageResource(placeholderResId);
									imageView.setVisibility(View.VISIBLE);
								}
							}
						});
					}
    			}
    		});
    	}
    }
    
    /**
     * Scales down to width and keeps the aspect ratio, e.g. 800x600 at width 400 gives 400x300. It
     * never enlarges. The input is recycled when scaled, so callers must use only the returned
     * bitmap.
     */
    public static Bitmap resizeImage(Bitmap bmp, int width) {
        if (width < bmp.getWidth()) {
        	int height = (int) (((float)bmp.getHeight() / bmp.getWidth()) * width);
			Bitmap newbmp = Bitmap.createScaledBitmap(bmp, width, height, false);
			bmp.recycle();
			bmp = newbmp;
        }
        return bmp;
    }
}
