/*
 * Immutable event carrying the Books to open and an isOldVersion flag, both fixed at construction
 * and only read afterwards.
 */
package ca.dalviro.android.model;

public class OpenBookEvent {
    private final Books books;
    private final boolean isOldVersion;

    public OpenBookEvent(Books books, boolean isOldVersion) {
        this.books = books;
        this.isOldVersion = isOldVersion;
    }

    public Books getBooks() {
        return books;
    }

    public boolean isOldVersion() {
        return isOldVersion;
    }
}
