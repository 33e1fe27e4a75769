package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.model.AuxAnalytics;
import com.selbero.bcliquor.model.Product;

import java.util.HashMap;

/**
 * Adapter for the list of search products
 * 
 */
public class SearchProductsAdapter extends SearchAdapter {

	/**
	 * Lock object for the thread synchronizations
	 */
	private Object mThreadSyncLock;
	
	/**
	 * Flag indicating that thumb can be downloaded for the objects
	 */
	private boolean mDownloadThumbnailImage;
	
	/**
	 * Hash map of products in the cursor
	 */
	private HashMap<Integer, Product> mProductMap;
	
	/**
	 * Constructor
	 *
	 * @param context
	 * @param cursor
	 */
	public SearchProductsAdapter(Context context, Cursor cursor, int flags, MergeAdapter mergeAdapter) {
		// Cached Product objects are shared between binding and the scroll listener under one
		// lock.
		super(context, cursor, flags, mergeAdapter, R.string.search_header_products);
		mThreadSyncLock = new Object();
		mDownloadThumbnailImage = true;
		mProductMap = new HashMap<Integer, Product>();
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return Product.getNewListItemView(context, parent);
	}

	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		// The lock keeps mDownloadThumbnailImage and mProductMap consistent with
		// onScrollStateChanged.
		synchronized (mThreadSyncLock) {
			Product product = getProduct(cursor);
			AuxAnalytics auxAnalytics = new AuxAnalytics();
			auxAnalytics.category = "Search";
			auxAnalytics.action = "PRODUCT Click";
			auxAnalytics.label = product.sku();
			auxAnalytics.value = 1;
			// This replaces the record of the row's last bind, so a cached product keeps one.
			product.clearAuxAnalytics();
			product.addAuxAnalytics(auxAnalytics);
			product.bindListItemView(context, convertView, mDownloadThumbnailImage, true);
			// check if thumb image has been requested and is not downloading it
			if (mDownloadThumbnailImage && !product.isThumbnailImageRequested()) {
				product.loadThumb(mContext, true);
			}
		}
	}

	/**
	 * Get the product at given cursor position
	 * @param cursor
	 * @return
	 */
	public Product getProduct(Cursor cursor) {
		// Column 0 is the serial. Caching by serial keeps the thumbnail-requested state across
		// rebinds. The map only ever grows.
		int serial = cursor.getInt(0);
		Product product;
		if (mProductMap.containsKey(serial)) {
			product = mProductMap.get(serial);
		} else {
			product = new Product(serial);
			mProductMap.put(serial, product);
		}
		return product;
	}
	
	/**
	 * Get the scroll listener for this adapter
	 * @return
	 */
	public OnScrollListener getOnScrollListener() {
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
					mDownloadThumbnailImage = scrollState == OnScrollListener.SCROLL_STATE_IDLE;
					// check the visible items
					if (mDownloadThumbnailImage) {
						// These positions belong to the MergeAdapter and span headers and other
						// sections, so only this adapter's rows are handled.
						for (int i=0; i<mVisibleItemCount; i++) {
							// check if it is merge adapter item
							int position = mFirstVisibleItem+i;
							ListAdapter adapter = mMergeAdapter.getAdapter(position);
							if (adapter instanceof SearchProductsAdapter) {
								// The item is the cursor, positioned at that row, which getProduct
								// reads.
								Cursor cursor = (Cursor)mMergeAdapter.getItem(position);
								Product product = getProduct(cursor);
								// check if image has been requested
								if (!product.isThumbnailImageRequested()) {
									product.loadThumb(mContext, true);
								}
							}
						}
					} 
				} // end synchronized block
			}
			
			/**
			 * Get the visibleItem information
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;
			}
		};
	}
	
}
