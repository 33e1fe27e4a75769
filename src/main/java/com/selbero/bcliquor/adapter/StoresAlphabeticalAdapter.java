/*
 * Fixes the parent's category id at 0, which makes StoreCategoriesAdapter load every store.
 */
package com.selbero.bcliquor.adapter;

import android.content.Context;

/**
 * Lists every store by name; each row is drawn by its store.
 */
public class StoresAlphabeticalAdapter extends StoreCategoriesAdapter {

    public StoresAlphabeticalAdapter(Context context) {
        // Category 0 selects every venue, ordered by name.
        super(context, 0);
    }
}
