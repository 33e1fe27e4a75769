/*
 * Shows search results as recipe rows, keeping one cached Recipe per id so the thumbnail-request
 * state survives rebinding. Thumbnail loading is gated by a flag that the listener from
 * getOnScrollListener clears while the list moves and sets again when it goes idle. On going idle,
 * the listener requests thumbnails for the visible recipe rows that were bound while loading was
 * off. bindView and the scroll callback use that flag under one shared lock.
 */
package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.model.Recipe;

import java.util.HashMap;

public class SearchRecipesAdapter extends SearchAdapter {


    // objects to support the thread synchronization
    private Object mThreadSyncLock = new Object();
    /**
     * Starts true so rows bound before any scroll event load their thumbnails immediately.
     */
    private boolean mDownloadThumbnailImage = true;

    // cache of the recipe objects by id
    private HashMap<Integer, Recipe> mRecipeMap = new HashMap<>();


    public SearchRecipesAdapter(Context context, Cursor c, int flags, MergeAdapter mergeAdapter) {
        super(context, c, flags, mergeAdapter,R.string.search_header_recipes);

    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // get the recipe for the item
        getRecipe(cursor);

        // this is a list item view
        return Recipe.getNewListItemView(context, parent);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Keeps this read of the flag consistent with the scroll callback, which can change it and
        // request thumbnails for the same rows.
        synchronized (mThreadSyncLock) {

            // get the recipe from this cursor
            Recipe recipe = getRecipe(cursor);

            recipe.bindListItemView(context, view, mDownloadThumbnailImage, true);

            if(mDownloadThumbnailImage) {
                // Skips recipes whose thumbnail was already requested, so rebinding a row does not
                // request it again.
                if (recipe.isThumbnailImageRequested() == false) {
                    // request the thumbnail
                    recipe.loadThumb(mContext, true);
                }

            }

        }

    }


    /**
     * Return a cached or new recipe object 
     */
    public Recipe getRecipe(Cursor cursor) {

        // Column 0 is the recipe id; a new id adds a Recipe to the map, where it stays for the
        // adapter's life.
        int recipeId = cursor.getInt(0);
        Recipe recipe;
        if (mRecipeMap.containsKey(recipeId)) {
            recipe = mRecipeMap.get(recipeId);
        } else {
            recipe = new Recipe(recipeId);
            mRecipeMap.put(recipeId, recipe);
        }

        return recipe;
    }


    /**
     * Return the onscroll listener to use for this search adapter
     */
    public AbsListView.OnScrollListener getOnScrollListener() {
        return new AbsListView.OnScrollListener() {

            private int mFirstVisibleItem;
            private int mVisibleItemCount;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                synchronized (mThreadSyncLock) {
                    // Any state other than idle turns loading off; rows bound meanwhile are caught
                    // by the loop below.
                    mDownloadThumbnailImage = (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) ? true : false;
                    if(mDownloadThumbnailImage) {
                        // make sure we trigger the download for the current visible items
                        for (int index = 0; index < mVisibleItemCount; index++) {
                            // For example, first visible 10 with 5 visible items checks merge
                            // positions 10 through 14.
                            int listIndex = mFirstVisibleItem+index;
                            ListAdapter listAdapter = mMergeAdapter.getAdapter(listIndex);
                            // Positions owned by headers or other sections are skipped.
                            if(listAdapter instanceof SearchRecipesAdapter) {
                                Cursor cursor = (Cursor)mMergeAdapter.getItem(listIndex);
                                Recipe recipe = getRecipe(cursor);
                                if (recipe.isThumbnailImageRequested() == false) {
                                    recipe.loadThumb(mContext,true);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // remember the visible range
                mFirstVisibleItem = i;
                mVisibleItemCount = i1;
            }

        };
    }


}
