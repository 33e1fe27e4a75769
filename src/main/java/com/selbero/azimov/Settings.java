package com.selbero.azimov;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.selbero.azimov.model.KeyValueDbTable;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

import java.util.regex.Pattern;

/**
 * Process-wide holder for configuration lookups. Every static accessor goes through the single
 * instance set by initialize, so initialize must run before any other call.
 */
public class Settings {

    /**
     * Each call replaces the instance, so tables and databases set before a second call are
     * dropped and must be set again.
     */
    public static void initialize(Context context) {
        if (context == null) throw new NullPointerException("context == null");
        instance = new Settings(context);
    }

    /**
     * Set the database used for storing the deprecated parameters and values from
     * the legacy tables.
     * @param db
     */
    @Deprecated
    public static void setDeprecatedDb(SQLiteDatabase db) {
        // Legacy lookups are only attempted while settings_kv_enabled is false. Until a database
        // is set here, they fail and fall through to the next source.
        checkInstance();
        instance.setDeprecatedDatabase(db);
    }

    /**
     * Set a key-value table for storing and retrieving user parameter values.
     * If a table is not set, only properties in resources are used.
     *
     * @param db                database containing the table
     * @param tableName         name of the table
     * @param keyFieldName      name of the key column in the table
     * @param valueFieldName    name of the value column in the table
     * @param defaultFieldName  name of the default column in the table
     */
    public static void setSettingsDbTable(SQLiteDatabase db, String tableName,
                                          String keyFieldName, String valueFieldName, String defaultFieldName) {
        checkInstance();
        // Has no effect when settings_kv_enabled is false, and the table then stays unset.
        instance.setSettingsKvDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
    }

    /**
     * Set a key-value table for storing and retrieving binary resources.
     * If a table is not set, only properties in resources and legacy tables are used.
     *
     * @param db                database containing the table
     * @param tableName         name of the table
     * @param keyFieldName      name of the key column in the table
     * @param valueFieldName    name of the value column in the table
     * @param defaultFieldName  name of the default column in the table
     */
    public static void setResourceDbTable(SQLiteDatabase db, String tableName,
                                          String keyFieldName, String valueFieldName, String defaultFieldName) {
        checkInstance();
        // Has no effect when resource_kv_enabled is false.
        instance.setResourceKvDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
    }

    public static String getString(String key) {
        return getString(key,(String)null);
    }

    public static String getString(String key, int defaultValueId) {
        // The resource id is resolved through the initialized context before the lookup, so a
        // missing instance fails here.
        return getString(key, instance.mContext.getString(defaultValueId));
    }

    public static String getString(String key, String defaultValue) {
        checkInstance();
        return instance.getStringByKey(key, defaultValue);
    }

    /**
     * A null defaultValue is unboxed to boolean and throws NullPointerException.
     */
    public static Boolean getBoolean(String key, Boolean defaultValue) {
        checkInstance();
        return instance.getBooleanByKey(key, defaultValue);
    }

    /**
     * A null defaultValue is unboxed to int and throws NullPointerException.
     */
    public static Integer getInt(String key, Integer defaultValue) {
        checkInstance();
        return instance.getIntByKey(key, defaultValue);
    }

    public static Double getDouble(String key, Double defaultValue) {
        checkInstance();
        return instance.getDoubleByKey(key, defaultValue);
    }

    public static Bitmap getBitmap(String key) {
        checkInstance();
        return instance.getBitmapByKey(key);    // try to get the bitmap from resources or key-value table (most useful on development environments)
    }    

    /************************************************************************/
    /************************** IMPLEMENTATION ******************************/
    /************************************************************************/

    private static void checkInstance() {
        if (instance == null) {
            throw new NullPointerException("Settings instance is not initialized. Please initialize with Settings.initialize(context)");
        }
    }

    /**
     * Used for every resource flag and identifier lookup, so the instance needs a live context.
     */
    private final Context mContext;      // to get app resources
    private KeyValueDbTable mSettingsKVTable;   // for testing with a key-value table
    private KeyValueDbTable mResourceKVTable;   // for testing with a key-value table
    private SQLiteDatabase mDeprecatedDB; 	// for legacy data from previous app apis

    private static Settings instance;

    private Settings (Context context) {
        this.mContext = context;
    }

