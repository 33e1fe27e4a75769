/*
 * Wraps the private SharedPreferences file "prefs" in a lazily created singleton with typed get
 * and put overloads. Each put opens an editor, writes one key and commits. debug() reads and
 * writes a boolean flag under the "debug" key.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * Simple Preference manager with singleton pattern
 * 
 */
public final class Prefs {

	public static final String PREFS_NAME = "prefs";
	
	private static final String FAVOURITES_TAB = "favourites_tab";
	private static final String DEBUG = "debug";
	
	/**
	 * Created by the first getInstance call; contexts passed in later calls are ignored.
	 */
	private static Prefs sPrefs = null;
	
	private final SharedPreferences sharedPrefs;

	/**
	 * 
	 * Prefs
	 * 
	 */
	private Prefs(final Context context) {
		
		sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * 
	 * getInstance
	 * 
	 */
	public synchronized static Prefs getInstance(final Context context) {
		
		// getInstance is synchronized so two threads can't both see null and build two instances.
		if (sPrefs == null) {
			
			sPrefs = new Prefs(context);
		}
		
		return sPrefs;
	}
	
	/**
	 * 
	 * contains
	 * 
	 */
	final public boolean contains(final String id) {
		return sharedPrefs.contains(id);
	}

	/**
	 * 
	 * get
	 * 
	 */
	final public String get(final String id, final String def) {
		// A get whose default's type differs from the stored value's type throws
		// ClassCastException, as SharedPreferences does for mismatched types; a missing key
		// returns def.
		return sharedPrefs.getString(id, def);
	}

	final public boolean get(final String id, final boolean def) {
		return sharedPrefs.getBoolean(id, def);
	}

	final public int get(final String id, final int def) {
		return sharedPrefs.getInt(id, def);
	}

	final public long get(final String id, final long def) {
		return sharedPrefs.getLong(id, def);
	}
	
	final public float get(final String id, final float def) {
		return sharedPrefs.getFloat(id, def);
	}
	
	final public double get(final String id, final double def) {
		// Doubles are stored as floats, so a value round-trips only to float precision; 0.1 comes
		// back as about 0.10000000149.
		return sharedPrefs.getFloat(id, (float) def);
	}

	/**
	 * 
	 * put
	 * 
	 */
	final public void put(final String id, final String value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(id, value);
		// commit writes to storage synchronously on the calling thread and returns a success flag,
		// which is dropped here.
		editor.commit();
	}

	final public void put(final String id, final boolean value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean(id, value);
		editor.commit();
	}

	final public void put(final String id, final int value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt(id, value);
		editor.commit();
	}

	final public void put(final String id, final long value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putLong(id, value);
		editor.commit();
	}
	
	final public void put(final String id, final float value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putFloat(id, value);
		editor.commit();
	}
	
	final public void put(final String id, final double value) {
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putFloat(id, (float) value);
		editor.commit();
	}

	/**
	 * 
	 * remove
	 * 
	 */
	final public void remove(final String id) {

		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.remove(id);
		editor.commit();
	}
	
	/**
	 * 
	 * debug
	 * 
	 */
	final public boolean debug() {
		
		// An absent key reads as false.
		return this.get(DEBUG, false);
	}
	
	final public void debug(final boolean debug) {
		
		this.put(DEBUG, debug);
	}
}
