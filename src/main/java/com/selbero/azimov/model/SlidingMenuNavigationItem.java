package com.selbero.azimov.model;

/**
 * 
 * An Object representing a navigation item (title, icon, classname)
 * 
 */
public class SlidingMenuNavigationItem {

	/** Label **/
	
	public String label;
	
	/** Icon **/
	
	public int iconResId;
	
	/** Class **/
	
	public Class<?> cls;
}