    /* Constants */
    public static final String[] INFO_TABLES = {"info_auth", "config", "info"};
    /**
     * Compared case-insensitively, so "No", "FALSE" and "0" all read as false. Any other text is
     * not a boolean.
     */
    public static final String[] BOOL_FALSE_STRINGS = {"0", "false", "no"};
    public static final String[] BOOL_TRUE_STRINGS = {"1", "true", "yes"};

    /**
     * Set the database used for storing the deprecated parameters and values from
     * the legacy tables.
     * @param db
     */
    public void setDeprecatedDatabase(SQLiteDatabase db) {
        this.mDeprecatedDB = db;
    }

    /**
     * Set a key-value table for storing and retrieving user parameter values.
     * If a table is not set, only properties in resources are used.
     *
     * @param db                database containing the table
     * @param tableName         name of the table
     * @param keyFieldName      name of the key column in the table
     * @param valueFieldName    name of the value column in the table
     * @param defaultFieldName  name of the default column in the table
     */
    public void setSettingsKvDbTable(SQLiteDatabase db, String tableName,
                                     String keyFieldName, String valueFieldName, String defaultFieldName) {
        // The flag is read at call time, so a table set while it is false is never stored.
        if (mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {	
            this.mSettingsKVTable = new KeyValueDbTable(db, tableName, 
                                                        keyFieldName, valueFieldName, defaultFieldName);
        }
    }

    /**
     * Set a key-value table for storing and retrieving binary resources.
     * If a table is not set, only properties in resources and legacy tables are used.
     *
     * @param db                database containing the table
     * @param tableName         name of the table
     * @param keyFieldName      name of the key column in the table
     * @param valueFieldName    name of the value column in the table
     * @param defaultFieldName  name of the default column in the table
     */
    public void setResourceKvDbTable(SQLiteDatabase db, String tableName, 
                                     String keyFieldName, String valueFieldName, String defaultFieldName) {
        if (mContext.getResources().getBoolean(R.bool.resource_kv_enabled)) {	
            this.mResourceKVTable = new KeyValueDbTable(db, tableName, 
                                                        keyFieldName, valueFieldName, defaultFieldName);
        }
    }

    /**
     * Read a user parameter value from the legacy tables or from a previously set key-value table.
     * @param key key for the user parameter value
     * @return user parameter value or default if value not found
     */
    public synchronized Double getDoubleByKey(String key, Double defaultValue) {
        // Only two sources are tried here, unlike the other getters: the legacy tables when
        // settings_kv_enabled is false, otherwise the key-value table. Resources are never
        // consulted.
        Double result = 0.0;
        boolean foundResult = false;

        if (!mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {
            // legacy tables
            String[] table_info = parseTableAndPropertyNameFromKey(key);
            try {
                result = doubleFromDeprecatedDb(table_info[0], table_info[1]);
                foundResult = true;
            } catch(Exception e) {
                // not available in the legacy tables - fall through
                e.printStackTrace();
            }
        }
        else if (mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
            try {
                String doubleStr = mSettingsKVTable.getString(key);
                // An empty stored string counts as not found and falls to the default.
                if (doubleStr != null && doubleStr.length() > 0) {
                    try {
                        result = Double.valueOf(doubleStr);
                        foundResult = true;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        foundResult = false; // just to be sure - this should have been a valid number
                    }
                }
            } catch(KeyValueDbTable.KeyNotFoundException e) {
                // it just wasn't set - fall through
            }
        }

        // we always end at the default setting given
        if (!foundResult) result = defaultValue;
        return result;
    }

    /**
     * Read a user parameter value from a previously set key-value table or from resources.
     * @param key key for the user parameter value
     * @param defaultValue default if value not found - should always be provided
     * @return user parameter value or default if value not found in any locations after key-value table
     */
    public synchronized int getIntByKey(String key, int defaultValue) {
        int result = 0;
        boolean foundResult = false;

        if (!mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {
            // legacy tables
            String[] table_info = parseTableAndPropertyNameFromKey(key);
            try {
                result = intFromDeprecatedDb(table_info[0], table_info[1]);
                foundResult = true;
            } catch(Exception e) {
                // not available in the legacy tables - fall through
            }
        }

        if (!foundResult) {
            // Android-specific resource override
            int propResourseId = mContext.getResources().getIdentifier(
                                     "ANDROID_"+key, "integer", mContext.getPackageName());
            // getIdentifier returns 0 when no resource has that name, so only a positive id counts
            // as found.
            if (propResourseId > 0) {
                result = mContext.getResources().getInteger(propResourseId);
                foundResult = true;
            }
        }

        if (!foundResult && mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
            try {
                String intStr = mSettingsKVTable.getString(key);
                // An empty or non-numeric stored value is not a hit and lets the plain resource
                // below supply the value.
                if (intStr != null && intStr.length() > 0) {
                    try {
                        result = Integer.valueOf(intStr);
                        foundResult = true;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        foundResult = false; // just to be sure - this should have been a valid number
                    }
                }
            } catch(KeyValueDbTable.KeyNotFoundException e) {
                // it just wasn't set - fall through
            }
        }

        if (!foundResult) {
            int propResourseId = mContext.getResources().getIdentifier(key, "integer", mContext.getPackageName());
            if (propResourseId > 0) {
                result = mContext.getResources().getInteger(propResourseId);
                foundResult = true;
            }
        }

        // we always end at the default setting given
        if (!foundResult) result = defaultValue;
        return result;
    }

    /**
     * Read a user parameter value from a previously set key-value table or from resources.
     * @param key key for the user parameter value
     * @param defaultResult default if value not found - should always be provided
     * @return user parameter value or default if value not found in any locations after key-value table
     */
    public synchronized boolean getBooleanByKey(String key, boolean defaultResult) {
        boolean result = false;
        boolean foundResult = false;

        if (!mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {
            // legacy tables
            String[] table_info = parseTableAndPropertyNameFromKey(key);
            try {
                result = boolFromDeprecatedDb(table_info[0], table_info[1]);
                foundResult = true;
            } catch(Exception e) {
                // not available in the legacy tables - fall through
            }
        }

        if (!foundResult) {
            // Android-specific resource override
            int propResourseId = mContext.getResources().getIdentifier(
                                     "ANDROID_"+key, "bool", mContext.getPackageName());
            if (propResourseId > 0) {
                result = mContext.getResources().getBoolean(propResourseId);
                foundResult = true;
            }
        }

        if (!foundResult && 
            mSettingsKVTable != null && 
            mSettingsKVTable.isDbOpen()) {
            try {
                String boolStr = mSettingsKVTable.getString(key);
                if (boolStr != null && boolStr.length() > 0) {
                    for (String boolValue : BOOL_TRUE_STRINGS) {
                        if (boolStr.equalsIgnoreCase(boolValue)) {
                            result = true;
                            foundResult = true;
                        }
                    }
                    if (!foundResult) {
                        for (String boolValue : BOOL_FALSE_STRINGS) {
                            if (boolStr.equalsIgnoreCase(boolValue)) {
                                result = false;
                                foundResult = true;
                            }
                        }
                    }
                }
            } catch(KeyValueDbTable.KeyNotFoundException e) {
                // it just wasn't set - fall through
            } catch(SQLiteException e) {
                 // if the key-value table wasn't in the db, fall through
            }
        }

        if (!foundResult) {
            int propResourseId = mContext.getResources().getIdentifier(key, "bool", mContext.getPackageName());
            if (propResourseId > 0) {
                result = mContext.getResources().getBoolean(propResourseId);
                foundResult = true;
            }
        }

        // we always end at the default setting given
        if (!foundResult) result = defaultResult;
        return result;
    }

    /**
     * Read a user parameter value from a previously set key-value table or from resources
     * including any handling for the deprecated tables.
     * @param key key for the user parameter value
     * @return user parameter value or default if value not found
     */
    public synchronized String getStringByKey(String key, String defaultResult) {

        String result = null;
        boolean foundResult = false;

        if (!mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {
            // legacy tables
            String[] table_info = parseTableAndPropertyNameFromKey(key);

            try {
                // A null table name means the key carries none of the INFO_TABLES prefixes, so
                // there is no legacy row to read.
                if (table_info[0] != null) {
                    result = stringFromDeprecatedDb(table_info[0], table_info[1]);    
                    foundResult = true;
                }
            }
            catch(Exception e) {
                // not available in the legacy tables - fall through
            }
        }

        if (!foundResult) {
            // Android-specific resource override
            int propResourseId = mContext.getResources().getIdentifier(
                                     "ANDROID_"+key, "string", mContext.getPackageName());
            if (propResourseId > 0) {
                result = mContext.getString(propResourseId);
                foundResult = true;
            }
        }

        if (!foundResult && 
            mSettingsKVTable != null && 
            mSettingsKVTable.isDbOpen()) {
            // Android-specific override in the key-value table
            try {
                result = mSettingsKVTable.getString("ANDROID_"+key);
                foundResult = true;
            } catch(KeyValueDbTable.KeyNotFoundException e) {
                // it just wasn't set - fall through
            } catch(Exception e) {
                // any other failure - fall through
            }
        }

        if (!foundResult && 
            mSettingsKVTable != null && 
            mSettingsKVTable.isDbOpen()) {
            try {
                result = mSettingsKVTable.getString(key);
                foundResult = true;
            } catch(KeyValueDbTable.KeyNotFoundException e) {
                // it just wasn't set - fall through
            } catch(Exception e) {
                // any other failure - fall through
            }
        }

        if (!foundResult) {
            int propResourseId = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
            if (propResourseId > 0) {
                result = mContext.getString(propResourseId);
                foundResult = true;
            }
        }

        // we always end at the default setting given
        if (!foundResult) result = defaultResult;
        return result;
    }

    /**
     * Read a user parameter from pre-configured table and split the string into an array by
     * splitting at a given delimiter.
     * @param key key of the user parameter
     * @param delimiter  delimiter string that splits a parameter's string into an array
     * @return array of strings if a user parameter string is split due to the delimiter, or null
     */
    public static String[] getArray(String key, String delimiter) {
        String[] result = null;
        
        if (!TextUtils.isEmpty(delimiter)) {
            String value = instance.getStringByKey(key, "");
            if (!TextUtils.isEmpty(value)) result = value.split(Pattern.quote(delimiter));
        }
        return result;
    }

    /**
     * Get a bitmap resource, if one is set.
     * Resources are handled via binary data in a table.
     * If no value is found, the bitmap is taken from
     * pre-existing drawables of the same name, since
     * these may be nice for debugging even if they are
     * eventually overridden via resources.
     *
     * @param key key of the bitmap resource
     * @return decoded bitmap or null
     */
    public synchronized Bitmap getBitmapByKey(String key) {
        Bitmap result = null;
        if (mContext.getResources().getBoolean(R.bool.resource_kv_enabled) &&
            mResourceKVTable != null && mResourceKVTable.isDbOpen()) {

            try {
                byte[] bytes = mResourceKVTable.getBlob(key);
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (KeyValueDbTable.KeyNotFoundException e) {
                // it just wasn't set - fall through
            } catch(Exception e) {
                // any other failure - fall through
            }
        }

        // test here to provide option for testing against a key value table
        if (result == null &&
            mContext.getResources().getBoolean(R.bool.settings_kv_enabled) && 
            mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {

            try {
                byte[] bytes = mSettingsKVTable.getBlob(key);
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (KeyValueDbTable.KeyNotFoundException e) {
                // it just wasn't set - fall through
            } catch(Exception e) {
                // any other failure - fall through
            }
        }

        if (result == null) {
            // Unlike the scalar getters, the legacy lookup runs whatever settings_kv_enabled says.
            // Failures here are logged rather than silently ignored.
            String[] table_info = parseTableAndPropertyNameFromKey(key);
            try {
                byte[] bytes = bytesFromDeprecatedDb(table_info[0], table_info[1]);
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch(Exception e) {
                e.printStackTrace();
                Logger.e("Settings.getBitmapByKey()", e);
            }
        }

        // test here to handle use of drawable resources for debugging and
        // for images without a simple rule to translate the key into the
        // source of the image.
        if (result == null) {
            int id = Util.getResourceId("drawable", key);
            // An id of 0 means no drawable has that name.
            if (id != 0) {
                result = BitmapFactory.decodeResource(mContext.getResources(), id);
            }
        }

        return result;
    }

    /* This handles deprecated functionality - intended for legacy interface */
    private Double doubleFromDeprecatedDb(String tableName, String fieldName) {
        try {
            String doubleStr = stringFromDeprecatedDb(tableName, fieldName);
            if (doubleStr != null && doubleStr.length() > 0) {
		try {
                    return Double.valueOf(doubleStr);
		} catch (NumberFormatException e) {
                    e.printStackTrace();
                    throw new InvalidValueTypeException();
		}
            }
            throw new InvalidValueTypeException();
        } catch(InvalidTableFieldCombinationException e) {
            throw e;
        } catch(InvalidDbException e) {
            throw e;
        } catch (InvalidValueTypeException e) {
            throw e;
        }
    }

    /* This handles deprecated functionality - intended for legacy interface */
    private int intFromDeprecatedDb(String tableName, String fieldName) {
        try {
            String intStr = stringFromDeprecatedDb(tableName, fieldName);
            if (intStr != null && intStr.length() > 0) {
		try {
                    return Integer.valueOf(intStr);
		} catch (NumberFormatException e) {
                    e.printStackTrace();
                    throw new InvalidValueTypeException();
		}
            }
            throw new InvalidValueTypeException();
        } catch(InvalidTableFieldCombinationException e) {
            throw e;
        } catch(InvalidDbException e) {
            throw e;
        } catch (InvalidValueTypeException e) {
            throw e;
        }
    }

    /* This handles deprecated functionality - intended for legacy interface */
    private boolean boolFromDeprecatedDb(String tableName, String fieldName) {
        boolean result = false;
        try {
            String boolStr = stringFromDeprecatedDb(tableName, fieldName);
            if (boolStr != null && boolStr.length() > 0) {
                boolean foundResult = false;
                for (String boolValue : BOOL_TRUE_STRINGS) {
strLoop1:
                    if (boolStr.equalsIgnoreCase(boolValue)) {
                        result = true;
                        foundResult = true;
                        break strLoop1;
                    }
                }
                if (!foundResult) {
                    for (String boolValue : BOOL_FALSE_STRINGS) {
strLoop2:
                        if (boolStr.equalsIgnoreCase(boolValue)) {
                            result = false;
                            foundResult = true;
                            break strLoop2;
                        }
                    }
                }
                if (foundResult) return result;
            }
            throw new InvalidValueTypeException();
        } catch(InvalidTableFieldCombinationException e) {
            throw e;
        } catch(InvalidDbException e) {
            throw e;
        } catch (InvalidValueTypeException e) {
            throw e;
        }
    }    

    /* This handles deprecated functionality - intended for legacy interface */
    private String stringFromDeprecatedDb(String tableName, String fieldName) {
        // Reads column 0 of the single row found and closes the cursor before returning.
        try {
            Cursor c = cursorForDeprecatedDbSetting(tableName,fieldName);
            String result = c.getString(0);
            c.close();
            return result;
        } catch(InvalidDbException e) {
            throw e;
        } catch (InvalidTableFieldCombinationException e) {
            throw e;
        }
    }    

    /* This handles deprecated functionality - intended for legacy interface */
    private byte[] bytesFromDeprecatedDb(String tableName, String fieldName) {
        try {
            Cursor c = cursorForDeprecatedDbSetting(tableName,fieldName);
            byte[] bytes = c.getBlob(0);
            c.close();
            return bytes;
        } catch(InvalidDbException e) {
            throw e;
        } catch (InvalidTableFieldCombinationException e) {
            throw e;
        }
    }    

    /* This handles deprecated functionality - intended for legacy interface */
    private Cursor cursorForDeprecatedDbSetting(String tableName, String fieldName) {
        // Thrown when setDeprecatedDb was never called. The getters catch it and move on to the
        // next source.
        if (mDeprecatedDB == null) throw new InvalidDbException();

        Cursor c = mDeprecatedDB.query(tableName, new String[]{fieldName}, null, null, null, null, null, "1");

        // if the table/value combination is not found, this a developer mistake for settings keys
        if (c != null && c.getCount() > 0 && c.moveToFirst()) return c;
        if (c != null) c.close();
        throw new InvalidTableFieldCombinationException();
    }

    /* This handles deprecated functionality - intended for legacy interface */
    private String[] parseTableAndPropertyNameFromKey(String key) {
        String[] result = new String[2];

        /* Get values from the table and field from the key */
        for (String tableName : INFO_TABLES) {
            if (key.startsWith(tableName)) {
                result[0] = tableName;
                try {
                    result[1] = key.substring(tableName.length() + 1);
                } catch(IndexOutOfBoundsException e){
                    // A key equal to a table name, e.g. "config", has nothing after the separator,
                    // so substring throws and the field is left null.
                    result[1] = null;            
                }
                return result;
            }
        }
        result[0] = null; 
        result[1] = key;
        // Keys with none of the INFO_TABLES prefixes yield no table, which the getters skip.
        return result;
    }

    private class InvalidTableFieldCombinationException extends RuntimeException {}
    private class InvalidDbException extends RuntimeException {}
    private class InvalidValueTypeException extends RuntimeException {}
}
