/*
 * Keeps each push alert as an unread message in PersistentStorage, then opens
 * NotificationDetails_Activity with that alert. The storage is opened, written and closed within
 * the one onReceive call, before the screen is started.
 */
package com.selbero.bcliquor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.selbero.azimov.model.PersistentStorage;
import com.selbero.bcliquor.NotificationDetails_Activity;
import com.urbanairship.push.PushManager;

/**
 * Receives the pushes of Urban Airship (registered in the manifest): keeps each message in the
 * framework's PersistentStorage, where PushMessageList_Activity lists it, and opens
 * NotificationDetails_Activity with the alert.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// getStringExtra gives null when the push carries no alert; that value goes on unchanged
		// to both the storage and the details intent.
		String alert = intent.getStringExtra(PushManager.EXTRA_ALERT);

		PersistentStorage ps = new PersistentStorage();
		ps.open(context);
		// Messages are never deleted, so the next number after the kept ones is a new message id.
		Cursor cursor = ps.pushMessagesCursor();
		// For example, with three kept messages the new one gets id 4.
		int messageId = cursor.getCount() + 1;
		cursor.close();
		ps.addPushMessage(messageId, alert, PersistentStorage.PushMessageState.UNREAD);
		ps.close();

		Intent details = new Intent(context, NotificationDetails_Activity.class);
		details.putExtra(PushManager.EXTRA_ALERT, alert);
		// The context here belongs to a receiver, not an activity, so starting an activity from it
		// needs FLAG_ACTIVITY_NEW_TASK.
		details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(details);
	}
}
