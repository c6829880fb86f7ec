/*
 * Wraps one integer entry of a SharedPreferences store under a fixed key, with a default that is
 * read back whenever the key is absent (0 unless the caller gives one).
 */
package ca.dalviro.android.data;

import android.content.SharedPreferences;

public class IntegerPreference {

    private final SharedPreferences mPreferences;
    private final String mKey;
    private final int mDefValue;

    public IntegerPreference(SharedPreferences preferences, String key) {
        this(preferences, key, 0);
    }

    public IntegerPreference(SharedPreferences preferences, String key, int defaultValue) {
        mPreferences = preferences;
        mKey = key;
        mDefValue = defaultValue;
    }

    public int get() {
        return mPreferences.getInt(mKey, mDefValue);
    }

    /**
     * True whenever the key exists, even when the stored value equals the default, which get alone
     * cannot tell apart.
     */
    public boolean isSet() {
        return mPreferences.contains(mKey);
    }

    /**
     * apply changes the in-memory value at once and writes to disk in the background, without
     * reporting failure.
     */
    public void set(int value) {
        mPreferences.edit().putInt(mKey, value).apply();
    }

    public void delete() {
        mPreferences.edit().remove(mKey).apply();
    }

}
