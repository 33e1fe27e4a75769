/*
 * Holds the user's ordering of product list names, stored as a JSON array, in one shared instance.
 * getList exposes the live list for callers to reorder; commit copies it into a new array and
 * saves, and because save resets, the list is then rebuilt from that array plus any configured
 * static items. getInstance on an existing instance does the same rebuild, dropping uncommitted
 * changes.
 */
package com.selbero.bcliquor.model.preferences;

import android.content.Context;

import com.selbero.azimov.Settings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductListOrderPreferences extends Preferences {

	private static final String PREF_KEY = "pref_key_product_list_order_preferences";
	private static ProductListOrderPreferences mInstance;
	
	private JSONArray mJSON;
	
	private ArrayList<String> mList;
	
	public static ProductListOrderPreferences getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ProductListOrderPreferences(context);
		} else {
			mInstance.reset();
		}
		
		return mInstance;
	}
	
	private ProductListOrderPreferences(Context context) {
		super(context, (Object[]) null);
	}

	@Override
	protected void initialize(Context context, Object... params) {
		super.initialize(context);
		
		mJSON = (JSONArray) getPreferencesJSON(context, JSONArray.class);
		mList = new ArrayList<String>();
	}
	
	@Override
	protected String getPreferencesKey() {
		return PREF_KEY;
	}
	
	@Override
	protected Object getJSON() {
		return mJSON;
	}

	public ArrayList<String> getList() {
		return mList;
	}
	
	public boolean rename(String oldListName, String newListName) {
		boolean result = false;
		
		if (oldListName != null && newListName != null) {
			int pos = mList.indexOf(oldListName);
			int npos = mList.indexOf(newListName);
			
			// Fails if the old name is missing or the new name is already present, so a rename
			// never duplicates a name.
			if (pos != -1 && npos == -1) {
				mList.set(pos, newListName);
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	protected void parse(Context context, Object... params) {
		String name;
		
		int numItems = mJSON.length();
		for (int i = 0; i < numItems; i++) {
			// Null entries and items getString cannot read are skipped.
			if (!mJSON.isNull(i)) {
				try {
					name = mJSON.getString(i);
				} catch (JSONException je) {
					je.printStackTrace();
					continue;
				}
				
				mList.add(name);
			}
		}
		
		// check config for lists that should always show up at the top of the list
		String[] staticItems = Settings.getArray("CONFIG_lists_static_items", ",");
		
		// Walking backwards while inserting at 0 keeps the configured order. Example: config "A,B"
		// and stored ["C"] gives [B, C], then [A, B, C]; items already in the list keep their
		// position.
		for (int i = staticItems.length - 1; i >= 0; i--) {
			name = staticItems[i];
			
			if (!mList.contains(name)) { // not found in the list
				mList.add(0, name);
			}
		}
	}
	
	@Override
	public void commit() {
		JSONArray array = new JSONArray();
		
		for (String name : mList) {
			array.put(name);
		}
		
		mJSON = array;
		save();
	}
	
	@Override
	public void reset() {
		mList.clear();
		// parse does not use its context, so null is passed; the list is rebuilt from the current
		// mJSON.
		parse(null);
	}

}
