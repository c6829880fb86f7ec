/*
 * Callback receiving the loaded highlight markings as one Gson JsonArray.
 */
package ca.dalviro.android.utils.interfaces.reference_map;

import com.google.gson.JsonArray;

public interface ShowHighlightsListener {
    void onHighlightsLoaded(JsonArray markingsArray);
}
