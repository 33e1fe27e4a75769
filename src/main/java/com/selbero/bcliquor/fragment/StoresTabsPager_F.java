/*
 * Creates the content fragment for each stores tab, mapping a pager position to a
 * Stores_Activity.Tab constant by its ordinal.
 */
package com.selbero.bcliquor.fragment;

import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.bcliquor.Stores_Activity;

public class StoresTabsPager_F extends TabsPager_F {
    
    @Override
    protected Fragment getCustomFragmentInstance(int position) {
        Fragment f = null;
        // position must be below the number of Tab constants; a constant not listed here leaves f
        // null.
        switch (Stores_Activity.Tab.values()[position]) {
        case DISTANCE:
            f = new StoresTabDistanceContent_F();
            break;
        case MAP:
            f = new StoresTabMapContent_F();
            break;
        case ALPHABETICAL:
            f = new StoresTabAlphabeticalContent_F();
            break;
        }
        return f;
    }
}
