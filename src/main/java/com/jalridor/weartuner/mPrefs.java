/*
 * Wraps Android SharedPreferences in static typed getters and setters, so callers pass only a
 * Context, a key and, for reads, a fallback value.
 */
package com.jalridor.weartuner;

import android.content.Context;
import android.content.SharedPreferences;

public class mPrefs {

	private static SharedPreferences getPrefs(Context c){
		// All helpers share the one "settings" file.
		return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
	
	public static String getStringPref(Context mContext, String pref){
		// Falls back to the literal "default" when the key is absent, so a caller cannot tell that
		// from a stored "default".
		return mPrefs.getPrefs(mContext).getString(pref, "default");
	}
	
	public static String getStringPref(Context mContext, String pref, String Default){
		return mPrefs.getPrefs(mContext).getString(pref, Default);
	}
	
	public static float getFloatPref(Context mContext, String pref, float Default){
		// Reading a key that was stored under a different type throws ClassCastException instead
		// of returning the default.
		return mPrefs.getPrefs(mContext).getFloat(pref, Default);
	}

	public static int getIntPref(Context mContext, String pref, int Default){
		return mPrefs.getPrefs(mContext).getInt(pref, Default);
	}

	public static long getLongPref(Context mContext, String pref, long Default){
		return mPrefs.getPrefs(mContext).getLong(pref, Default);
	}
    
    public static void setFloatPref(Context mContext, String pref, float value){
    	// commit() writes synchronously and blocks the calling thread until the file is saved, as
    	// in every setter here.
    	mPrefs.getPrefs(mContext).edit().putFloat(pref, value).commit();
	}
    
    public static void setStringPref(Context mContext, String pref, String value){
    	mPrefs.getPrefs(mContext).edit().putString(pref, value).commit();
    }
    
    public static void setIntPref(Context mContext, String pref, int value){
    	mPrefs.getPrefs(mContext).edit().putInt(pref, value).commit();
    }
    
    public static void setLongPref(Context mContext, String pref, long value){
    	mPrefs.getPrefs(mContext).edit().putLong(pref, value).commit();
    }
}
