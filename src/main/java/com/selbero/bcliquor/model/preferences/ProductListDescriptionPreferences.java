/*
 * Keeps an optional description per product list name, persisted as one JSON object of name to
 * text. Committed values live in mMap, loaded by parse; set, remove and rename only touch
 * mWorkingMap, and contains and get look there first. commit folds the pending entries into the
 * JSON and mMap and saves; reset, and each getInstance after the first, discards pending edits.
 */
package com.selbero.bcliquor.model.preferences;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListDescriptionPreferences extends Preferences {

	private static final String PREF_KEY = "pref_key_product_list_description_preferences";
	private static ProductListDescriptionPreferences mInstance;
	
	private JSONObject mJSON;
	private HashMap<String, String> mMap;
	/**
	 * A null value here marks a committed entry for deletion at the next commit.
	 */
	private HashMap<String, String> mWorkingMap;
	
	public static ProductListDescriptionPreferences getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ProductListDescriptionPreferences(context);
		} else {
			mInstance.reset();
		}
		
		return mInstance;
	}
	
	private ProductListDescriptionPreferences(Context context) {
		super(context, (Object[]) null);
	}
	
	@Override
	protected void initialize(Context context, Object... params) {
		super.initialize(context);
		
		mJSON = (JSONObject) getPreferencesJSON(context, JSONObject.class);
		mMap = new HashMap<String, String>();
		mWorkingMap = new HashMap<String, String>();
	}
	
	@Override
	protected String getPreferencesKey() {
		return PREF_KEY;
	}
	
	@Override
	protected Object getJSON() {
		return mJSON;
	}
	
	public boolean contains(String listName) {
		boolean result = false;
		
		if (!TextUtils.isEmpty(listName)) {
			if (mWorkingMap.containsKey(listName)) {
				// An empty or null pending description counts as absent, even when mMap still has
				// the name.
				result = !TextUtils.isEmpty(mWorkingMap.get(listName));
			} else {
				if (mMap.containsKey(listName)) {
					result = !TextUtils.isEmpty(mMap.get(listName));
				}
			}
		}
		
		return result;
	}
	
	public String get(String listName) {
		String value = null;
		
		if (!TextUtils.isEmpty(listName)) {
			if (mWorkingMap.containsKey(listName)) {
				value = mWorkingMap.get(listName);
				
				if (TextUtils.isEmpty(value)) {
					value = null;
				}
			} else {
				if (mMap.containsKey(listName)) {
					value = mMap.get(listName);
					
					if (TextUtils.isEmpty(value)) {
						value = null;
					}
				}
			}
		}
		
		return value;
	}
	
	public boolean set(String listName, String description) {
		boolean result = false;
		
		// An empty description is accepted but behaves as absent: contains returns false and
		// commit deletes the name.
		if (TextUtils.isEmpty(listName)) {
			result = false;
		} else {
			mWorkingMap.put(listName, description);
			result = true;
		}
		
		return result;
	}
	
	public boolean remove(String listName) {
		boolean result = false;
		
		// A committed name gets a null marker so commit deletes it; a name that is only pending is
		// just dropped. Returns false when neither map has it.
		if (!TextUtils.isEmpty(listName)) {
			if (mMap.containsKey(listName)) {
				mWorkingMap.put(listName, null);
				result = true;
			} else {
				if (mWorkingMap.containsKey(listName)) {
					mWorkingMap.remove(listName);
					result = true;
				}
			}
		}
		
		return result;
	}
	
	public boolean rename(String oldListName, String newListName) {
		boolean result = false;
		
		if (oldListName != null && newListName != null) {
			// Example: mMap holds "Reds" -> "dry"; rename("Reds", "Favs") leaves the working map
			// as "Reds" -> null and "Favs" -> "dry", so commit deletes "Reds" and stores "Favs".
			if (contains(oldListName) && !contains(newListName)) {
				if (mWorkingMap.containsKey(oldListName)) {
					String description = mWorkingMap.get(oldListName);
					
					if (mMap.containsKey(oldListName)) {
						mWorkingMap.put(oldListName, null);
					} else {
						mWorkingMap.remove(oldListName);
					}
					
					mWorkingMap.put(newListName, description);
					result = true;
				} else {
					if (mMap.containsKey(oldListName)) {
						String description = mMap.get(oldListName);
						
						mWorkingMap.put(oldListName, null);
						mWorkingMap.put(newListName, description);
						
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected void parse(Context context, Object... params) {
		String name;
		String description;
		
		@SuppressWarnings("unchecked")
		Iterator<String> it = mJSON.keys();
		while (it.hasNext()) {
			name = it.next();
			
			// JSON nulls, values getString rejects and empty strings are not loaded into mMap.
			if (!mJSON.isNull(name)) {
				try {
					description = mJSON.getString(name);
				} catch (JSONException je) {
					je.printStackTrace();
					continue;
				}
				
				if (!TextUtils.isEmpty(description)) {
					mMap.put(name, description);
				}
			}
		}
	}
	
	@Override
	public void commit() {
		String description;
		
		for (String name : mWorkingMap.keySet()) {
			description = mWorkingMap.get(name);
			
			// Empty or null pending values delete the name from both the JSON and mMap; any other
			// value overwrites it.
			if (TextUtils.isEmpty(description)) {
				mJSON.remove(name);
				mMap.remove(name);
			} else {
				try {
					mJSON.put(name, description);
					mMap.put(name, description);
				} catch (JSONException je) {
					je.printStackTrace();
				}
			}
		}
		
		// save() also clears mWorkingMap through reset, so pending edits do not carry over.
		save();
	}
	
	@Override
	public void reset() {
		mWorkingMap.clear();
	}

}
