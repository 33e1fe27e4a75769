/*
 * Logs errors to logcat and, while the analytics flag is true, also passes "Error", the tag, the
 * message and 1 to AnalyticsUtils.trackEvent. The overloads without a Context use Model.CONTEXT,
 * and they turn a null exception into an empty message.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.util.Log;

import com.selbero.azimov.model.Model;

public class Logger {
	private static final boolean analytics = true;
	
	public static void e(final String tag, final String message){
		e(Model.CONTEXT, tag, message);
	}
	
	public static void e(final String tag, final Exception e){
		String message = "";
		if(e != null)
			message = e.toString();
		
		e(Model.CONTEXT, tag, message);
	}
	
	public static void e(final String tag, final Throwable t){
		String message = "";
		if(t != null)
			message = t.toString();
		
		e(Model.CONTEXT, tag, message);
	}
	
	public static void e(final Context context, final String tag, final String message){
		String msg = message;
		String _tag = tag;
		
		// Null message and tag are replaced by placeholders so that neither the log call nor the
		// analytics call receives null.
		if(msg == null)
			msg = "NULL";
		if(_tag == null)
			_tag = "NO_TAG";
		Log.e(_tag, msg);
		
		if(analytics){
			AnalyticsUtils.getInstance(context).trackEvent("Error", _tag, msg, 1);
		}
	}
}
