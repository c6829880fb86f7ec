package ca.dalviro.android.utils.callbacks;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.utils.interfaces.DeleteFromAppListener;

/**
 * Deletion is synchronous: the download tag is cleared in the database, the zip is deleted, then
 * success is reported.
 */
public class DeleteBookController implements DeleteFromAppListener {
    @Override
    public void deleteBook(final DataCallback callback, String book_title, final int downloadTag) {
        String zip_name = BooksOperations.titleModification(book_title);
        // An unknown title makes getBookByTitle's result fail here, before any file is touched.
        updateInDB(downloadTag, DatabaseHelper.getInstance(CSA.getInstance()).getBookByTitle(book_title).getBooksId());
        deleteFilesInStorage(zip_name);
        callback.onDeleteBookSuccess();
    }

    private void updateInDB(int downloadTag, int book_id) {
        DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTag(downloadTag, book_id, 0);
    }

    private void deleteFilesInStorage(String zip_name) {
        BooksOperations.deleteZipFile(zip_name, CSA.getInstance());
    }
}
