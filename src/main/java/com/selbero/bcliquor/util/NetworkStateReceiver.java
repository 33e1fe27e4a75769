/*
 * Turns each connectivity broadcast into a NetworkState event posted through BusProvider, so any
 * subscriber on the bus learns of connection changes.
 */
package com.selbero.bcliquor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.selbero.azimov.model.otto.BusProvider;

/**
 * Receives android.net.conn.CONNECTIVITY_CHANGE (registered in the manifest) and posts the new
 * state on the event bus as a NetworkState.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	/**
	 * The event posted on each connectivity change.
	 */
	public static class NetworkState {
		/**
		 * True unless the broadcast reports that no network is left.
		 */
		public boolean isConnected;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The broadcast itself tells whether no network is left, so this works even when the
		// process was started for it and the model is not loaded.
		NetworkState state = new NetworkState();
		// A broadcast without the extra counts as connected, because the default passed here is
		// false.
		state.isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		BusProvider.post(state);
	}
}
