/*
 * Reads and writes single values in the app's one private preferences file, keyed by the string
 * constants declared here. Each static accessor opens the file through the given Context, so
 * callers need no instance and share no state beyond the stored preferences themselves. Setters
 * commit synchronously before returning. Doubles are stored as floats, and a stored null means the
 * key is removed.
 */
package hr.syreria.ovucalendar.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences manager for accessing values from shared prefs.
 * 
 */
public final class PreferencesManager {
	
	/**
	 * Every accessor opens this one preferences file in MODE_PRIVATE, so all keys below share
	 * one namespace.
	 */
	public static final String PREFS_NAME = "hr.syreria.ovucalendar_preferences";
	
	public static final String CYCLE_TIME = "cycleTime";
	public static final String MENSTRUATION_DURATION = "menstruationDuration";
	public static final String OVULATION_OCCURS = "ovulationOccurs";
	
	public static final String LAST_CYCLE = "lastCycle";
	
	/**
	 * BannerLoadService writes the current time in epoch milliseconds under this key after a
	 * banner pass in which no download failed.
	 */
	public static final String BANNERS_DOWNLOADED_TIME = "bannersDownloadedTime";
	
	
	/**
	 * A missing key yields an empty string, so callers cannot tell an absent value from a stored
	 * empty one.
	 */
	public static String getStringValue(Context ctx, String valueName) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(valueName, "");
	}
	
	/**
	 * commit() writes to storage before returning, so the calling thread blocks until the write
	 * finishes.
	 */
	public static void setStringValue(Context ctx, String valueName, String value) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(valueName, value);
        editor.commit();
	}
	
	public static boolean getBooleanValue(Context ctx, String valueName, boolean defValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(valueName, defValue);
	}
	
	public static void setBooleanValue(Context ctx, String valueName, boolean value) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(valueName, value);
        editor.commit();
	}
	
	public static int getIntValue(Context ctx, String valueName, int defValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getInt(valueName, defValue);
	}
	
	public static void setIntValue(Context ctx, String valueName, int value) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(valueName, value);
        editor.commit();
	}
	
	public static long getLongValue(Context ctx, String valueName, long defValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getLong(valueName, defValue);
	}
	
	public static void setLongValue(Context ctx, String valueName, long value) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(valueName, value);
        editor.commit();
	}
	
	/**
	 * Returns null when the key is absent; otherwise the stored float is widened, so 0.1 written
	 * by setDoubleValue reads back as 0.10000000149011612, and defValue is used only if the key
	 * vanishes between contains and getFloat.
	 */
	public static Double getDoubleValue(Context ctx, String valueName, double defValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings.contains(valueName)) {
			return (double) settings.getFloat(valueName, (float) defValue);
		} else {
			return null;
		}
	}
	
	/**
	 * The value is narrowed to float, losing precision beyond about seven significant digits;
	 * passing null removes the key so getDoubleValue returns null again.
	 */
	public static void setDoubleValue(Context ctx, String valueName, Double value) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (value != null) {
        	editor.putFloat(valueName, (float) (double) value);
        } else {
        	editor.remove(valueName);
        }
        editor.commit();
	}
}
