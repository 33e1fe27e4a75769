/*
 * Keeps named lists of product IDs, persisted as one JSON object that maps each list name to an
 * array of integer IDs, and stages each edit in memory until commit. Committed contents live in
 * mMap; pending changes sit in three overlays (lists or IDs to add, committed IDs to remove, lists
 * to delete), and contains, getProductCount and getProducts apply these overlays to mMap, so
 * callers see the edited state before it is written. commit folds the overlays into mJSON and
 * mMap, commits the companion order and description stores and calls save; reset discards the
 * overlays. Lists named in the static config setting are seeded at parse time and can be emptied
 * but not added, deleted or renamed.
 */
package com.selbero.bcliquor.model.preferences;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.Settings;
import com.selbero.bcliquor.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ProductListPreferences extends Preferences {
    /**
     * Key under which this JSON is stored, handed out through getPreferencesKey.
     */
    private static final String PREF_KEY = "pref_key_product_list_preferences";

    // ensure single instance
    private static ProductListPreferences mInstance;
    /**
     * Companion stores for the display order of list names and for each list's description;
     * getInstance creates or resets them together with mInstance.
     */
    private static ProductListOrderPreferences mOrderInstance;
    private static ProductListDescriptionPreferences mDescriptionInstance;

    /**
     * The stored document, list name to JSON array of product IDs; commit edits it in place before
     * save.
     */
    private JSONObject mJSON;
    /**
     * Names from the static config setting, filled by parse.
     */
    private HashSet<String> mStatic;
    /**
     * Committed contents mirrored from mJSON; the read methods start from these sets.
     */
    private HashMap<String, HashSet<Integer>> mMap;
    /**
     * Staged additions: a new list maps to the IDs it will get, an existing list to IDs to append
     * on commit; the IDs here are kept out of that name's committed set.
     */
    private HashMap<String, HashSet<Integer>> mAddMap;
    /**
     * Staged removals; holds only IDs already in the committed set for that name.
     */
    private HashMap<String, HashSet<Integer>> mRemoveMap;
    /**
     * Committed, non-static lists queued for deletion; while a name is here the read methods treat
     * the list as absent.
     */
    private HashSet<String> mRemoveSet;

    /**
     * The first call builds all three instances; each later call resets all three, so edits not
     * yet committed are lost whenever the instance is fetched again. Keep the returned object
     * between the edits and commit.
     */
    public static ProductListPreferences getInstance(Context context) {
        if (mInstance != null && mOrderInstance != null && mDescriptionInstance != null) {
            mInstance.reset();
            mOrderInstance.reset();
            mDescriptionInstance.reset();
        } else {
            mInstance = new ProductListPreferences(context);
            mOrderInstance = ProductListOrderPreferences.getInstance(context);
            mDescriptionInstance = ProductListDescriptionPreferences.getInstance(context);
        }
        return mInstance;
    }

    private ProductListPreferences(Context context) {
        super(context, (Object[]) null);
    }

    @Override
    protected void initialize(Context context, Object... arguments) {
        super.initialize(context);

        mJSON = (JSONObject) getPreferencesJSON(context, JSONObject.class);
        // parse adds to mStatic and mMap, so these containers must exist before it runs.
        mStatic = new HashSet<String>();
        mMap = new HashMap<String, HashSet<Integer>>();

        // empty list used for commit
        mAddMap = new HashMap<String, HashSet<Integer>>();
        mRemoveMap = new HashMap<String, HashSet<Integer>>();
        mRemoveSet = new HashSet<String>();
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
     * Names come from the order store, which add, remove and move edit directly, so staged list
     * changes and reordering show here at once.
     */
    public ArrayList<String> getListNames() {
        return mOrderInstance.getList();
    }

    /**
     * A list counts if it is staged or committed and not queued for deletion.
     */
    public boolean contains(String name) {
        if (name == null || mRemoveSet.contains(name)) {
            return false;
        }
        return mAddMap.containsKey(name) ? true : mMap.containsKey(name);
    }

    /**
     * Does the actions necessary to add a list with the {@param name}
     *
     * @param name
     * @return <code>true</code> if a list was added, <code>false</code> if it was not possible, or it already
     *         exists
     */
    public boolean add(String name) {
        boolean result = false;

        // Static names are refused because parse already seeds them as lists.
        if (name != null && !isStatic(name)) {
            // Re-adding a list queued for deletion cancels the deletion; remove already dropped
            // its staged adds and removals, so the committed contents come back, e.g. committed
            // {4, 7}, deleted, then added again reads {4, 7}.
            if (mRemoveSet.contains(name)) {
                mRemoveSet.remove(name);
                result = true;
                mOrderInstance.getList().add(name);
            } else if (!mAddMap.containsKey(name) && !mMap.containsKey(name)) {
                // empty list
                mAddMap.put(name, new HashSet<Integer>());
                result = true;
                mOrderInstance.getList().add(name);
            }
        }

        return result;
    }

    /**
     * Drops any staged list first, then handles a committed one by kind: a static list is emptied
     * by queuing all its committed IDs for removal, a dynamic one is queued for deletion. The
     * description goes in either case; false for null, an already deleted name or a name not
     * present.
     */
    public boolean remove(String name) {
        boolean result = false;

        if (name != null && !mRemoveSet.contains(name)) {
            if (mAddMap.containsKey(name)) {
                mAddMap.remove(name);
                result = true;
            }
            if (mMap.containsKey(name)) {
                if (isStatic(name)) {
                    // it's static
                    // we hold onto the reference in order to empty it on commit
                    HashSet<Integer> existing = mMap.get(name);

                    // create a set for values we are going to remove
                    HashSet<Integer> set;
                    if (mRemoveMap.containsKey(name)) {
                        set = mRemoveMap.get(name);
                    } else {
                        set = new HashSet<Integer>();
                        mRemoveMap.put(name, set);
                    }

                    // add all the existing items to the set
                    // will be removed on commit
                    for (int i : existing) {
                        set.add(i);
                    }
                } else {
                    // it's dynamic
                    mRemoveSet.add(name);
                    // Pending ID removals are moot once the whole list is deleted, and dropping
                    // them keeps commit's rebuild pass from running on a list its first pass has
                    // just deleted.
                    if (mRemoveMap.containsKey(name)) {
                        mRemoveMap.remove(name);
                    }
                }
                result = true;
            }

            if (result) {
                // A static list still exists, only emptied, so it keeps its place in the order.
                if (!isStatic(name)) {
                    mOrderInstance.getList().remove(name);
                }
                mDescriptionInstance.remove(name);
            }
        }
        return result;
    }

    /**
     * Moves a non-static list to an unused, non-static name by staging the new name with the old
     * list's visible contents, renaming its order entry and description, then removing the old
     * name.
     */
    public boolean rename(String oldName, String newName) {
        boolean result = false;
        if (oldName != null && newName != null && contains(oldName) && !contains(newName) && !isStatic(oldName) &&
                !isStatic(newName)) {
            // create a new set
            HashSet<Integer> value = new HashSet<Integer>();
            if (mAddMap.containsKey(oldName)) {
                value.addAll(mAddMap.get(oldName));
            }
            if (mMap.containsKey(oldName)) {
                value.addAll(mMap.get(oldName));
            }
            // Products queued for removal from the old list stay removed.
            if (mRemoveMap.containsKey(oldName)) {
                value.removeAll(mRemoveMap.get(oldName));
            }
            // A deleted list of the new name stays emptied: its committed products are queued for
            // removal, except those the old list has too, which stay and are not added again.
            if (mRemoveSet.remove(newName)) {
                // mMap has this name because only names found in mMap are ever put in mRemoveSet.
                HashSet<Integer> removed = new HashSet<Integer>(mMap.get(newName));
                removed.removeAll(value);
                value.removeAll(mMap.get(newName));
                mRemoveMap.put(newName, removed);
            }
            mAddMap.put(newName, value);
            mOrderInstance.rename(oldName, newName);
            mDescriptionInstance.rename(oldName, newName);
            // Drops the old staged list or queues the committed one for deletion.
            remove(oldName);
            result = true;
        }
        return result;
    }

    public boolean isStatic(String name) {
        return name == null ? false : mStatic.contains(name);
    }

    /**
     * Committed size plus staged additions minus staged removals; this matches getProducts because
     * additions exclude committed IDs and removals hold only committed IDs. Example: committed {1,
     * 2}, added {3}, removed {2} gives 2 + 1 - 1 = 2.
     */
    public int getProductCount(String name) {
        int count = 0;
        if (name != null && !mRemoveSet.contains(name)) {
            if (mMap.containsKey(name)) {
                count += mMap.get(name).size();
            }
            if (mAddMap.containsKey(name)) {
                count += mAddMap.get(name).size();
            }
            if (mRemoveMap.containsKey(name)) {
                count -= mRemoveMap.get(name).size();
            }
        }
        return count;
    }

    /**
     * Result order follows HashSet iteration, not insertion order; each ID is wrapped in a new
     * Product.
     */
    public ArrayList<Product> getProducts(String name) {
        ArrayList<Product> result = new ArrayList<Product>();
        // A list queued for deletion has no products, as in getProductCount.
        if (name != null && !mRemoveSet.contains(name)) {
            HashSet<Integer> set;
            if (mMap.containsKey(name)) {
                set = new HashSet<Integer>(mMap.get(name));
            } else {
                set = new HashSet<Integer>();
            }

            // remove values
            if (mRemoveMap.containsKey(name)) {
                HashSet<Integer> removeSet = mRemoveMap.get(name);
                for (int i : removeSet) {
                    set.remove(i);
                }
            }

            // add values
            if (mAddMap.containsKey(name)) {
                HashSet<Integer> addSet = mAddMap.get(name);
                for (int i : addSet) {
                    set.add(i);
                }
            }

            // convert to products
            for (int i : set) {
                result.add(new Product(i));
            }
        }
        return result;
    }

    public boolean hasDescription(String name) {
        return mDescriptionInstance.contains(name);
    }

    public String getDescription(String name) {
        return mDescriptionInstance.get(name);
    }

    public boolean setDescription(String name, String description) {
        return mDescriptionInstance.set(name, description);
    }

    /**
     * Indices are into the order list, and to counts positions after the item at from is taken
     * out: moving the first of [a, b, c] to index 2 gives [b, c, a]. Out-of-range indices throw
     * from ArrayList.
     */
    public void move(int from, int to) {
        ArrayList<String> list = mOrderInstance.getList();
        list.add(to, list.remove(from));
    }


    // Product
    public boolean contains(int productID) {
        // Only lists in the order store are searched, each with its staged edits applied.
        for (String name : getListNames()) {
            if (contains(productID, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the committed IDs of every list in mMap with commas and ignores staged edits, so lists
     * queued for deletion still count until commit; an ID held by two lists appears twice, and the
     * order follows hash iteration.
     */
    public String getProductsCSV() {
        StringBuilder builder = new StringBuilder();
        for(HashSet<Integer> set : mMap.values()){
            for(Integer integer : set){
                if(builder.length() != 0){
                    builder.append(",");
                }
                builder.append(integer);
            }
        }
        return builder.toString();
    }

    /**
     * A staged removal outranks everything, then staged additions, then committed contents.
     */
    public boolean contains(int productID, String name) {
        if (name == null || mRemoveSet.contains(name)) {
            return false;
        }
        if (mRemoveMap.containsKey(name) && mRemoveMap.get(name).contains(productID)) {
            return false;
        }

        if (mAddMap.containsKey(name) && mAddMap.get(name).contains(productID)) {
            return true;
        }
        if (mMap.containsKey(name) && mMap.get(name).contains(productID)) {
            return true;
        }
        return false;
    }

    /**
     * true means the ID will be in the list after commit. A staged removal is cancelled without
     * touching mAddMap; otherwise staged lists get the ID in their add set and committed lists get
     * an add set created on first use. Unknown lists, deleted lists and IDs already present give
     * false.
     */
    public boolean add(int productID, String name) {
        boolean result;
        if (name == null) {
            // invalid input
            result = false;
        } else if (mRemoveSet.contains(name)) {
            // the set is queued for removal
            result = false;
        }else {
            if (mRemoveMap.containsKey(name)) {
                // if we were queued for removal, remove from queue
                HashSet<Integer> removeSet = mRemoveMap.get(name);
                if (removeSet.contains(productID)) {
                    removeSet.remove(productID);
                    // we're done
                    return true;
                }
            }
            if (mAddMap.containsKey(name)) {
                HashSet<Integer> addSet = mAddMap.get(name);
                if (addSet.contains(productID)) {
                    // the product already exists
                    result = false;
                } else if (mMap.containsKey(name) && mMap.get(name).contains(productID)) {
                    // the product already exists
                    result = false;
                } else {
                    // add it to added set (on commit)
                    addSet.add(productID);
                    result = true;
                }
            } else if (mMap.containsKey(name)) {
                HashSet<Integer> set = mMap.get(name);
                if (set.contains(productID)) {
                    // the product already exists
                    result = false;
                } else {
                    // create a new set for adding values
                    HashSet<Integer> addSet;
                    if (mAddMap.containsKey(name)) {
                        addSet = mAddMap.get(name);
                    } else {
                        addSet = new HashSet<Integer>();
                        mAddMap.put(name, addSet);
                    }
                    addSet.add(productID);
                    result = true;
                }
            } else {
                // the list does not even exist
                result = false;
            }
        }
        return result;
    }

    /**
     * Undoes a staged addition if there is one, otherwise queues a committed ID for removal; false
     * for null, a deleted list, an ID already queued or an ID the list lacks.
     */
    public boolean remove(int productID, String name) {
        boolean result;
        if (name == null) {
            result = false;
        } else if (mRemoveSet.contains(name)) {
            result = false;
        } else if (mRemoveMap.containsKey(name) && mRemoveMap.get(name).contains(productID)) {
            // already queued for removal
            result = false;
        } else {
            if (mAddMap.containsKey(name)) {
                HashSet<Integer> addSet = mAddMap.get(name);
                if (addSet.contains(productID)) {
                    addSet.remove(productID);
                    return true;
                }
            }
            if (mMap.containsKey(name)) {
                HashSet<Integer> set = mMap.get(name);
                if (set.contains(productID)) {
                    HashSet<Integer> removeSet;
                    if (mRemoveMap.containsKey(name)) {
                        removeSet = mRemoveMap.get(name);
                    } else {
                        removeSet = new HashSet<Integer>();
                        mRemoveMap.put(name, removeSet);
                    }
                    removeSet.add(productID);
                    result = true;
                } else {
                    // the product does not exist, can't remove
                    result = false;
                }
            } else {
                // the list does not even exist, can't remove
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void parse(Context context, Object... arguments) {
        // Static names come from a comma-separated config setting; each is trimmed, blanks are
        // skipped, and a missing one gets an empty array in mJSON so the loop below gives it an
        // entry in mMap.
        String[] raw = Settings.getArray("CONFIG_lists_static_items", ",");
        for (String name : raw) {
            name = name.trim();
            if (!TextUtils.isEmpty(name)) {
                mStatic.add(name);
                if (mJSON.isNull(name)) {
                    try {
                        mJSON.put(name, new JSONArray());
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        }

        // Each key with a non-null value is read as an array of ints; a value that is not an
        // array, and null or non-integer elements, are skipped after printing the stack trace.
        Iterator<?> i = mJSON.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            if (!mJSON.isNull(key)) {
                JSONArray array;
                try {
                    array = mJSON.getJSONArray(key);
                } catch (JSONException je) {
                    je.printStackTrace();
                    continue;
                }

                int length = array.length();
                HashSet<Integer> set = new HashSet<Integer>(length);
                for (int j = 0; j < length; j++) {
                    if (array.isNull(j)) {
                        continue;
                    }
                    int value;
                    try {
                        value = array.getInt(j);
                    } catch (JSONException je) {
                        je.printStackTrace();
                        continue;
                    }
                    set.add(value);
                }
                mMap.put(key, set);
            }
        }
    }

    @Override
    public void commit() {
        JSONArray array;
        HashSet<Integer> removeSet, addSet, set;

        // remove list names
        for (String name : mRemoveSet) {
            mJSON.remove(name);
            mMap.remove(name);
        }

        // update sets
        for (String name : mRemoveMap.keySet()) {
            // reset so we put in the use values
            mJSON.remove(name);
            array = new JSONArray();

            set = mMap.remove(name);
            removeSet = mRemoveMap.get(name);

            // empty new set
            HashSet<Integer> newSet = new HashSet<Integer>();
            for (int i : set) {
                // only add those that have not been removed
                if (!removeSet.contains(i)) {
                    array.put(i);
                    newSet.add(i);
                }
            }

            try {
                mJSON.put(name, array);
            } catch (JSONException je) {
                je.printStackTrace();
                continue;
            }
            mMap.put(name, newSet);
        }

        // get array, create if neccessary
        // serialize added items
        for (String name : mAddMap.keySet()) {
            try {
                if (mJSON.has(name)) {
                    array = mJSON.getJSONArray(name);
                } else {
                    array = new JSONArray();
                    mJSON.put(name, array);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            // get the existing set, create if necessary
            if (mMap.containsKey(name)) {
                set = mMap.get(name);
            } else {
                set = new HashSet<Integer>();
                mMap.put(name, set);
            }

            addSet = mAddMap.get(name);
            for (int i : addSet) {
                array.put(i);
                set.add(i);
            }
        }

        // The order and description stores are committed together with the lists before save runs.
        mOrderInstance.commit();
        mDescriptionInstance.commit();

        save();
    }

    @Override
    public void reset() {
        // Discards every staged change here and in both companion stores; mMap and mJSON keep the
        // committed state.
        mAddMap.clear();
        mRemoveMap.clear();
        mRemoveSet.clear();
        mOrderInstance.reset();
        mDescriptionInstance.reset();
    }
}
