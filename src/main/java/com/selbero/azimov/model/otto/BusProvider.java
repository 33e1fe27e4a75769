/*
 * One static Bus shared by the whole app. Callers use getInstance to register and unregister, and
 * post to send events on the main thread.
 */
package com.selbero.azimov.model.otto;

import com.selbero.azimov.util.Util;
import com.squareup.otto.Bus;

/**
 * Holds the one event {@link Bus} of the app. The bus only accepts calls on the main thread.
 */
public final class BusProvider {
	private static final Bus BUS = new Bus();

	private BusProvider() {
	}

	public static Bus getInstance() {
		return BUS;
	}

	/**
	 * Posts the event on the main thread: at once when called there, otherwise through the main
	 * looper.
	 */
	public static void post(final Object event) {
		Util.runOnUiThread(new Runnable() {
			public void run() {
				// event is final so that the Runnable can still post it when it runs later on the
				// main looper.
				BUS.post(event);
			}
		});
	}
}
