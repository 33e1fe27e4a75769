package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;

import com.selbero.azimov.services.HttpQueue;
import com.selbero.bcliquor.model.Product;
import com.selbero.bcliquor.model.preferences.ProductPreferences;

import java.util.ArrayList;

/**
 * MyCellar annotations adapter
 * 
 *
 */
public class MyCellarAnnotationsAdapter extends BaseAdapter {

	/**
	 * Application context 
	 */
	private Context mContext;
	
	/**
	 * Products preferences User Annotations data
	 */
	private ArrayList<Product> mData;
	
	/**
	 * Product preferences
	 */
	private ProductPreferences mProductPreferences;
	
	/**
	 * Flag enables thumb image downloading
	 */
	private boolean mAllowThumbnailImageDownloading;
	
	/**
	 * Object used as lock for the thread synchronization
	 */
	private Object mThreadSyncLock;
	
	/**
	 * Default constructor
	 * 
	 * @param ctx
	 */
	public MyCellarAnnotationsAdapter(Context ctx) {
		// Lists the user's annotated products from ProductPreferences. Thumbnails are fetched only
		// while the list is not scrolling.
		mContext = ctx;
		mProductPreferences = ProductPreferences.getInstance(ctx);
		mData = mProductPreferences.getProducts();
		mThreadSyncLock = new Object();
		mAllowThumbnailImageDownloading = true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return mData.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		Product product = (Product)getItem(position);
		// Ids are product serials, not positions.
		return product.serial();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Shares the lock with the scroll listener so that mAllowThumbnailImageDownloading cannot
		// change partway through a bind.
		synchronized (mThreadSyncLock) {
			Product product = (Product)getItem(position);
			View view = product.getListItemView(mContext, convertView, parent, mAllowThumbnailImageDownloading);
			// check if thumb image has been requested and is not downloading it
			if (mAllowThumbnailImageDownloading && !product.isThumbnailImageRequested()) {
				product.loadThumb(mContext, true);
			}
			return view;
		}
	}
	
	/**
	 * Get the scroll listener for this adapter
	 * @return
	 */
	public OnScrollListener getOnScrollListener() {
		// Return the listener and register it on the list. Otherwise
		// mAllowThumbnailImageDownloading stays true and thumbnails load even while scrolling.
		return new OnScrollListener() {
			
			/**
			 * First visible item index
			 */
			private int mFirstVisibleItem;
			
			/**
			 * Number of visible items
			 */
			private int mVisibleItemCount;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// lock the adapter
				synchronized (mThreadSyncLock) {
					// Downloads run only when the list is idle. Touch scrolling and flinging both
					// turn them off.
					mAllowThumbnailImageDownloading = scrollState == OnScrollListener.SCROLL_STATE_IDLE;
					// check the visible items 
					if (mAllowThumbnailImageDownloading) {
						// The visible range comes from the last onScroll call and is used as
						// adapter positions.
						for (int i=0; i<mVisibleItemCount; i++) {
							Product product = (Product)getItem(mFirstVisibleItem+i);
							// check if image has been requested
							if (!product.isThumbnailImageRequested()) {
								product.loadThumb(mContext, true);
							}
						}
					} else {
						// cancel all pending download requests
						HttpQueue.clearResourceQueue();
					}
				} // end synchronized block
			}
			
			/**
			 * Get the visibleItem information
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only records the range. The downloads start in onScrollStateChanged once
				// scrolling stops.
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
			}
		};
	}
	
	/**
	 * Force recompilation of the data when it is not consistent with
	 * product preferences repository
	 */
	@Override
	public void notifyDataSetChanged() {
		// Reset first, so that getProducts reads the repository again rather than the state from
		// before the change.
		mProductPreferences.reset();
		mData = mProductPreferences.getProducts();
		super.notifyDataSetChanged();
	}

}
