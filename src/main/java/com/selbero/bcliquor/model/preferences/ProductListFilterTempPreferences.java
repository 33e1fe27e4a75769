/*
 * A filter set built from a given JSON string instead of stored preferences; commit updates its
 * in-memory JSON, but save only clears staged changes, so nothing is written, and getJSONString
 * returns the result as text.
 */
package com.selbero.bcliquor.model.preferences;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.util.Util;
import com.selbero.bcliquor.model.DrinkCategory;

import java.lang.reflect.Constructor;

public class ProductListFilterTempPreferences extends ProductListFilterPreferences {

	private String mJSONString;
	
	public ProductListFilterTempPreferences(Context context, DrinkCategory.Type type, String jsonString) {
		super(context, type, jsonString);
	}

	@Override
	protected void initialize(Context context, Object... params) {
		// Must be stored before super.initialize, which calls getPreferencesJSON and reads this
		// field; params[1] is the jsonString from the constructor.
		mJSONString = (String) params[1];
		
		super.initialize(context, params);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Object getPreferencesJSON(Context context, Class<?> cls) {
		Object json = null;
		Constructor<?>[] constructors = cls.getConstructors();
		
		// An empty string, or a null result from parsing, gives a default-constructed instance.
		if (!TextUtils.isEmpty(mJSONString)) {
			json = Util.getJSONParsingConstructorInstance(mJSONString, cls, constructors);
		}
		
		return (json == null) ? Util.getDefaultConstructorInstance(cls, constructors) : json;
	}
	
	@Override
	protected void save() {
		reset();
	}
	
	public String getJSONString() {
		return getJSON().toString();
	}

}
