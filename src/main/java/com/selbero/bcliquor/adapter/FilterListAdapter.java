package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.selbero.bcliquor.R;
import com.selbero.bcliquor.model.FilterValue;

import java.util.ArrayList;

/**
 * Adapter for a checkbox list of filter values. Selection is kept per item, so it survives row
 * recycling, along with a running count that is passed to OnItemSelectedListener.
 */
public class FilterListAdapter extends BaseAdapter {

	/**
	 * Selection state for one filter value, at the same index as in the constructor's
	 * filterValues.
	 */
	private class ItemData {
		public FilterValue filterValue;
		public boolean selected;
	}
	
	/**
	 * Hold data for the list item 
	 */
	private class TagData {
		/**
		 * The checkbox's own tag is the row view, so the checkbox listener can reach this TagData
		 * through it.
		 */
		public CheckBox checkbox;
		public ItemData itemData;
		/**
		 * Refreshed on every bind, because recycled rows move between positions.
		 */
		public int position;
	}
	
	/**
	 * Data structure to hold all data about items displayed in list
	 */
	private ArrayList<ItemData> mData;
	
	/**
	 * Click listener for the items
	 */
	private OnClickListener mOnClickListener;
	
	/**
	 * On changed listener of the list checkboxes
	 */
	private OnCheckedChangeListener mOnCheckedChangeListener;
	
	/**
	 * Context
	 */
	private Context mContext;
	
	/**
	 * Number of selected items
	 */
	private int mSelectedCount;
	
	/**
	 * listener called on the item selected
	 */
	private OnItemSelectedListener mOnItemSelectedListener;
	
	/**
	 * Construct the adapter
	 * 
	 * @param filterValues 
	 */
	public FilterListAdapter(Context context, ArrayList<FilterValue> filterValues, ArrayList<Integer> selectedValues) {
		mContext = context;
		mData = new ArrayList<FilterListAdapter.ItemData>();
		for (FilterValue filterValue : filterValues) {
			ItemData itemData = new ItemData();
			itemData.filterValue = filterValue;
			itemData.selected = false;
			mData.add(itemData);
		}
		// initialize selected values
		for (Integer selectedValue : selectedValues) {
			// Each entry must be a valid index into filterValues. An index listed twice is marked
			// once but counted twice.
			mData.get(selectedValue).selected = true;
			mSelectedCount ++;
		}
		mOnClickListener = getOnClickListener();
		mOnCheckedChangeListener = getOnItemCheckedChangeListener();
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
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(R.layout.product_list_filter_list_dialog_item, parent, false);
			v.setOnClickListener(getOnClickListener());
			TagData tagData = new TagData();
			tagData.checkbox = (CheckBox)v.findViewById(R.id.checkbox);
			tagData.checkbox.setTag(v);
			v.setTag(tagData);
		}
		ItemData itemData = (ItemData)getItem(position);
		// Always present: every row inflated above gets a TagData before it is reused.
		TagData tagData = (TagData)v.getTag();
		tagData.checkbox.setText(itemData.filterValue.name());
		// Detach the listener before setChecked so that rebinding a recycled row does not count as
		// a user change and skew mSelectedCount.
		tagData.checkbox.setOnCheckedChangeListener(null);
		tagData.checkbox.setChecked(itemData.selected);
		tagData.checkbox.setOnCheckedChangeListener(mOnCheckedChangeListener);
		tagData.itemData = itemData;
		tagData.position = position;
		return v;
	}
	
	/**
	 * Get the click listener
	 * @return
	 */
	private OnClickListener getOnClickListener() {
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TagData tagData = (TagData)v.getTag();
				// Clicking anywhere on the row toggles the checkbox, which then goes through the
				// checked-change listener.
				tagData.checkbox.toggle();
			}
		};
	}
	
	/**
	 * On checked change listener for list items check boxes  
	 * 
	 * @return
	 */
	private OnCheckedChangeListener getOnItemCheckedChangeListener() {
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				View view = (View)buttonView.getTag();
				TagData tagData = (TagData)view.getTag();
				// Goes from checkbox to row view to TagData, so the change lands on the item
				// currently bound to this row.
				tagData.itemData.selected = isChecked;
				if (isChecked) {
					mSelectedCount ++;
				} else {
					mSelectedCount --;
				}
				// call the listener
				if (mOnItemSelectedListener != null) {
					mOnItemSelectedListener.onItemSelected(tagData.position, isChecked, mSelectedCount);
				}
			}
		};
	}
	
	/**
	 * Get the selected values list
	 * @return
	 */
	public ArrayList<Integer> getSelectedValues() {
		ArrayList<Integer> selectedValues = new ArrayList<Integer>();
		int i, size = getCount();
		for (i=0; i<size; i++) {
			ItemData itemData = mData.get(i);
			if (itemData.selected) {
				selectedValues.add(i);
			}
		}
		return selectedValues;
	}
	
	/**
	 * Listener called on the item selection
	 *
	 */
	public interface OnItemSelectedListener {
		
		/**
		 * Called whenever item in the list is selected
		 * @param position
		 * @param selected
		 */
		public void onItemSelected(int position, boolean selected, int selectedCount);
		
	}
	
	/**
	 * Set on item selected listener
	 * 
	 * @param onItemSelectedListener
	 */
	public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
		mOnItemSelectedListener = onItemSelectedListener;
	}
	
	/**
	 * Select all items 
	 */
	public void selectAll(boolean selection) {
		for (ItemData itemData : mData) {
			itemData.selected = selection;
		}
		if (selection) {
			// This neither redraws the list nor calls mOnItemSelectedListener. The caller must
			// call notifyDataSetChanged.
			mSelectedCount = mData.size();
		} else {
			mSelectedCount = 0;
		}
	}
}
