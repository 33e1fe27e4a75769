/*
 * Shows one row per product list, with the list's name and its product count. It keeps no copy of
 * the data: getCount and getItem ask ProductListPreferences on each call, and getView draws from
 * what getItem returns. Recycled rows keep their label and counter views in a ViewHolder tag.
 * notifyDataSetChanged resets the preferences before the base notification.
 */
package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbero.bcliquor.R;
import com.selbero.bcliquor.model.preferences.ProductListPreferences;

public class MyCellarListsAdapter extends BaseAdapter {

	/**
	 * ProductListPreferences instance
	 * 
	 */
	private ProductListPreferences mProductListPreferences;
	
	/**
	 * Layout inflater
	 * 
	 */
	private LayoutInflater mLayoutInflater;
	
	/**
	 * Construct the adapter and initialize layout inflater with
	 * the context
	 * 
	 * @param ctx
	 */
	public MyCellarListsAdapter(Context ctx, ProductListPreferences productListPreferences) {
		mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProductListPreferences = productListPreferences;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		// The count follows whatever list names the preferences hold at this moment, since nothing
		// is cached here.
		return mProductListPreferences.getListNames().size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		String listName = mProductListPreferences.getListNames().get(position);
		int count = mProductListPreferences.getProductCount(listName);
		// The count is boxed to an Integer in the Pair, and getView reads it back through
		// item.second.
		return Pair.create(listName, count);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it names a different list once names are added or
		// removed.
		return position;
	}

	/**
	 * View holder
	 *
	 */
	private class ViewHolder {
		public TextView labelView;
		public TextView counterView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// check if view is defined
		View v = convertView;
		// Only a freshly inflated row gets a ViewHolder, and a recycled row reuses the tag set
		// here.
		if (v == null) {
			v = mLayoutInflater.inflate(R.layout.my_cellar_lists_item, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.labelView = (TextView)v.findViewById(R.id.label);
			viewHolder.counterView = (TextView)v.findViewById(R.id.counter);
			v.setTag(viewHolder);
		}
		// This unchecked cast holds because getItem always returns a Pair of list name and count.
		Pair<String, Integer> item = (Pair<String, Integer>)getItem(position);
		ViewHolder viewHolder = (ViewHolder)v.getTag();
		viewHolder.labelView.setText(item.first);
		viewHolder.counterView.setText(item.second.toString());
		return v;
	}

	/**
	 * Force recompilation of the data when it is not consistent with
	 * product preferences repository
	 */
	@Override
	public void notifyDataSetChanged() {
		// The reset comes before super, so the getCount and getItem calls from the redraw read the
		// preferences after the reset.
		mProductListPreferences.reset();
		super.notifyDataSetChanged();
	}

}
