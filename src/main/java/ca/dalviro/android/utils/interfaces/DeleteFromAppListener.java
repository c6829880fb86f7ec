/*
 * Requests deletion by book title and user id; success arrives through DataCallback.
 */
package ca.dalviro.android.utils.interfaces;

public interface DeleteFromAppListener {
    interface DataCallback {
        void onDeleteBookSuccess();
    }
    void deleteBook(DataCallback dataCallback, String bookTitle, int userId);
}
