package ca.dalviro.android.model;

/**
 * Immutable EventBus event asking the available books list to refresh. Type 0 reloads the list;
 * type 1 carries a search text in message.
 */
public class RefreshDataEvent {
    private final int type;
    private final String message;

    public RefreshDataEvent(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
