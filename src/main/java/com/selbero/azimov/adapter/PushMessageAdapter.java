/*
 * Binds each row of a push-message cursor into a one-line layout. The message text is shown in
 * bold when its stored state equals the ordinal of UNREAD. The row is tagged with the message id
 * as an Integer. The ResourceCursorAdapter calls bindView for every visible row.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.PersistentStorage;

/**
 * Lists the stored push messages of {@link PersistentStorage#pushMessagesCursor()}, one message
 * per row; unread messages are shown in bold.
 */
public class PushMessageAdapter extends ResourceCursorAdapter {

	public PushMessageAdapter(Context context, Cursor c) {
		// Flags 0 registers no content observer and no auto-requery, so a changed cursor must be
		// swapped in by the caller.
		super(context, R.layout.row_1line_simple, c, 0);
	}

	/**
	 * The row's tag is the message id, which the list uses to mark the message read and to
	 * cancel its notification.
	 */
	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(cursor.getString(cursor.getColumnIndex(PersistentStorage.PUSHMESSAGES_FIELD_MESSAGE)));

		int state = cursor.getInt(cursor.getColumnIndex(PersistentStorage.PUSHMESSAGES_FIELD_STATE));
		// The state column holds the enum's ordinal, so reordering the PushMessageState constants
		// would change which stored rows read as unread.
		boolean unread = state == PersistentStorage.PushMessageState.UNREAD.ordinal();
		title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);

		// Boxed as an Integer, so a listener can read it back with getTag() and cast it.
		row.setTag(Integer.valueOf(cursor.getInt(cursor.getColumnIndex(PersistentStorage.PUSHMESSAGES_FIELD_MESSAGEID))));
	}
}
