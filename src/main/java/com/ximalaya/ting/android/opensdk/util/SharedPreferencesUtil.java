package com.ximalaya.ting.android.opensdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * The app's key-value settings in one SharedPreferences file. Safe to call from any thread.
 */
public class SharedPreferencesUtil {

    private static final String FILE_NAME = "app_settings";

    private static SharedPreferencesUtil instance;

    private final Context context;
    private final SharedPreferences prefs;

    private SharedPreferencesUtil(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads never build two instances at once.
     */
    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        // The application context is held, so the static instance keeps no activity alive.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // a different application context (as in each Robolectric test) gets a new instance
        if (instance == null || instance.context != app) {
            instance = new SharedPreferencesUtil(app);
        }
        return instance;
    }

    /** The stored string, or "" when there is none. */
    public String getString(String key) {
        String value = prefs.getString(key, "");
        return value == null ? "" : value;
    }

    /** A null value removes the key. */
    public void saveString(String key, String value) {
        // apply writes to disk in the background. A read right after still sees the new value.
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void saveInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /** The stored value, or 0. */
    public long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public void saveLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** The stored value, or false. */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void removeByKey(String key) {
        prefs.edit().remove(key).apply();
    }

    /** Stores the map as JSON. */
    public void saveHashMap(String key, HashMap<String, String> map) {
        // A null map removes the key.
        saveString(key, map == null ? null : new Gson().toJson(map));
    }

    /** The map stored under key, or null when there is none (or it cannot be read). */
    public HashMap<String, String> getHashMapByKey(String key) {
        String json = getString(key);
        // A missing key reads as "" here.
        if (json.isEmpty()) {
            return null;
        }
        try {
            // The TypeToken keeps the generic type, so keys and values come back as String.
            return new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() { }.getType());
        } catch (JsonSyntaxException e) {
            return null;
        }
    }
}
