/*
 * Immutable value pairing a response string with a success flag; both are fixed at construction
 * and exposed through getters.
 */
package ca.dalviro.android.utils.callbacks;

public class LoginListener {

    private final String response;
    private final boolean isSuccessful;

    public LoginListener(String response, boolean isSuccessful) {
        this.response = response;
        this.isSuccessful = isSuccessful;
    }

    public String getResponse() {
        return response;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }
}
