/*
 * Callback receiving the loaded table of contents as one Gson JsonObject.
 */
package ca.dalviro.android.utils.interfaces.reference_map;

import com.google.gson.JsonObject;

public interface ShowTOCListener {
    void onTOCLoaded(JsonObject tocArray);
}
