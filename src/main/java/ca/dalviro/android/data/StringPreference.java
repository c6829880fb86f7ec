package ca.dalviro.android.data;

import android.content.SharedPreferences;

/**
 * Wraps one String SharedPreferences key; get() returns null while it is unset. Writes use
 * apply(), so they reach disk asynchronously.
 */
public class StringPreference {

    private final SharedPreferences mPreferences;
    private final String mKey;

    public StringPreference(SharedPreferences preferences, String key) {
        mPreferences = preferences;
        mKey = key;
    }

    public String get() {
        return mPreferences.getString(mKey, null);
    }

    public boolean isSet() {
        return mPreferences.contains(mKey);
    }

    public void set(String value) {
        mPreferences.edit().putString(mKey, value).apply();
    }

    public void delete() {
        mPreferences.edit().remove(mKey).apply();
    }

}
