package com.selbero.bcliquor.model;

/**
 * Simple model object to hold auxiliary analytics data
 */
public class AuxAnalytics {

	/**
	 * Event category
	 */
	public String category;
	
	/**
	 * Event action
	 */
	public String action;
	
	/**
	 * Event label
	 */
	public String label;
	
	/**
	 * Event value
	 */
	public int value;
	
}
