/*
 * Callback receiving the loaded bookmark markings as one Gson JsonArray.
 */
package ca.dalviro.android.utils.interfaces.reference_map;

import com.google.gson.JsonArray;

public interface ShowBookmarksListener {
    void onBookmarksLoaded(JsonArray markingsArray);
}
