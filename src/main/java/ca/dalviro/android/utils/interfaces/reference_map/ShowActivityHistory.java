/*
 * Callback receiving the loaded history as one Gson JsonObject.
 */
package ca.dalviro.android.utils.interfaces.reference_map;

import com.google.gson.JsonObject;

public interface ShowActivityHistory {
    void onHistoryLoaded(JsonObject historyArray);
}
