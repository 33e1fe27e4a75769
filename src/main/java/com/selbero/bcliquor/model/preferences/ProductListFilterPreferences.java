/*
 * Stores per-drink-category product list filters as a JSON object keyed by FilterType name, with
 * one instance cached per category. Each filter is either a list of integers or a boolean, chosen
 * by getDataType. parse loads committed values into mMap, while set and remove stage changes in
 * mWorkingMap, where null marks a deletion; get and contains check the staged map first. commit
 * converts staged values to JSON, updates mMap and saves, which also clears the staged map.
 */
package com.selbero.bcliquor.model.preferences;

import android.content.Context;

import com.selbero.bcliquor.model.DrinkCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFilterPreferences extends Preferences {

	private enum DataType {
		INTEGER_ARRAY,
		BOOLEAN
	}
	
	public enum FilterType {
		TYPE,
		COLOUR,
		VARIETAL,
		ORGANIC,
		VQA,
		KOSHER,
		COUNTRY,
		PRICE,
		VOLUME,
		FEATURED,
		LIMITED_TIME,
		MINIMUM_CONSUMER_RATING
	}
	
	private static final String PREF_KEY = "pref_key_product_list_filter_preferences";
	/**
	 * Created on first use; a cached instance is reset on each later getInstance, dropping staged
	 * changes.
	 */
	private static HashMap<DrinkCategory.Type, ProductListFilterPreferences> mInstances;
	
	private DrinkCategory.Type mCategory;
	private JSONObject mJSON;
	private HashMap<FilterType, Object> mMap;
	private HashMap<FilterType, Object> mWorkingMap;
	
	public static ProductListFilterPreferences getInstance(Context context, DrinkCategory.Type type) {
		ProductListFilterPreferences instance;
		if (mInstances == null) {
			mInstances = new HashMap<DrinkCategory.Type, ProductListFilterPreferences>();
		}
		
		if (mInstances.containsKey(type)) {
			instance = mInstances.get(type);
			instance.reset();
		} else {
			instance = new ProductListFilterPreferences(context, type);
			mInstances.put(type, instance);
		}
		
		return instance;
	}
	
	/**
	 * Protected and variadic so a subclass can pass extra parameters after the category, which
	 * must come first.
	 */
	protected ProductListFilterPreferences(Context context, Object... params) {
		super(context, params);
	}
	
	@Override
	protected String getPreferencesKey() {
		// Each category gets its own stored object: the base key followed by an underscore and the
		// category's name.
		return PREF_KEY + "_" + mCategory.name();
	}
	
	@Override
	protected void initialize(Context context, Object... params) {
		super.initialize(context);
		
		// mCategory must be set before getPreferencesJSON, because that reads the key, which
		// includes the category name.
		mCategory = (DrinkCategory.Type) params[0];
		mJSON = (JSONObject) getPreferencesJSON(context, JSONObject.class);
		mMap = new HashMap<FilterType, Object>();
		mWorkingMap = new HashMap<FilterType, Object>();
	}
	
	@Override
	protected Object getJSON() {
		return mJSON;
	}
	
	/**
	 * Returns null only for a null filter; every FilterType constant maps to one of the two kinds.
	 */
	private DataType getDataType(FilterType filter) {
		DataType dt = null;
		
		if (filter != null) {
			switch (filter) {
				case COLOUR:
				case COUNTRY:
				case PRICE:
				case TYPE:
				case VARIETAL:
				case VOLUME:
				case MINIMUM_CONSUMER_RATING:
					dt = DataType.INTEGER_ARRAY;
					break;
				case KOSHER:
				case ORGANIC:
				case VQA:
				case FEATURED:
				case LIMITED_TIME:
					dt = DataType.BOOLEAN;
					break;
					
			}
		}
		
		return dt;
	}
	
	public boolean contains(FilterType filter) {
		boolean result = false;
		
		if (filter != null) {
			if (mWorkingMap.containsKey(filter)) {
				// A staged null is a pending removal, so the filter reads as absent.
				result = (mWorkingMap.get(filter) != null);
			} else {
				result = mMap.containsKey(filter);
			}
		}
		
		return result;
	}
	
	public Object get(FilterType filter) {
		Object obj = null;
	
		if (filter != null) {
			if (mWorkingMap.containsKey(filter)) {
				obj = mWorkingMap.get(filter);
			} else {
				if (mMap.containsKey(filter)) {
					obj = mMap.get(filter);
				}
			}
		}
		
		return obj;
	}
	
	/**
	 * Values must be ArrayList<Integer> for list filters and Boolean for boolean ones, because
	 * commit casts them to those types; a null value stages a deletion like remove.
	 */
	public boolean set(FilterType filter, Object value) {
		boolean result = false;
		
		if (filter == null) {
			result = false;
		} else {
			mWorkingMap.put(filter, value);
			result = true;
		}
		
		return result;
	}
	
	public boolean remove(FilterType filter) {
		boolean result = false;
		
		if (filter != null) {
			if (mMap.containsKey(filter)) {
				mWorkingMap.put(filter, null);
				result = true;
			} else if (mWorkingMap.containsKey(filter)) {
				mWorkingMap.remove(filter);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * With true, checks only the stored JSON; with false, any staged entry, even a removal marker,
	 * makes the result non-empty.
	 */
	public boolean isEmpty(boolean hydrate) {
		boolean result = true;
		
		if (hydrate) {
			result = (mJSON.length() == 0);
		} else {
			result = mMap.isEmpty() && mWorkingMap.isEmpty();
		}
		
		return result;
	}
	
	@Override
	protected void parse(Context context, Object... params) {
		String key;
		FilterType filter;
		DataType dt;

		@SuppressWarnings("unchecked")
		Iterator<String> it = mJSON.keys();
		
		while (it.hasNext()) {
			key = it.next();
			
			if (!mJSON.isNull(key)) {
				try {
					// Keys that name no FilterType make valueOf throw and are skipped.
					filter = FilterType.valueOf(key);
				} catch (IllegalArgumentException iae) {
					iae.printStackTrace();
					continue;
				}
				
				dt = getDataType(filter);
				
				if (dt != null) {
					switch (dt) {
						case INTEGER_ARRAY:
							JSONArray array;
							try {
								array = mJSON.getJSONArray(key);
							} catch (JSONException je) {
								je.printStackTrace();
								continue;
							}
							
							int numItems = array.length();
							ArrayList<Integer> values = new ArrayList<Integer>();
							
							for (int i = 0; i < numItems; i++) {
								if (!array.isNull(i)) {
									Long l;
									
									try {
										l = array.getLong(i);
									} catch (JSONException je) {
										je.printStackTrace();
										continue;
									}
									
									// Each number is read as a long and narrowed to int with
									// intValue; null entries and unreadable items are skipped, and
									// a list left empty is not loaded.
									values.add(Integer.valueOf(l.intValue()));
								}
							}
							
							if (!values.isEmpty()) {
								mMap.put(filter, values);
							}
							
							break;
						case BOOLEAN:
							boolean value;
							
							try {
								value = mJSON.getBoolean(key);
							} catch (JSONException je) {
								je.printStackTrace();
								continue;
							}
							
							mMap.put(filter, value);
							break;
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void commit() {
		String key;
		Object data;
		DataType dt;
		
		for (FilterType filter : mWorkingMap.keySet()) {
			key = filter.name();
			data = mWorkingMap.get(filter);
			
			if (data == null) {
				mJSON.remove(key);
				mMap.remove(filter);
			} else {
				dt = getDataType(filter);
				
				if (dt != null) {
					try {
						switch (dt) {
							case INTEGER_ARRAY:
								ArrayList<Integer> values = (ArrayList<Integer>) data;
								JSONArray array = new JSONArray();
								for (Integer value : values) {
									array.put(value.intValue());
								}
								
								// An empty list deletes the filter rather than storing an empty
								// array.
								if (array.length() == 0) {
									mJSON.remove(key);
									mMap.remove(filter);
								} else {
									mJSON.put(key, array);
									mMap.put(filter, data);
								}
								
								break;
							case BOOLEAN:
								boolean value = ((Boolean) data).booleanValue();
						
								// Only true is stored; false deletes the key, so a false flag and
								// an absent one look the same. Example: set(ORGANIC, false) then
								// commit removes "ORGANIC" from the JSON and mMap.
								if (value) {
									mJSON.put(key, value);
									mMap.put(filter, data);
								} else {
									mJSON.remove(key);
									mMap.remove(filter);
								}
								
								break;
						}
					} catch (JSONException je) {
						je.printStackTrace();
					}
				}
			}
		}
		
		save();
	}
	
	@Override
	public void reset() {
		mWorkingMap.clear();
	}

}
