package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.selbero.azimov.services.HttpQueue;
import com.selbero.bcliquor.model.Recipe;

import java.util.ArrayList;

/**
 * List adapter over recipes that starts thumbnail loads only while the list is not scrolling.
 */
public class TasteListAdapter extends BaseAdapter {

    // variables for this view
    private ArrayList<Recipe> mData;
    private Context mContext;

    // objects to support the thread synchronization
    private Object mThreadSyncLock;
    /**
     * Starts true, so rows drawn before the first scroll event still request thumbnails.
     */
    private boolean mAllowThumbnailImageDownloading;


    public TasteListAdapter(Context context, ArrayList<Recipe> data){
        mContext = context;
        mData = data;
        mThreadSyncLock = new Object();
        mAllowThumbnailImageDownloading = true;

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Holds the same lock as the scroll listener, so the flag cannot change between binding
        // the row and deciding to load.
        synchronized (mThreadSyncLock) {
            // get the recipe at the given position (data provider)
            Recipe recipe = (Recipe)getItem(position);

            // now init the convertView
            View v = recipe.getListItemView(mContext, convertView, parent, mAllowThumbnailImageDownloading);

            // make sure we trigger the download for the current visible items
            if(mAllowThumbnailImageDownloading) {
                // finally request the thumbnail load (if not already requested)
                if (recipe.isThumbnailImageRequested() == false) {
                    // Recipes already marked as requested are skipped, so redrawing a row does not
                    // queue the load again.
                    recipe.loadThumb(mContext, true);
                }
            }


            return v;
        }

    }


    /**
     * Return the onscroll listener to use for this adapter
     */
    public AbsListView.OnScrollListener getOnScrollListener() {
        return new AbsListView.OnScrollListener() {

            private int mFirstVisibleItem;
            private int mVisibleItemCount;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                synchronized (mThreadSyncLock) {
                    // Any state other than SCROLL_STATE_IDLE disables downloads.
                    mAllowThumbnailImageDownloading = (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) ? true : false;
                    // Leaving the idle state calls HttpQueue.clearResourceQueue. The recipe search
                    // adapter does not do this.
                    if(mAllowThumbnailImageDownloading) {
                        // make sure we trigger the download for the current visible items
                        for (int index = 0; index < mVisibleItemCount; index++) {
                            // Visible positions index mData directly. For example, a first
                            // position of 10 with a count of 4 checks items 10 to 13.
                            int listIndex = mFirstVisibleItem+index;// get the item
                            Recipe recipe = (Recipe)getItem(listIndex);
                            if (recipe.isThumbnailImageRequested() == false) {
                                // request the thumbnail
                                recipe.loadThumb(mContext, true);
                            }
                        }
                    } else {
                        //clear the list
                        HttpQueue.clearResourceQueue();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // remember the visible range
                mFirstVisibleItem = i;
                // Kept for the next switch to idle, which loads thumbnails for this range.
                mVisibleItemCount = i1;
            }

        };
    }



}
