/*
 * Lists push messages read from PersistentStorage. Tapping a row marks the message read, cancels
 * the system notification with the same id, reloads the list, and shows the row's title text in a
 * dialog. Each reload builds a new adapter over a fresh cursor and closes the cursor it replaces.
 */
package com.selbero.azimov.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.PushMessageAdapter;
import com.selbero.azimov.model.PersistentStorage;

public class PushMessageList_F extends AzimovList_F {

    @Override
    protected void initListView() {
        super.initListView();

        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                // The cast requires each row's tag to hold the message id as an Integer. That id
                // serves both as the storage key and as the notification id.
                int id = (Integer) view.getTag();

                PersistentStorage ps = new PersistentStorage();
                ps.open(view.getContext());

                ps.setPushMessageState(id, PersistentStorage.PushMessageState.READ);

                // Cancel notification so it won't be notified again
                NotificationManager ns = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                ns.cancel(id);

                // Reloading makes the read state show in the list right away.
                initDataset();

                // The dialog shows the row's title TextView text, not a value fetched from
                // storage.
                DialogFragment newFragment = AzimovDialog_F.newInstance("Message",
                        ((TextView) view.findViewById(R.id.title)).getText().toString());
                newFragment.show(getActivity().getSupportFragmentManager(), "dialog");

            }
        });
    }

    @Override
    protected void initDataset() {
        PersistentStorage ps = new PersistentStorage();
        ps.open(getActivity());
        Cursor cur = ps.pushMessagesCursor();
        PushMessageAdapter adapter = new PushMessageAdapter(getActivity(), cur);
        // mCursor holds the previous load's cursor, which the new one replaces.
        Cursor oldCur = mCursor;
        mCursor = cur;
        if (oldCur != null) {
            oldCur.close();
        }
        setListAdapter(adapter);

        ps.close();

        // Only an empty list sets the empty_text message; a non-empty list leaves that view
        // unchanged.
        if (adapter.getCount() <= 0) {
            TextView emptyText = (TextView) getView().findViewById(R.id.empty_text);
            emptyText.setText(getString(R.string.no_notifications));
        }
    }
}
