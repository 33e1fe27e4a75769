/*
 * Joins the added adapters and views into one list: a row's piece is found by subtracting the
 * counts of the pieces before it, and each piece's view types are shifted past those of earlier
 * pieces. This code imitates the CWAC library class, so it proves nothing about how that class
 * behaves.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * Stand-in for the CWAC MergeAdapter, used by the project's detail, search, store and cellar
 * lists. It shows, in the order they were added, the rows of each added ListAdapter and each added
 * View as a row of its own. An added View has a view type of its own and is not enabled as a list
 * item (its own click listeners still work). A change or invalidation reported by an added adapter
 * is passed on to this adapter's observers. A list reads the number of view types once, when the
 * adapter is set, so all pieces are added before that.
 */
public class MergeAdapter extends BaseAdapter {

    /**
     * The added adapters; an added View is held by a SingleViewAdapter.
     */
    private final ArrayList<ListAdapter> mPieces = new ArrayList<ListAdapter>();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        addAdapter(new SingleViewAdapter(view));
    }

    /**
     * @return the added adapter that shows the row at position (for an added View, an adapter
     *         holding it), or null past the end
     */
    public ListAdapter getAdapter(int position) {
        for (ListAdapter piece : mPieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece;
            }
            position -= size;
        }
        return null;
    }

    /**
     * @return the position of the row within the adapter that getAdapter returns for it
     */
    private int localPosition(int position) {
        for (ListAdapter piece : mPieces) {
            int size = piece.getCount();
            if (position < size) {
                return position;
            }
            position -= size;
        }
        return position;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getAdapter(position).getItem(localPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return getAdapter(position).getItemId(localPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getAdapter(position).getView(localPosition(position), convertView, parent);
    }

    /**
     * Each piece's types follow those of the pieces before it.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (ListAdapter piece : mPieces) {
            int size = piece.getCount();
            if (position < size) {
                int type = piece.getItemViewType(position);
                // A piece's own "not recycled" type stays as it is.
                return (type < 0) ? type : offset + type;
            }
            position -= size;
            offset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (ListAdapter piece : mPieces) {
            if (!piece.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return getAdapter(position).isEnabled(localPosition(position));
    }

    /**
     * One row: the added View.
     */
    private static class SingleViewAdapter extends BaseAdapter {

        private final View mView;

        SingleViewAdapter(View view) {
            mView = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
