package eu.obdalia.lib.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

/**
 * Named preference sets. A set is a SharedPreferences file opened with MODE_PRIVATE, so code that
 * calls getSharedPreferences with the same name sees the same values.
 */
public class Preferences {

    private static SharedPreferences getSet(Context context, String set) {
        return context.getSharedPreferences(set, Context.MODE_PRIVATE);
    }

    public static int getIntUserPreference(Context context, String set, String key, int def) {
        return getSet(context, set).getInt(key, def);
    }

    public static void setIntUserPreference(Context context, String set, String key, int value) {
        getSet(context, set).edit().putInt(key, value).apply();
    }

    public static long getLongUserPreference(Context context, String set, String key, long def) {
        return getSet(context, set).getLong(key, def);
    }

    public static void setLongUserPreference(Context context, String set, String key, long value) {
        getSet(context, set).edit().putLong(key, value).apply();
    }

    public static boolean getBooleanUserPreference(Context context, String set, String key, boolean def) {
        return getSet(context, set).getBoolean(key, def);
    }

    public static void setBooleanUserPreference(Context context, String set, String key, boolean value) {
        getSet(context, set).edit().putBoolean(key, value).apply();
    }

    public static String getStringUserPreference(Context context, String set, String key, String def) {
        return getSet(context, set).getString(key, def);
    }

    /**
     * A null value removes the key.
     *
     * @param now true writes at once (commit), false writes in the background (apply)
     */
    public static void setStringUserPreference(Context context, String set, String key, String value,
                                               boolean now) {
        SharedPreferences.Editor editor = getSet(context, set).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        if (now) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * The raw map of the set, as SharedPreferences.getAll returns it.
     */
    public static Map<String, ?> getAllUserPreferences(Context context, String set) {
        return getSet(context, set).getAll();
    }

    /**
     * A random id made on the first call and stored under set/key, so every later call returns the
     * same value.
     */
    public static synchronized String getInstallationKey(Context context, String set, String key) {
        SharedPreferences preferences = getSet(context, set);
        String installationKey = preferences.getString(key, null);
        if (installationKey == null) {
            installationKey = UUID.randomUUID().toString();
            preferences.edit().putString(key, installationKey).commit();
        }
        return installationKey;
    }
}
