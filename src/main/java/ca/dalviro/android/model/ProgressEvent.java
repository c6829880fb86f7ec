package ca.dalviro.android.model;

/**
 * Immutable EventBus event carrying a message about a book being set up, for the user.
 */
public class ProgressEvent {
    private final String message;

    public ProgressEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
