/*
 * Checks Utils.checkForErrors on three server envelopes. It returns the Result object only when
 * ErrorsNumber is 0, and returns null otherwise.
 */
package ca.dalviro.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class UtilsTest {

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    @Test
    public void checkForErrorsUnwrapsTheResultOnlyWithoutErrors() {
        JsonObject ok = json("{\"Errors\":{\"ErrorsNumber\":0,\"MessagesString\":\"\"},"
                + "\"Result\":{\"totalCount\":2,\"books\":[]}}");
        assertEquals(json("{\"totalCount\":2,\"books\":[]}"), Utils.checkForErrors(ok));

        JsonObject refused = json("{\"Errors\":{\"ErrorsNumber\":1,\"MessagesString\":\"Invalid email or password.\"},"
                + "\"Result\":null}");
        assertNull(Utils.checkForErrors(refused));

        // A non-zero error count with a Result that is present still gives null, so the error
        // count decides the outcome, not the presence of a Result.
        JsonObject errorsWithResult = json("{\"Errors\":{\"ErrorsNumber\":2,\"MessagesString\":\"x\"},"
                + "\"Result\":{\"books\":[]}}");
        assertNull(Utils.checkForErrors(errorsWithResult));
    }
}
