package ca.dalviro.android.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Static helpers shared by the screens and services.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Unwraps a server reply of the form {"Errors":{"ErrorsNumber":n,...},"Result":{...}}. Returns
     * the Result object when ErrorsNumber is 0, otherwise (errors reported, or no Errors or
     * Result object) null.
     */
    public static JsonObject checkForErrors(JsonObject response) {
        JsonElement errors = response.get("Errors");
        if (errors == null || !errors.isJsonObject()) {
            return null;
        }
        JsonElement errorsNumber = errors.getAsJsonObject().get("ErrorsNumber");
        if (errorsNumber == null || errorsNumber.isJsonNull() || errorsNumber.getAsInt() != 0) {
            return null;
        }
        JsonElement result = response.get("Result");
        return result != null && result.isJsonObject() ? result.getAsJsonObject() : null;
    }

    /**
     * True when a service of this app with the given class is running.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
