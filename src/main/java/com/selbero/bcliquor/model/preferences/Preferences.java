/*
 * Base for settings objects stored as JSON text under one preferences key. The constructor runs
 * initialize then parse, so subclasses set up their fields in initialize before parse reads them;
 * subclass fields must have no initializers, since those would run afterwards and overwrite the
 * values.
 */
package com.selbero.bcliquor.model.preferences;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.Util;

import java.lang.reflect.Constructor;

public abstract class Preferences {

	private static Prefs mPrefs;
	
	public Preferences(Context context, Object... params) {
		initialize(context, params);
		parse(context, params);
	}
	
	protected void initialize(Context context, Object... params) {
		/* subclasses can override */
	}
	
	@SuppressWarnings("unchecked")
	protected Object getPreferencesJSON(Context context, Class<?> cls) {
		// Sets the shared store that save() writes to, so this must have run before any save.
		mPrefs = Prefs.getInstance(context.getApplicationContext());
		
		Object json = null;
		String key = getPreferencesKey();
		Constructor<?>[] constructors = cls.getConstructors();
		
		if (mPrefs.contains(key)) {
			String str = mPrefs.get(key, null);
			
			if (!TextUtils.isEmpty(str)) {
				json = Util.getJSONParsingConstructorInstance(str, cls, constructors);
			}
		}
		
		// Falls back to a default-constructed instance when the key is absent, the stored text is
		// empty, or parsing yields null.
		return (json == null) ? Util.getDefaultConstructorInstance(cls, constructors) : json;
	}
	
	protected abstract String getPreferencesKey();
	
	protected abstract Object getJSON();
	
	protected abstract void parse(Context context, Object... params);

	protected void save() {
		reset();
		mPrefs.put(getPreferencesKey(), getJSON().toString());
	}
	
	public abstract void reset();
	
	public abstract void commit();
}
