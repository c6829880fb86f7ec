/*
 * Static helpers for downloaded EPUB books. They extract an archive into a folder, derive a
 * storage name from a title, and remove the archive and the extracted folder. They also record
 * ownership, download flags, markings and reading history in the local database through
 * DatabaseHelper. Most reach the app through CSA.getInstance() and take the user id from its
 * session manager. deleteBook chains several of them: it clears database flags, deletes files
 * named through titleModification, drops the stored content and then notifies the server.
 * isNewVersion fills the static booksToHide list that getHiddenBooks returns, so that list is
 * shared by every caller.
 */
package ca.dalviro.android.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.ConfirmDownloadResponse;
import ca.dalviro.android.model.HighlightDictionary;
import ca.dalviro.android.model.UserHistoryActivityDictionary;
import ca.dalviro.android.rest.RestClient;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class BooksOperations {

    /**
     * Appended to the modified title to name the downloaded archive in the app's external files
     * folder, as deleteZipFile does.
     */
    public static final String EXTENSION = ".epub";
    /**
     * Filled by isNewVersion with ancestor book ids; nothing in this class removes entries, so ids
     * can repeat across calls.
     */
    public static List<Integer> booksToHide = new ArrayList<>();

    /**
     * Extracts every entry under destination, which is joined to entry names by plain string
     * concatenation, so it must end with a separator: "books/" plus "OEBPS/a.html" gives
     * "books/OEBPS/a.html". Existing files are overwritten.
     */
    public static void unzipBook(ZipFile zipFile, String destination) throws IOException {
        final Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

        // Process each entry
        while (zipFileEntries.hasMoreElements()) {
            // grab a zip file entry
            final ZipEntry entry = zipFileEntries.nextElement();
            if (entry.isDirectory()) {
                // if the entry is a directory, make the directory
                final File dir = resolveEntry(destination, entry);
                dir.mkdir();
            } else {
                final File file = resolveEntry(destination, entry);
                // Parent folders are created because a file entry can come before its directory
                // entry, or without one.
                file.getParentFile().mkdirs();

                try (FileOutputStream fos = new FileOutputStream(file);
                     InputStream zis = zipFile.getInputStream(entry)) {
                    // Copies in 1 KB chunks until read returns -1; try-with-resources closes both
                    // streams even when a write throws.
                    final byte[] buffer = new byte[1024];
                    int length;

                    while ((length = zis.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. An entry whose resolved
     * path is not under the canonical destination stops the whole extraction with an IOException,
     * and entries already written stay on disk.
     */
    private static File resolveEntry(String destination, ZipEntry entry) throws IOException {
        final File file = new File(destination + entry.getName());
        String base = new File(destination).getCanonicalPath();
        // Canonical paths drop a trailing separator, so it is added back when the caller gave one;
        // then a base of "/x/books/" does not also match a sibling such as "/x/books2/a".
        if ((destination.endsWith(File.separator) || destination.endsWith("/")) && !base.endsWith(File.separator)) {
            base += File.separator;
        }
        final String target = file.getCanonicalPath();
        // The second test accepts an entry that resolves to the destination folder itself.
        if (!target.startsWith(base) && !(target + File.separator).equals(base)) {
            throw new IOException("Zip entry outside destination: " + entry.getName());
        }
        return file;
    }

    /**
     * Turns a title into the name used for the book's archive and folder. If the title contains a
     * double quote anywhere, its first and last characters are dropped; spaces then become
     * underscores. So "\"My Book\"" and "My Book" both give "My_Book".
     */
    public static String titleModification(String title) {

        if (title.contains("\"")) {
            return addUnderLine(title.substring(1, title.length() - 1));
        } else {
            return addUnderLine(title);
        }
    }

    private static String addUnderLine(String modTitle) {
        return modTitle.replace(" ", "_");
    }

    /**
     * Opens BooksActivity on the my-books fragment only when the session reports a logged-in user;
     * otherwise nothing happens.
     */
    public static void openMyBooks() {
        if (CSA.getInstance().mSessionManager.isLoggedIn()) {
            Intent intent = new Intent(CSA.getInstance(), BooksActivity.class);
            intent.putExtra("open_fragment", "myBooks");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CSA.getInstance().startActivity(intent);
        }
    }


    /**
     * Returns false when the archive does not exist or cannot be removed.
     */
    public static boolean deleteZipFile(String title, Context context) {
        File zipFile = new File(context.getExternalFilesDir(null) + File.separator + title + EXTENSION);
        return zipFile.delete();
    }

    /**
     * Deletes depth first, since a folder must be empty before delete succeeds. Failures on
     * children are ignored, and only the top folder's result is returned. listFiles gives null
     * when dir is not a folder, and the method then returns false.
     */
    public static boolean deleteBookFromStorage(File dir) {
        if (dir.listFiles() != null) {
            for (File child : dir.listFiles()) {

                if (child.isDirectory()) {
                    deleteBookFromStorage(child);
                }

                child.delete();
            }
            return dir.delete();
        }
        return false;
    }

    /**
     * Three cases. A book not yet stored is added to the library and to the user's account. A
     * stored book missing from this user's account gets only the account row. Otherwise the
     * existing row's download tag is set, and the purchase date is replaced when one is given.
     * Every case marks the book as on the device.
     */
    public static void setBookAvailability(Books books, String datePurchased) {

        int userId = CSA.getInstance().mSessionManager.getUserId();

        if (!DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExists(books.getBooksId())) {
            DatabaseHelper.getInstance(CSA.getInstance()).addBookToMyBooks(books.getBooksId(), books.getProductId(), books.getTitle(), books.getAuthor(), books.getCover(), books.getVersion(),
                    books.getPublisher(), books.getDescriptionBook(), books.getParent(), books.getBookVersion(), books.getFileSize(), datePurchased, 1);
            DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTagonDevice(1, books.getBooksId());
            DatabaseHelper.getInstance(CSA.getInstance()).addToAccountBooks(datePurchased, CSA.getInstance().mSessionManager.getAccountApplicationId(), books.getBooksId(), userId, 1, books.getAccountCodeId(), null, null, null);
        } else if (!DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExistsInAccount(books.getBooksId(), userId)) {
            DatabaseHelper.getInstance(CSA.getInstance()).addToAccountBooks(datePurchased, CSA.getInstance().mSessionManager.getAccountApplicationId(), books.getBooksId(), userId, 1, books.getAccountCodeId(), null, null, null);
            DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTagonDevice(1, books.getBooksId());
        } else {
            DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTag(userId, books.getBooksId(), 1);
            DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTagonDevice(1, books.getBooksId());

            if (datePurchased != null) {
                DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBooksDatePurchased(books.getBooksId(), userId, datePurchased);
            }

        }
    }

    /**
     * Uses the stored table of contents (getTableOfContentHtml, its hrefs relative to the opf
     * folder). Without one, it uses the stored body of the EPUB3 table of contents page.
     */
    public static String getTOCHtmlString(Books book) {
        if (book.getTableOfContentHtml() != null && book.getTableOfContentHtml().length() != 0) {
            return book.getTableOfContentHtml();
        }
        // When no EPUB3 page is stored, or its body is null, each fallback returns
        // getTableOfContentHtml, which at that point is null or empty.
        if (book.getTableOfContentEpub3() != null && book.getTableOfContentEpub3().length() != 0) {
            BookHtmlPages bookHtmlPages = DatabaseHelper.getInstance(CSA.getInstance()).getCertainBookHtmlPage(book.getBooksId(), book.getTableOfContentEpub3());
            if (bookHtmlPages != null) {
                if (bookHtmlPages.getBodyContent() != null) {
                    return bookHtmlPages.getBodyContent();
                } else {
                    return book.getTableOfContentHtml();
                }
            } else
                return book.getTableOfContentHtml();
        } else
            return book.getTableOfContentHtml();
    }

    /**
     * Returns a fresh random UUID in lowercase hex, used as a sync guid.
     */
    public static String generateSyncGuid() {
        return UUID.randomUUID().toString().toLowerCase();
    }

    /**
     * Looks for an unsynced ("false") marking with this book, session user, sync value and marking
     * guid. If one exists it is updated, otherwise a row is inserted with the same fields, flag
     * "false" and 0 in the extra slot. The lookup uses the bookId argument, while both writes use
     * markings.getBookID().
     */
    public static void createOrUpdateMarking(HighlightDictionary markings, int bookId, String sync) {

        if (DatabaseHelper.getInstance(CSA.getInstance().getApplicationContext()).checkIfMarkingExists(bookId,
                CSA.getInstance().mSessionManager.getUserId(), sync, markings.getSyncGuid(), "false")) {

            DatabaseHelper.getInstance(CSA.getInstance().getApplicationContext()).updateMarking(markings.getBookID(), CSA.getInstance().mSessionManager.getUserId(),
                    markings.getIndexEnd(), markings.getIndexStart(), markings.getType(), markings.getSection(), markings.getChapter(), markings.getSelectionOuterHtml(), markings.getChapterId(),
                    markings.getSubSection1(), markings.getSelectionInnerHtml(), markings.getSubSection2(), markings.getSyncGuid(), markings.getTimestamp(), markings.getContent(), markings.getTextLength(),
                    markings.getSelectionParentOuterHtml(), "false", markings.getGroupId(), String.valueOf(markings.isOldVersion()));

        } else {
            DatabaseHelper.getInstance(CSA.getInstance().getApplicationContext()).addMarking(markings.getBookID(), CSA.getInstance().mSessionManager.getUserId(), markings.getIndexEnd(),
                    markings.getIndexStart(), markings.getType(), markings.getSection(), markings.getChapter(), markings.getSelectionOuterHtml(), markings.getChapterId(), markings.getSubSection1(),
                    markings.getSelectionInnerHtml(), markings.getSubSection2(), markings.getSyncGuid(), markings.getTimestamp(), "false", markings.getContent(), 0, markings.getTextLength(),
                    markings.getSelectionParentOuterHtml(), markings.getGroupId(), String.valueOf(markings.isOldVersion()));
        }
    }

    /**
     * Upserts by book, account and sync guid: an existing history row is updated in place;
     * otherwise one is inserted with the dictionary's own id and unsynced flag "false".
     */
    public static void createOrUpdateEpubHistory(UserHistoryActivityDictionary userHistoryActivityDictionary) {

        if (DatabaseHelper.getInstance(CSA.getInstance()).checkIfEpubHistoryActivityExists(userHistoryActivityDictionary.getBookID(),
                userHistoryActivityDictionary.getAccountId(), userHistoryActivityDictionary.getSyncGuid())) {

            DatabaseHelper.getInstance(CSA.getInstance().getApplicationContext()).updateEpubActivityHistory(userHistoryActivityDictionary.getBookID(), userHistoryActivityDictionary.getAccountId(),
                    userHistoryActivityDictionary.getSyncGuid(), userHistoryActivityDictionary.getChapter(), userHistoryActivityDictionary.getChapterId(), userHistoryActivityDictionary.getContent(),
                    userHistoryActivityDictionary.getActionType(), userHistoryActivityDictionary.getTimestamp(), userHistoryActivityDictionary.getProductVersion(), userHistoryActivityDictionary.getContentToUpdate());

        } else {
            DatabaseHelper.getInstance(CSA.getInstance()).addEpubHistory(userHistoryActivityDictionary.getId(), userHistoryActivityDictionary.getBookID(), userHistoryActivityDictionary.getAccountId(),
                    userHistoryActivityDictionary.getSyncGuid(), userHistoryActivityDictionary.getChapter(), userHistoryActivityDictionary.getChapterId(), userHistoryActivityDictionary.getContent(),
                    userHistoryActivityDictionary.getActionType(), userHistoryActivityDictionary.getTimestamp(), userHistoryActivityDictionary.getProductVersion(), userHistoryActivityDictionary.getContentToUpdate(), "false");
        }
    }

    /**
     * Walks up the book's parent chain and returns true as soon as an ancestor listed in
     * accountBooksList is marked downloaded. The walk stops at the first ancestor not in the list,
     * at a parent of "0", empty or null, or when the list is empty. Every ancestor found is added
     * to booksToHide, even when the result is false. Parent values must be numeric, or parseInt
     * throws NumberFormatException.
     */
    public static boolean isNewVersion(Books books, List<AccountBooks> accountBooksList) {

        int parentId = 0;

        if (books.getParent() != null && !books.getParent().equals("0") && !books.getParent().equals("")) {
            parentId = Integer.parseInt(books.getParent());
        }

        boolean isOld = false;

        if (parentId != 0) {
            // Example: the book's parent is "5"; the list holds book 5, not downloaded, whose
            // stored parent is "3", and book 3, downloaded. The first pass adds 5 and moves to 3;
            // the second adds 3 and returns true.
            while (parentId != 0) {

                if (accountBooksList.size() > 0) {

                    int i = 0;

                    Books currentBook = null;
                    AccountBooks accountBook = null;
                    // Each step loads that account book's row from the database, including rows
                    // that do not match.
                    while (i < accountBooksList.size()) {

                        AccountBooks current = accountBooksList.get(i);
                        // After the break, currentBook belongs to the matched parent, and its own
                        // parent continues the walk.
                        currentBook = DatabaseHelper.getInstance(CSA.getInstance()).bookById(current.getBook());

                        if (current.getBook() == parentId) {
                            Log.d("Dont show this book", "" + current.getBook());
                            booksToHide.add(current.getBook());
                            accountBook = accountBooksList.get(i);
                            break;
                        }

                        i++;
                    }

                    if (accountBook == null) {
                        break;
                    } else {
                        if (accountBook.getIsDownloaded() == 1) {
                            isOld = true;
                            break;
                        } else {
                            if (currentBook.getParent() != null && !currentBook.getParent().equals("0") && !currentBook.getParent().equals("")) {
                                parentId = Integer.parseInt(currentBook.getParent());
                            } else {
                                parentId = 0;
                            }
                        }
                    }

                } else {
                    break;
                }
            }
        }

        return isOld;
    }

    public static List<Integer> getHiddenBooks() {
        return booksToHide;
    }

    /**
     * Nothing runs until subscription, and the work then runs on the subscribing thread. The book
     * is looked up by its raw title, while the file names use the modified title. An exception
     * thrown inside reaches the subscriber as an error.
     */
    public static Completable deleteBook(String bookTitle, Integer accountId){
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {

                String modifiedTitle = BooksOperations.titleModification(bookTitle);

                Books book = DatabaseHelper.getInstance(CSA.getInstance()).getBookByTitle(bookTitle);

                int bookId = book.getBooksId();
                // The count is read before the flags change and written back minus one, with no
                // check for zero, so 0 becomes -1.
                int count = DatabaseHelper.getInstance(CSA.getInstance()).getDownloadCountForBook(accountId, bookId);

                DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadTag(accountId, bookId, 0);
                DatabaseHelper.getInstance(CSA.getInstance()).updateIsDownloadedForBook(accountId, bookId);
                DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadCountForBook(accountId, bookId, count - 1);

                BooksOperations.deleteZipFile(modifiedTitle, CSA.getInstance());
                BooksOperations.deleteBookFromStorage(new File(CSA.getInstance().getExternalFilesDir(null), modifiedTitle));
                DatabaseHelper.getInstance(CSA.getInstance()).deleteBookContent(bookId);

                // call confirm download success API
                BooksOperations.callConfirmDownloadSuccess(book.getProductId());

                // Completes at once, without waiting for the server call, whose outcome is only
                // logged.
                emitter.onComplete();
            }
        });
    }

    /**
     * Sends the product id and false to the server asynchronously through enqueue. The callbacks
     * only log the body or the error text, so nothing reports back to callers. A non-2xx reply
     * still reaches onResponse, with a null body.
     */
    public static void  callConfirmDownloadSuccess(int productId) {
        RestClient.getInstance().service.confirmDownloadSuccessForDelete(productId,false).enqueue(new Callback<ConfirmDownloadResponse>() {
            @Override
            public void onResponse(Call<ConfirmDownloadResponse> call, Response<ConfirmDownloadResponse> response) {

                Timber.d("%s",response.body());
            }

            @Override
            public void onFailure(Call<ConfirmDownloadResponse> call, Throwable t) {

                Timber.d("%s",t.getLocalizedMessage());
            }
        });
    }

}
