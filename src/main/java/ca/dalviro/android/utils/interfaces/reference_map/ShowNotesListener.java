/*
 * Callback receiving the loaded note markings as one Gson JsonArray.
 */
package ca.dalviro.android.utils.interfaces.reference_map;

import com.google.gson.JsonArray;

public interface ShowNotesListener {
    void onNotesLoaded(JsonArray markingsArray);
}
