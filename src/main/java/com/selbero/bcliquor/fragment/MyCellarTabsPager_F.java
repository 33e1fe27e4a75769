package com.selbero.bcliquor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.bcliquor.MyCellar_Activity;

import java.util.HashMap;

/**
 * Tab pager that keeps one fragment per tab, so repeated requests for a position return the same
 * instance.
 */
public class MyCellarTabsPager_F extends TabsPager_F {

    /* map tab to fragment instance */
    private HashMap<MyCellar_Activity.Tab, Fragment> mFragmentMap;


    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        /* rest of the method is standard Android init */
        super.onActivityCreated(savedInstanceState);

        /* init the fragment map */
        mFragmentMap = new HashMap<MyCellar_Activity.Tab, Fragment>();


    }

    /* (non-Javadoc)
     * @see com.selbero.azimov.fragments.TabsPager_F#getCustomFragmentInstance(int)
     */
    @Override
    protected Fragment getCustomFragmentInstance(int position) {
        /* initialize the fragment instance */
        Fragment fragment = null;
        // The position is used as the Tab ordinal; a position outside values() throws
        // ArrayIndexOutOfBoundsException.
        MyCellar_Activity.Tab tab = MyCellar_Activity.Tab.values()[position];

        /* check if we have the instance already  */
        if(mFragmentMap.containsKey(tab)) {
            fragment = mFragmentMap.get(tab);
        } else {
            /* create a new one now decide what to create */
            switch (tab) {
                case PRODUCT_FAVORITES:
                    fragment = new MyCellarFavoritesList_F();
                    break;
                case MY_RATINGS:
                    fragment = new MyCellarMyRatings_F();
                    break;
                case MY_NOTES:
                    fragment = new MyCellarMyNotes_F();
                    break;
                default:
                    // A tab without a case gets null and nothing is cached for it.
                    return null;
            }
            // add to map
            mFragmentMap.put(tab, fragment);
        }

        /* finally return the fragment */
        return fragment;
    }

    /**
     * return a fragment from a tab
     */
    public Fragment getTabFragment(MyCellar_Activity.Tab tab) {
        // Returns null for a tab whose fragment has not been created yet.
        return mFragmentMap.get(tab);
    }

}
