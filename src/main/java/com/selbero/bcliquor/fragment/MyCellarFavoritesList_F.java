package com.selbero.bcliquor.fragment;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.fragments.AzimovList_F;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.adapter.MyCellarFavoritesListAdapter;
import com.selbero.bcliquor.model.UserPreferences;

/**
 * Favorite lists tab. An "add" action row and a separator sit above the cursor-backed list of the
 * user's lists.
 */
public class MyCellarFavoritesList_F extends AzimovList_F implements LoaderManager.LoaderCallbacks<Cursor> {

    private MyCellarFavoritesListAdapter mCursorAdapter;

    private final int LOADER = 0;


    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        /* merge adapter to handle section separators */
        MergeAdapter ma = new MergeAdapter();

        // create the add new view
        View addView = ViewUtil.makeContextActionItem(getActivity().getLayoutInflater(),0, R.string.my_cellar_lists_add, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        // add the view to the merge adapter
        ma.addView(addView);

        // add a separator
        ma.addView(ViewUtil.makeListSeparatorItem(getActivity()));

        // define the cursor adapter
        mCursorAdapter = new MyCellarFavoritesListAdapter(getActivity(), null);

        // add the cursor adapter
        ma.addAdapter(mCursorAdapter);

        /* assign the new merged adapter */
        setListAdapter(ma);

        /* rest of the method is standard Android init */
        super.onActivityCreated(savedInstanceState);

    }


    /**
     * show the add dialog
     */
    public void showAddDialog(){


        // track the click event
        String label = getString(R.string.my_cellar_lists_add_dialog_title);
        // The event label is the dialog title and the value is 0.
        AnalyticsUtils.getInstance(getActivity()).trackEvent(
                "Clicks", "Button",label , 0);

        //create a custom view
        final View addFavoriteDialogView = getActivity().getLayoutInflater().inflate(R.layout.my_cellar_lists_add, null, false);

        //create the alert dialog
        final AlertDialog addFavoriteDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.my_cellar_lists_add_dialog_title)
                .setView(addFavoriteDialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        //listen for layout changes to the CustomView of the AlertDialog
        ViewTreeObserver vto = addFavoriteDialogView.getViewTreeObserver();
        // Registering on an observer that is no longer alive throws, so the listener is added only
        // while it is alive.
        if (vto.isAlive()) {
            // An AlertDialog's buttons exist only once it is shown. The positive-button listener
            // is therefore installed on the first pre-draw, not before show().
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw(){
                    //First Remove the listener to prevent the method from being called many times
                    ViewTreeObserver vto = addFavoriteDialogView.getViewTreeObserver();
                    if(vto.isAlive()){
                        // Removed on the first call, so the click listener is installed only once
                        // per dialog.
                        vto.removeOnPreDrawListener(this);
                    }
                    //set the positive button listener here to prevent auto dismiss
                    Button button = addFavoriteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // Replaces the builder's default dismissing behaviour. The dialog stays open
                    // on invalid input, and only the success branch dismisses it.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // get the text edits from the dialog
                            String name = ((EditText)addFavoriteDialog.findViewById(R.id.name)).getText().toString().trim();
                            // The description may be empty; only the name is required.
                            String description = ((EditText)addFavoriteDialog.findViewById(R.id.description)).getText().toString().trim();

                            // see if we have data
                            if(TextUtils.isEmpty(name)) {
                                // Because of the trim, a name of only spaces counts as empty and
                                // shows this error.
                                Toast.makeText(getActivity(), R.string.my_cellar_lists_add_dialog_error_invalid, Toast.LENGTH_SHORT).show();
                            } else {
                                // add the data
                                UserPreferences.addProductFavoriteList(getActivity(), name, description);

                                // update our list component
                                initDataset();

                                // finally close the dialog
                                addFavoriteDialog.dismiss();
                            }


                        }
                    });
                    // Returning true lets the current frame draw.
                    return true;
                }
            });
        }

        // show the dialog
        addFavoriteDialog.show();

    }

    @Override
    public void onResume() {
        // Reloads on every resume, so lists changed while the tab was hidden show up.
        super.onResume();

        // get the data
        initDataset();
    }

    /**
     * restartLoader discards any earlier load for LOADER and queries again. This is why it is also
     * called after a list is added.
     */
    @Override
    protected void initDataset() {
        // initialize the cursor loader for the favorite lists
        getLoaderManager().restartLoader(LOADER, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        // get the correct cursor loader based on the id
        switch (loaderId) {
            case LOADER:
                // Only the LOADER id is served; any other id yields null.
                cursorLoader = UserPreferences.getProductFavoritesListCursorLoader(getActivity());
                break;
            default:
                // did not find the correct loader id, return null;
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // update the adapter
        mCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
