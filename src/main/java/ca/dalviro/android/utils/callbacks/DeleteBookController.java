/*
 * Removes a downloaded book locally: the title becomes its zip name, the book's download tag in
 * the database is set to 0, the zip is deleted, and the callback reports success.
 */
package ca.dalviro.android.utils.callbacks;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.utils.interfaces.DeleteFromAppListener;

public class DeleteBookController implements DeleteFromAppListener {
    @Override
    public void deleteBook(final DataCallback callback, String bookTitle, final int userId) {
        String zipName = BooksOperations.titleModification(bookTitle);
        // A book with this title must exist in the database, because its id is read straight from
        // the lookup result.
        updateInDB(userId, DatabaseHelper.getInstance(CSA.getInstance()).getBookByTitle(bookTitle).getBooksId());
        deleteFilesInStorage(zipName);
        callback.onDeleteBookSuccess();
    }

    private void updateInDB(int userId, int bookId) {
        DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTag(userId, bookId, 0);
    }

    private void deleteFilesInStorage(String zipName) {
        BooksOperations.deleteZipFile(zipName, CSA.getInstance());
    }
}
