package com.selbero.bcliquor.model;

import android.content.Context;

import com.selbero.bcliquor.R;

/**
 * A drink category ID is the enum ordinal plus one, e.g. WINE is 1 and CIDERS_COOLERS is 4.
 */
public class DrinkCategory {

	/**
	 * The base drink category types
	 */
	public enum Type {
		/**
		 * Declaration order defines the IDs matched against top_filter_ref columns, so reordering
		 * or inserting constants changes which rows each category finds.
		 */
		WINE,
		BEER,
		SPIRITS,
		CIDERS_COOLERS
	}
	
	/**
	 * Get DrinkCategory.Type from the base DrinkCategory ID (the enum offset plus one)
	 */
	public static Type getType(int baseId) {
		// Pre-load the types
		Type[] types = Type.values();
		
		// Check the argument
		if (baseId > 0 && baseId <= types.length) {
			// Represent the id as the enum offset
			return types[baseId - 1];
		}
		
		// Default
		return null;
	}
	
	/**
	 * Get DrinkCategory ID from the DrinkCategory.Type
	 */
	public static int getTypeId(DrinkCategory.Type type) {
		// Check the type
		if (type == null) {
			// Default
			return -1;
		}
		
		// Use the enum offset as the id
		return type.ordinal() + 1;
	}
	
	
	/**
	 * Get the String resource id for the name (top-level) of a drink category
	 */
	public static int getNameResId(DrinkCategory.Type type) {
		// Default
		int resId = 0;
		
		// Check the type
		if (type != null) {
			// Switch on type
			switch(type) {
				case WINE:
					resId = R.string.drink_category_type_wine;
					break;
				case BEER:
					resId = R.string.drink_category_type_beer;
					break;
				case SPIRITS:
					resId = R.string.drink_category_type_spirits;
					break;
				case CIDERS_COOLERS:
					resId = R.string.drink_category_type_ciders_coolers;
					break;
			}
		}
		
		// Stays 0 for a null type; getName treats 0 as having no name.
		return resId;
	}
	
	
	/**
	 * Returns null for a null context or an ID outside 1 to 4, including 0 and the -1 that
	 * getTypeId gives for null.
	 */
	public static String getName(Context context, int baseId) {
		// Default
		String name = null;
		
		// Check for valid context
		if (context != null) {
			// Forward to getName()
			name = getName(context, getType(baseId));
		}
		
		return name;
	}
	
	public static String getName(Context context, DrinkCategory.Type type) {
		// Default
		String name = null;
		
		// Check for valid context and type 
		if (context != null && type != null) {
			// Get the resId
			int resId = getNameResId(type);
			
			// Check the result
			if (resId != 0) {
				name = context.getString(resId);
			}
		}
		
		return name;
	}
}
