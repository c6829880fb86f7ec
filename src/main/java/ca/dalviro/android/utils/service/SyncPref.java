/*
 * Process-wide holder of one boolean in the csaSync preferences file that marks whether a sync is
 * running. init must run before any other method, because the preferences field stays null until
 * then.
 */
package ca.dalviro.android.utils.service;

import android.content.Context;
import android.content.SharedPreferences;

public enum SyncPref {
    INSTANCE;

    private SharedPreferences sharedPreferences;
    private static final String SYNC_IN_PROGRESS_KEY = "syncInProgress";
    private static final String PREF_FILE_NAME = "csaSync";


    public void init(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * apply updates the in-memory value at once and writes it to disk in the background.
     */
    public void setSyncInProgress() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SYNC_IN_PROGRESS_KEY, true);
        editor.apply();
    }

    public void setSyncCompleted() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SYNC_IN_PROGRESS_KEY, false);
        editor.apply();
    }

    /**
     * A key that was never written reads as false.
     */
    public Boolean isSyncInProgress() {
        return sharedPreferences.getBoolean(SYNC_IN_PROGRESS_KEY, false);
    }
}
