/*
 * Cursor-adapter base whose protected populate helpers never touch a view directly: each wraps the
 * target view and its new value in a small holder object, posts it as a Message to mHandler, and
 * the matching case of that handler's switch applies the change when the message is processed.
 * Both handlers use the no-argument Handler constructor, so they deliver on the looper of the
 * thread that constructs the adapter. Image loading stores the requested URL as a view tag so a
 * late callback for a rebound ImageView is dropped. A second path, through FileCache.Listener,
 * maps a downloaded URI to a row view in uri_lookup_ and lets handler_ refresh its thumbnail from
 * the DataObject kept in the view's tag; PictureListener guards its updates with mImageMap in the
 * same way.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ViewUtil;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * A cursor adapter base class that applies view updates on the UI thread
 * through a {@link Handler}.
 */
public abstract class RowAdapter extends CursorAdapter implements FileCache.Listener {
	
	/* The context */
	protected FragmentActivity mActivity;
	
	/* Messages */
	private static final int MSG_THUMBNAIL =			1;
	/**
	 * Each constant selects one case in mHandler's switch; the values only need to be distinct
	 * within this handler.
	 */
	private static final int MSG_TEXTVIEW = 			2;
	private static final int MSG_VIEWVISIBLE =			4;
	private static final int MSG_VIEWSELECTED =			5;
	private static final int MSG_VIEWCLICKABLE =		6;
	private static final int MSG_VIEWENABLED = 			7;
	private static final int MSG_CHANGEBG = 			8;
	private static final int MSG_VIEWCOLORED =			9;
	private static final int MSG_RATINGBAR =			10;
	

