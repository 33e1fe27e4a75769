/*
 * Stores a rating and free-text notes per product ID, persisted as one JSON object keyed by the ID
 * as a string, each value an object with RATING and NOTES fields. Values read from storage go into
 * mMap, while setRating and setNotes only stage values in mSetMap; getRating and getNotes prefer a
 * staged value, and getProducts shows the merged result. commit writes the staged values into both
 * mJSON and mMap and calls save, and reset drops what was staged. A staged rating that is not a
 * positive finite number, or empty notes, clears that field instead of being stored.
 */
package com.selbero.bcliquor.model.preferences;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.bcliquor.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ProductPreferences extends Preferences {
    /**
     * Key under which this JSON is stored, returned by getPreferencesKey.
     */
    private static final String PREF_KEY = "pref_key_product_preferences";

    // ensure single instance
    private static ProductPreferences mInstance;

    /**
     * name() of each constant is the key in both the JSON objects and the in-memory maps.
     */
    private enum JSONField {
        RATING,
        NOTES
    }

    private JSONObject mJSON;
    /**
     * Committed values per product ID keyed by field name; a rating is held as a Float, notes as a
     * String.
     */
    private HashMap<Integer, HashMap<String, Object>> mMap;
    /**
     * Staged values in the same shape; a staged invalid value stands for clearing that field.
     */
    private HashMap<Integer, HashMap<String, Object>> mSetMap;

    /**
     * Later calls reset the staged values, so uncommitted ratings and notes are lost when the
     * instance is fetched again.
     */
    public static ProductPreferences getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ProductPreferences(context);
        } else {
            mInstance.reset();
        }
        return mInstance;
    }

    private ProductPreferences(Context context) {
        super(context, (Object[])null);
    }

    @Override
    protected void initialize(Context context, Object... arguments) {
        super.initialize(context);

        mJSON = (JSONObject) getPreferencesJSON(context, JSONObject.class);
        mMap = new HashMap<Integer, HashMap<String, Object>>();
        mSetMap = new HashMap<Integer, HashMap<String, Object>>();
    }

    @Override
    protected String getPreferencesKey() {
        return PREF_KEY;
    }

    @Override
    protected Object getJSON() {
        return mJSON;
    }

    /**
     * Merges staged values into a copy of mMap so committed state is untouched, then returns a
     * product for each remaining ID. IDs with staged values are dropped when no field survives;
     * IDs without staged values are kept as parsed. Example: committed rating 4 and staged rating
     * 0 clears the rating, the map empties, and the product is left out.
     */
    public ArrayList<Product> getProducts() {
        ArrayList<Product> result = new ArrayList<Product>();

        // create a copy of primary map
        HashMap<Integer, HashMap<String, Object>> map = new HashMap<Integer, HashMap<String, Object>>(mMap.size());
        for (Integer id : mMap.keySet()) {
            HashMap<String, Object> existing = mMap.get(id);
            map.put(id, new HashMap<String, Object>(existing));
        }

        for (Integer id : mSetMap.keySet()) {
            HashMap<String, Object> set = mSetMap.get(id);

            // create new map if necessary
            HashMap<String, Object> existing;
            if (map.containsKey(id)) {
                existing = map.get(id);
            } else {
                existing = new HashMap<String, Object>();
                map.put(id, existing);
            }

            ArrayList<String> removals = new ArrayList<String>();

            String key = JSONField.RATING.name();
            if (set.containsKey(key)) {
                Float rating = (Float) set.get(key);
                if (rating.isNaN() || rating.isInfinite() || rating <= 0) {
                    existing.remove(key);
                    removals.add(key);
                } else {
                    existing.put(key, rating);
                }
            }

            key = JSONField.NOTES.name();
            if (set.containsKey(key)) {
                String notes = (String) set.get(key);
                if (TextUtils.isEmpty(notes)) {
                    existing.remove(key);
                    removals.add(key);
                } else {
                    existing.put(key, notes);

                }
            }

            if (existing.isEmpty()) {
                map.remove(id);
            }
        }

        for (Integer id : map.keySet()) {
            result.add(new Product(id));
        }

        return result;
    }

    /**
     * A staged value wins over a committed one; null when neither exists.
     */
    private Object get(int id, String key) {
        if (mSetMap.containsKey(id) && mSetMap.get(id).containsKey(key)) {
            return mSetMap.get(id).get(key);
        }
        if (mMap.containsKey(id) && mMap.get(id).containsKey(key)) {
            return mMap.get(id).get(key);
        }
        return null;
    }

    /**
     * The value is stored as given; validity is checked only when getProducts or commit apply it.
     */
    private void set(int id, String key, Object value) {
        // create set if necessary
        HashMap<String, Object> set;
        if (!mSetMap.containsKey(id)) {
            set = new HashMap<String, Object>();
            mSetMap.put(id, set);
        } else {
            set = mSetMap.get(id);
        }
        set.put(key, value);
    }

    /**
     * A missing rating reads as 0; a staged 0 or NaN is returned as staged.
     */
    public float getRating(int id) {
        Float rating = (Float) get(id, JSONField.RATING.name());
        return rating == null ? 0 : rating;
    }

    public void setRating(int id, float rating) {
        set(id, JSONField.RATING.name(), rating);
    }

    /**
     * null when no notes exist; staged empty notes read back as an empty string.
     */
    public String getNotes(int id) {
        return (String) get(id, JSONField.NOTES.name());
    }

    public void setNotes(int id, String notes) {
        set(id, JSONField.NOTES.name(), notes);
    }

    @Override
    protected void parse(Context context, Object... arguments) {
        Iterator<?> iterator = mJSON.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (mJSON.isNull(key)) {
                continue;
            }

            int id;
            try {
                id = Integer.parseInt(key);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                continue;
            }

            JSONObject json;
            try {
                json = mJSON.getJSONObject(key);
            } catch (JSONException je) {
                je.printStackTrace();
                continue;
            }

            HashMap<String, Object> map = new HashMap<String, Object>();

            key = JSONField.RATING.name();
            if (!json.isNull(key)) {
                try {
                    double value = json.getDouble(key);
                    map.put(key, (float) value);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            key = JSONField.NOTES.name();
            if (!json.isNull(key)) {
                try {
                    String value = json.getString(key);
                    map.put(key, value);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            mMap.put(id, map);
        }
    }

    @Override
    public void commit() {
        for (Integer id : mSetMap.keySet()) {
            String key = id.toString();
            JSONObject jsonObject;

            // get JSON object, create if neccessary
            try {
                if (mJSON.isNull(key)) {
                    jsonObject = new JSONObject();
                    mJSON.put(key, jsonObject);
                } else {
                    jsonObject = mJSON.getJSONObject(key);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            HashMap<String, Object> set = mSetMap.get(id);
            HashMap<String, Object> existing;

            // create new map if necessary
            if (mMap.containsKey(id)) {
                existing = mMap.get(id);
            } else {
                existing = new HashMap<String, Object>();
                mMap.put(id, existing);
            }

            ArrayList<String> removals = new ArrayList<String>();

            key = JSONField.RATING.name();
            if (set.containsKey(key)) {
                Float rating = (Float) set.get(key);
                if (rating.isNaN() || rating.isInfinite() || rating <= 0) {
                    jsonObject.remove(key);
                    existing.remove(key);
                    removals.add(key);
                } else {
                    try {
                        jsonObject.put(key, (double) rating);
                        existing.put(key, rating);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            key = JSONField.NOTES.name();
            if (set.containsKey(key)) {
                String notes = (String) set.get(key);
                if (TextUtils.isEmpty(notes)) {
                    jsonObject.remove(key);
                    existing.remove(key);
                    removals.add(key);
                } else {
                    try {
                        jsonObject.put(key, notes);
                        existing.put(key, notes);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }

            // length counts every key in the object, so an entry is dropped only when it has no
            // keys left at all.
            if (jsonObject.length() == 0) {
                mJSON.remove(id.toString());
                mMap.remove(id);
            }
        }

        save();
    }

    @Override
    public void reset() {
        // Committed values in mMap and mJSON stay; only staged ones are dropped.
        mSetMap.clear();
    }
}
