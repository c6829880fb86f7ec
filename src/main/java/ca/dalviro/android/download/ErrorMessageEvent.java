/*
 * Immutable carrier of an error message; only code in this package can create one.
 */
package ca.dalviro.android.download;

public class ErrorMessageEvent {

    private final String errorMessage;

    ErrorMessageEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
