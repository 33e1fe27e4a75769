/*
 * Converts between the recipe category ID stored in the database and the Type enum, and gives each
 * type its display string. getType and getTypeId undo each other for valid IDs: getType(2) is
 * DRINK and getTypeId(DRINK) is 2. getType(0) and getType(3) both return null, and getTypeId(null)
 * returns -1.
 */
package com.selbero.bcliquor.model;

import android.content.Context;

import com.selbero.bcliquor.R;

/**
 * A recipe category ID is the enum ordinal plus one, e.g. FOOD is 1 and DRINK is 2. It is the
 * value of the recipe table's category_type column.
 */
public class RecipeCategory {

	/**
	 * The recipe category types
	 */
	public enum Type {
		/**
		 * Declaration order defines the IDs matched against category_type and the order of the
		 * taste tabs.
		 */
		FOOD,
		/**
		 * Adding a constant at the end keeps the existing IDs; putting one before DRINK would
		 * renumber DRINK and mismatch rows already stored.
		 */
		DRINK
	}

	/**
	 * Get RecipeCategory.Type from the RecipeCategory ID (the enum offset plus one), or null for
	 * an ID outside the enum.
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
	 * Get RecipeCategory ID from the RecipeCategory.Type, or -1 for null
	 */
	public static int getTypeId(RecipeCategory.Type type) {
		// Check the type
		if (type == null) {
			// Default
			return -1;
		}

		// Use the enum offset as the id
		return type.ordinal() + 1;
	}

	/**
	 * The display name of a recipe category, or null for a null context or type.
	 */
	public static String getName(Context context, RecipeCategory.Type type) {
		// Default
		String name = null;

		// Check for valid context and type
		if (context != null && type != null) {
			// A Type with no case here leaves name null, so a new constant needs both a case and a
			// string resource.
			switch (type) {
				case FOOD:
					name = context.getString(R.string.recipe_category_food);
					break;
				case DRINK:
					name = context.getString(R.string.recipe_category_drink);
					break;
			}
		}

		return name;
	}
}
