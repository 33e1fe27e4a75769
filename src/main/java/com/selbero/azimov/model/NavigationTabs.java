package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.selbero.azimov.R;

import java.util.HashMap;

/**
 * 
 * The NavigationTabs class will retrieve list navigation and icons names from database
 * 
 */
public class NavigationTabs {

	private static NavigationTabs instance;
	
	private String[] listNames, listIcons, listClassnames;

	private HashMap<String, String> sParentChildActivityRelationsMap = new HashMap<String, String>();

	private NavigationTabs(Context context) {
		
		// Parent/child relations come from resources only, so they load even when the database
		// query below fails.
		initParentChildActivityRelations(context);
		
		Cursor cursor = null;
		try {
			
			// Tabs are the android rows of the navigation table, in sort_order.
			String sqlQuery = "SELECT title, icon, classname FROM navigation WHERE device = 'android' ORDER BY sort_order";
			
			cursor = Database.getDB().query(sqlQuery, null);
			
			// initialize arrays sizes
			listNames = new String[cursor.getCount()];
			listIcons = new String[cursor.getCount()];
			listClassnames = new String[cursor.getCount()];
			
			int index = 0;
			while (cursor.moveToNext()) {
				listNames[index] = cursor.getString(0);
				listIcons[index] = cursor.getString(1);
				listClassnames[index] = cursor.getString(2);
				index++;
			}
			
		} catch (Throwable t) {
			// retrieve navigation names and icons from resources
			listNames = context.getResources().getStringArray(R.array.navigation_tabs_name);
			listIcons = context.getResources().getStringArray(R.array.navigation_tabs_icon);
			listClassnames = context.getResources().getStringArray(R.array.navigation_tabs_classname);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
	}
	
	/**
	 * Built once. The first context and the database content at that moment decide the tabs for
	 * the life of the process.
	 */
	public synchronized static NavigationTabs getInstance(Context c) {
		if(instance == null) {
			instance = new NavigationTabs(c);
		}
		return instance;
	}
	
	public int getNavigationMenuIndex(String activityName, int defaultIndex) {
		// Compares simple class names: a stored "com.x.MapActivity" matches "MapActivity". The
		// last match wins, and defaultIndex is returned when none matches.
		int toReturn = defaultIndex;
		// find index of corresponding navigation menu item
		for (int x = 0; x < listClassnames.length; x++) {
			String loopActivityName = listClassnames[x];

			// parse loopActivityName to match with current activityName in
			// order to get the right offset of navigation menu
			int start = loopActivityName.lastIndexOf(".");
			// A name that starts with "." is left unchanged.
			if (start > 0) {
				loopActivityName = loopActivityName.substring(start + 1);
			}

			// the last matching offset wins
			if (activityName.equals(loopActivityName)) {
				toReturn = x;
			}
		}
		return toReturn;
	}

	public String[] getListNames() {
		return listNames;
	}

	public String[] getListIcons() {
		return listIcons;
	}
	
	public String[] getListClassnames() {
		return listClassnames;
	}
	
	public void initParentChildActivityRelations(Context c) {
		String[] nameOfChild = c.getResources().getStringArray(R.array.CONFIG_navigation_activity_relations_child);
		String[] nameOfParent = c.getResources().getStringArray(R.array.CONFIG_navigation_activity_relations_parent);
		// The base child and parent arrays pair up by position, so their lengths must agree.
		if (nameOfChild.length != nameOfParent.length) {
			throw new RuntimeException("error in navigation mapping. parent and child should have the same number of items defined.");
		}		
		for (int i = 0; i < nameOfChild.length; i++) {
			sParentChildActivityRelationsMap.put(nameOfChild[i], nameOfParent[i]);
		}
		// getIdentifier returns 0 when the array is absent. getStringArray(0) then throws
		// NotFoundException, which is caught below.
		int extra_child = c.getResources().getIdentifier("CONFIG_EXTRA_navigation_activity_relations_child", "array", c.getPackageName());
		int extra_parent = c.getResources().getIdentifier("CONFIG_EXTRA_navigation_activity_relations_parent", "array", c.getPackageName());
		try {
			nameOfChild = c.getResources().getStringArray(extra_child);
			nameOfParent = c.getResources().getStringArray(extra_parent);
			for (int i = 0; i < nameOfChild.length; i++) {
				// Extra entries replace base entries for the same child. The extra parent array
				// needs at least as many items as the child array.
				sParentChildActivityRelationsMap.put(nameOfChild[i], nameOfParent[i]);
			}
		} catch (Resources.NotFoundException nfe) {
			//Extra relations not defined
		}
	}
	
	/**
	 * Get the class name of parent of activityName passed in input. May return null if no parent exists.
	 *
	 */
	public String getParentActivity(String activityName) {
		// An exact key lookup. It returns null for an unmapped child.
		return sParentChildActivityRelationsMap.get(activityName);
	}
	
	/** Get the parent title given the child class. Returns null if the child has no parent or the
	 * parent is not a top level navigation activity. */
	public String getParentTitle(String childClassName) {
		String parentClassName = getParentActivity(childClassName);
		if (parentClassName == null) {
			return null;
		}
		return getTopLevelActivityTitle(parentClassName);
	}
	
	/**
	 * Returns the title of an activity. If null the activity is not on the top level menu
	 */
	public String getTopLevelActivityTitle(String name) {
		// Null or empty returns null. Otherwise the package is stripped, so full and simple names
		// both work.
		if (TextUtils.isEmpty(name)) {
			return null;
		} else {
			/* If name is not null we get the corresponding title */
			int lastDot = name.lastIndexOf(".");
			if (lastDot > 0) {
				name = name.substring(lastDot + 1);
			}
			int index = getNavigationMenuIndex(name, -1);
			if (index != -1) {
				return listNames[index];				 
			} else {
				return null;
			}
		}
	}
}