	/**
	 * Map from {@link ImageView} to image url.
	 */
	private final HashMap<ImageView, String> mImageMap = new HashMap<ImageView, String>();
	
	
	/* Handler */
	private Handler mHandler = new Handler() {
		// Each case casts msg.obj to the holder type built by the matching populate method, so a
		// what code and its holder class must stay paired.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_THUMBNAIL:
					ThumbnailViewObj tvObj = (ThumbnailViewObj) msg.obj;
					ImageView iv = tvObj.imageView;
					Bitmap toShow = tvObj.bitmap;
					// A null bitmap, which the empty-URL path always sends, falls back to the
					// placeholder resource carried in the holder.
					if (toShow != null){
						iv.setImageBitmap(toShow);
					} else {
						iv.setImageResource(tvObj.placeHolderRes);
					}
					break;
					
				case MSG_TEXTVIEW:
					TextViewObj tObj = (TextViewObj) msg.obj;
					TextView tv = tObj.textView;
					String text = tObj.text;
					tv.setText(text);
					int color = tObj.textColor;
					// -1 means keep the current color; because -1 is also the int for opaque white
					// (0xFFFFFFFF), white cannot be applied through this path.
					if(color != -1){
						tv.setTextColor(color);
					}
					Drawable leftDraw = tObj.leftDrawable;
					// A null drawable leaves the existing compound drawables untouched; a non-null
					// one replaces the left drawable and clears top, right and bottom.
					if(leftDraw != null){
						tv.setCompoundDrawablesWithIntrinsicBounds(leftDraw, null, null, null);
					}
					break;
				case MSG_VIEWVISIBLE:
					BooleanViewObj vObj = (BooleanViewObj) msg.obj;
					View v = vObj.booleanView;
					boolean visible = vObj.value;
					// false maps to GONE rather than INVISIBLE, so a hidden view also gives up its
					// layout space.
					v.setVisibility(visible?View.VISIBLE:View.GONE);
					break;
				case MSG_VIEWSELECTED:
					BooleanViewObj selObj = (BooleanViewObj) msg.obj;
					v = selObj.booleanView;
					boolean selected = selObj.value;
					v.setSelected(selected);
					break;
					
				case MSG_VIEWENABLED:
					BooleanViewObj enabledObj = (BooleanViewObj) msg.obj;
					v = enabledObj.booleanView;
					boolean enabled = enabledObj.value;
					v.setEnabled(enabled);
					break;
				case MSG_VIEWCLICKABLE:
					BooleanViewObj clickObj = (BooleanViewObj) msg.obj;
					v = clickObj.booleanView;
					boolean clickable = clickObj.value;
					v.setClickable(clickable);
					break;
					
				case MSG_CHANGEBG:
					BgViewObj cBgObject = (BgViewObj) msg.obj;
					v = cBgObject.bgView;
					Object bgDraw = cBgObject.bgObject; 
					// The background may be a Drawable or an Integer resource id; any other type,
					// including null, leaves the background unchanged.
					if(bgDraw instanceof Drawable){
						v.setBackgroundDrawable((Drawable)bgDraw);
					} else if(bgDraw instanceof Integer){
						v.setBackgroundResource((Integer) bgDraw);
					}
					break;
				case MSG_VIEWCOLORED:
					ColoredViewObj colorObj = (ColoredViewObj) msg.obj;
					v = colorObj.view;
					String col = colorObj.color;
					// The hex string is parsed by ViewUtil, and the view is forced visible
					// whatever its previous state.
					v.setBackgroundColor(ViewUtil.parseHexaColor(col));
					v.setVisibility(View.VISIBLE);
					break;
				case MSG_RATINGBAR:
					RatingBarObj ratingbarObj = (RatingBarObj)msg.obj;
					RatingBar ratingbar = ratingbarObj.ratingBar;
					Float rating = ratingbarObj.rating; 
					// The Float is unboxed here, so callers must pass a non-null rating.
					ratingbar.setRating(rating);
					break;
				
				default:
					// Unknown what codes go to the default Handler behaviour.
					super.handleMessage(msg);
			}
			
		}
	};


	
	
	/**
	 * mHandler and handler_ are field initializers, so they are created during this constructor
	 * and bound to the calling thread's looper.
	 */
	public RowAdapter(Context context,
			Cursor c) {
		super(context, c);	
	}
	
	/**
	 * Populate a thumbnail image view.
	 * 
	 * @param iv
	 *            The image view.
	 * @param pictureUrl
	 *            The url.
	 * @param placeHolderRes
	 *            The resource shown when no bitmap is available.
	 */
	protected void populateImageView(final ImageView iv, String pictureUrl, final int placeHolderRes){
		// A null or empty URL skips loading and posts a null bitmap, which shows the placeholder.
		if(!TextUtils.isEmpty(pictureUrl)){
			// The tag records the latest URL requested for this view; the callback compares
			// against it so a result for an older request is ignored after the row is rebound.
			iv.setTag(ImageUtil.TAG_IMAGE_URL, pictureUrl);
			ImageUtil.loadBitmapFromUrl(pictureUrl, new FileCache.ListenerBitmap() {
				
				@Override
				public void resourceLoaded(String uri, Bitmap bitmap, boolean newFile) {
					Object tagURL = iv.getTag(ImageUtil.TAG_IMAGE_URL); 
					// Mismatch means the view was reused for another URL while this one loaded;
					// the stale bitmap is discarded.
					if(uri.equals(tagURL)){
						populateImageView(bitmap, iv, placeHolderRes);
					}
				}
			});
		} else {
			populateImageView(null, iv, placeHolderRes);
		}
	}
	
	/**
	 * Routes the bitmap through mHandler so the caller's thread does not matter; the view is
	 * updated when the handler processes the message.
	 */
	private void populateImageView(final Bitmap bitmap, final ImageView iv, final int placeHolderRes){
		Message m_thumb = mHandler.obtainMessage();
		m_thumb.what = MSG_THUMBNAIL;
		m_thumb.obj = new ThumbnailViewObj(iv, bitmap, placeHolderRes);
		mHandler.sendMessage(m_thumb);
		
	}
	
	/**
	 * Populates a {@link TextView} with a certain value.
	 */
	protected void populateTextView(TextView tv, String text) {
		// -1 and null tell the handler to keep the current text color and compound drawables.
		populateTextView(tv, text, -1, null);
	}
	
	protected void populateTextView(TextView tv, String text, int textColor, final Drawable leftDrawable){
		Message m_name = mHandler.obtainMessage();
		m_name.what = MSG_TEXTVIEW;
		m_name.obj = new TextViewObj(tv, text, textColor, leftDrawable);
		mHandler.sendMessage(m_name);
	}
	
	/**
	 * Populates a view state visible or gone.
	 */
	protected void populateVisibleView(View v, boolean visible) {
		Message m_vis = mHandler.obtainMessage();
		m_vis.what = MSG_VIEWVISIBLE;
		m_vis.obj = new BooleanViewObj(v, visible);
		mHandler.sendMessage(m_vis);
	}

	/**
	 * Populates the selected state of a {@link View}.
	 */
	protected void populateSelectedView(View v, boolean selected) {
		Message m_sel = mHandler.obtainMessage();
		m_sel.what = MSG_VIEWSELECTED;
		m_sel.obj = new BooleanViewObj(v, selected);
		mHandler.sendMessage(m_sel);
	}
	
	/**
	 * Populates the enabled state of a {@link View}.
	 */
	protected void populateEnabledView(View v, boolean enabled) {
		Message m_ena = mHandler.obtainMessage();
		m_ena.what = MSG_VIEWENABLED;
		m_ena.obj = new BooleanViewObj(v, enabled);
		mHandler.sendMessage(m_ena);
	}
	
	/**
	 * Populates the clickable state of the view.
	 */
	protected void populateClickableView(View v, boolean clickable) {
		Message m_click = mHandler.obtainMessage();
		m_click.what = MSG_VIEWCLICKABLE;
		m_click.obj = new BooleanViewObj(v, clickable);
		mHandler.sendMessage(m_click);
	}
	
	/**
	 * Populates the background of a view. 
	 */
	protected void populateBackgroundView(View v, Object bgObj) {
		Message m_bgChange = mHandler.obtainMessage();
		m_bgChange.what = MSG_CHANGEBG;
		m_bgChange.obj = new BgViewObj(v, bgObj);
		mHandler.sendMessage(m_bgChange);
	}
	
	protected void populateRatingBar(RatingBar rB, Float Rating) {
		Message m_ratingBar = mHandler.obtainMessage();
		m_ratingBar.what = MSG_RATINGBAR;
		m_ratingBar.obj = new RatingBarObj(rB, Rating);
		mHandler.sendMessage(m_ratingBar);
	}
	
	/**
	 * A class representing a {@link ImageView} and its picture.
	 */
	protected class PictureListener implements
		FileCache.Listener {
		/**
		 * The view this listener updates; mImageMap holds the request it is waiting for.
		 */
		private ImageView mThumbnail;

		/**
		 * Registers the pending request for this view; a later PictureListener for the same view
		 * overwrites the entry, so only the newest request matches.
		 */
		public PictureListener(ImageView thumb, String request) {
			mThumbnail = thumb;
			mImageMap.put(thumb, request);
		}

		@Override
		public void resourceLoaded(String uri) {
			if (resourceMatchImageView(mThumbnail, uri)) {
				// Removing the entry makes a repeated callback for the same URI a no-op.
				mImageMap.remove(mThumbnail);
				// Called with a null listener and only the return value is used; a null result
				// leaves the view as it is.
				Bitmap b = ImageUtil.loadBitmapFromUrl(uri, HttpQueue.PRIORITY_RESOURCE, null);
				if (b != null) {
					// Set image bitmap
					mThumbnail.setTag(b);
					Message m = mHandler.obtainMessage();
					m.what = MSG_THUMBNAIL;
					m.obj = new ThumbnailViewObj(mThumbnail, b, R.drawable.placeholder_generic);
					mHandler.sendMessage(m);
				}
			}
		}
	}

	/**
	 * Determines whether or not an image view matches the given request.
	 * <p/>
	 * 
	 * @param thumbnail
	 *            The {@link ImageView}.
	 * @param pictureUrl
	 *            The url.
	 * @return true if it does, false otherwise.
	 */
	protected boolean resourceMatchImageView(ImageView thumbnail,
			String pictureUrl) {
		// A view with no pending request returns false, as does one whose pending URL differs.
		String key_url = mImageMap.get(thumbnail);
		if (key_url != null) {
			return (key_url.equals(pictureUrl));
		}
		return false;
	}


	/**
	 * Maps a resource URI to the row view waiting for it; Hashtable's methods are synchronized,
	 * and resourceLoaded consumes each entry once.
	 */
	protected Hashtable<String, View> uri_lookup_ = new Hashtable<String, View>();
	/**
	 * MSG_UPDATE_* constants specify what actions happen after waiting for image
	 * bitmap retrieval.
	 */
	private static final int MSG_UPDATE_THUMB = 1;
	/**
	 * Refreshes a row's thumbnail after its image download completes, reading the data from the
	 * row view's tag.
	 */
	private Handler handler_ = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				//Update view that corresponds to download image.
			case MSG_UPDATE_THUMB:
				View view = (View) msg.obj;
				Bitmap thumb = null;
				Object tag = view
						.getTag();
				// Tag cases: null does nothing, an Integer is skipped, a DataObject is used
				// directly, and anything else is treated as an Object[] whose index 1 holds the
				// DataObject.
				if (tag != null) {
					if(!(tag instanceof DataObject)){
						if(tag instanceof Integer){
							break;
						}
						Object[] array = (Object[]) tag;				
						DataObject event = (DataObject) array[1];
						ImageView bg = (ImageView) view
								.findViewById(R.id.thumbnail);
						// picture is called with a null listener and a null result keeps the
						// current thumbnail.
						thumb = event.picture((FileCache.Listener) null);
						if(thumb!=null)
							bg.setImageBitmap(thumb);
		
					}else{
							DataObject event = (DataObject)tag;
							ImageView bg = (ImageView) view
									.findViewById(R.id.thumbnail);
							thumb = event.picture((FileCache.Listener) null);
							if(thumb!=null)
								bg.setImageBitmap(thumb);
						}
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void resourceLoaded(String uri) {
		//keep track of the new bitmap that has been downloaded
		View view = uri_lookup_.get(uri);
		if (view != null){
			// Setting the target and calling sendToTarget delivers the message to handler_.
			Message msg = Message.obtain();
			msg.setTarget(handler_);
			msg.what = MSG_UPDATE_THUMB;
			
			msg.obj = view; 
			msg.sendToTarget();
			// The entry is removed after posting, so each registered URI triggers at most one
			// refresh; a second load of the same URI finds nothing.
			uri_lookup_.remove(uri); 
		}
	}
	
	/*
	 * class holding thumbnailDetails
	 */
	private class ThumbnailViewObj{
		Bitmap bitmap;
		ImageView imageView;
		int placeHolderRes;
		{
			placeHolderRes = R.drawable.placeholder_generic;
		}
		
		public ThumbnailViewObj(ImageView iv, Bitmap bitmap, int placeHolderRes){
			this.imageView = iv;
			this.bitmap = bitmap;
			this.placeHolderRes = placeHolderRes;
		}
	}
	/*
	 * Object with textView
	 */
	protected class TextViewObj{
		TextView textView;
		String text;
		int textColor;
		Drawable leftDrawable;
		
		
		public TextViewObj(TextView textView, String text,
				int textColor,
				Drawable leftDrawable) {
			this.textView = textView;
			this.text = text;
			this.textColor = textColor;
			this.leftDrawable = leftDrawable;
		}
	}
	/*
	 * Object with View
	 */
	private class BooleanViewObj{
		View booleanView;
		boolean value;
		
		
		public BooleanViewObj(View booleanView, boolean value) {
			this.booleanView = booleanView;
			this.value = value;
		}
	}
	
	/*
	 * Object with View
	 */
	private class BgViewObj{
		View bgView;
		Object bgObject;
		
		
		public BgViewObj(View bgView, Object bgObject) {
			this.bgView = bgView;
			this.bgObject = bgObject;
		}
	}
	
	/*
	 * Object with View
	 */
	protected class ColoredViewObj{
		View view;
		String color;
		
		
		public ColoredViewObj(View view, String color) {
			this.view = view;
			this.color = color;
		}
	}
	
	
	/*
	 * Object with RatingBar
	 */
	private class RatingBarObj{
		RatingBar ratingBar;
		Float rating;
		
		
		RatingBarObj(RatingBar ratingBar, Float rating){
			this.ratingBar = ratingBar;
			this.rating = rating;
		}
	}
	
}
