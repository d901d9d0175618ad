/*
 * Wraps one private SharedPreferences file named information behind a lazily created singleton. It
 * offers a typed put and getters that fall back to defaults. ImageCache uses it to keep the image
 * version under FV.
 */
package com.mt.airad;

import android.content.Context;
import android.content.SharedPreferences;

class PreferenceStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private static PreferenceStore instance = null;

    protected static PreferenceStore getInstance(Context context){
    	if(instance == null){
    		instance = new PreferenceStore(context);
    	}
    	return instance;
    }
    
    private PreferenceStore(Context context){
        this.prefs = context.getSharedPreferences("information", Context.MODE_PRIVATE);
        // One Editor is created here and reused for every put.
        this.editor = this.prefs.edit();
    }

    protected boolean put(String key, Object value) {
        // Dispatches on the value's runtime type and commits each write synchronously. Null, or
        // any other type such as Double, stores nothing and returns false.
        if (value == null) {
            return false;
        } else if (value instanceof String) {
        	editor.putString(key, value.toString()).commit();
        	return true;
        } else if (value instanceof Integer) {
        	editor.putInt(key, (Integer)value).commit();
        	return true;
        } else if (value instanceof Long) {
        	editor.putLong(key, (Long)value).commit();
        	return true;
        } else if (value instanceof Float) {
        	editor.putFloat(key, (Float)value).commit();
        	return true;
        } else if (value instanceof Boolean) {
        	editor.putBoolean(key, (Boolean)value).commit();
        	return true;
        } 
    	return false;
    }
    
    protected String getString(String key) {
        // A missing key reads as that type's default: an empty string, 0, 0L, false or 0.0F. An
        // unset key therefore cannot be told from a stored default.
        return prefs.getString(key, "");
    }

    protected int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    protected long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    protected boolean getBoolean(String key){
        return prefs.getBoolean(key, false);
    }

    protected float getFloat(String key) {
        return prefs.getFloat(key, 0.0F);
    }
    
}
