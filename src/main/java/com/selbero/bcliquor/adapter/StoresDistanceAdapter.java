package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.bcliquor.R;

import java.util.ArrayList;

/**
 * Base for list sections inside a MergeAdapter. Each instance adds its own header view to the
 * merge adapter when it is constructed.
 */
public abstract class StoresDistanceAdapter extends BaseAdapter {

    protected Context mContext;

    // data and variables for the header view
    private ArrayList<Object> mData;
    private int mHeaderLabelResId;
    private TextView mHeaderLabelView;

    /**
     * Order matters: mData is set before addHeaderView because the header text formats getCount().
     * The header precedes anything added to the merge adapter after construction.
     */
    public StoresDistanceAdapter(Context context, MergeAdapter mergeAdapter, int headerLabelResId, ArrayList<Object> data){
        // save variables
        mContext = context;
        mHeaderLabelResId = headerLabelResId;
        mData = data;

        // add the header view
        addHeaderView(mergeAdapter);

    }

    protected void initHeaderView(View header){
        // save a reference to the TextView
        mHeaderLabelView = (TextView) header.findViewById(R.id.label);

        // update the text label with the correct formatting
        mHeaderLabelView.setText(mContext.getString(mHeaderLabelResId, getCount()));
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }


    protected int getHeaderViewLayoutResId(){
        return R.layout.stores_distance_items_header;
    }

    protected void addHeaderView(MergeAdapter mergeAdapter){
        // get a view from the inflater
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without a parent because the view is handed to the merge adapter rather than
        // attached here.
        View headerView = inflater.inflate(getHeaderViewLayoutResId(), null, false);

        // init the view
        initHeaderView(headerView);

        // add the view to the merge adapter
        mergeAdapter.addView(headerView);
    }
}
