/*
 * Three callbacks for a background operation: onStarted when it begins, then onSuccess or
 * onFailure with an optional payload.
 */
package com.selbero.azimov.interfaces;

/**
 * Reports the start and the outcome of a background operation.
 */
public interface GenericListener {

	/**
	 * Takes no data; it is called before any result exists.
	 */
	public void onStarted();

	/**
	 * @param data the operation's result, may be null
	 */
	public void onSuccess(Object data);

	/**
	 * @param data details of the failure, may be null
	 */
	public void onFailure(Object data);
}
