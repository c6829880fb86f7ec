/*
 * Static helpers that move sync data between server models and the local database through the
 * DatabaseHelper singleton. Incoming markings and epub activity history are upserted after an
 * existence check that includes their sync guid. Local Markings and EPubActivityHistories are
 * copied into sync position objects. Book and account-book rows are added or refreshed from server
 * Books and AccountCode data, with purchase and history dates converted from UTC to the device
 * zone. Timestamps use the pattern yyyy-MM-dd'T'HH:mm:ss, formatted in UTC for sync times.
 */
package ca.dalviro.android.utils.service;

import android.content.Context;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.AccountCode;
import ca.dalviro.android.model.AccountSyncModel;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.EPubSyncPosition;
import ca.dalviro.android.model.MarkingSyncPosition;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.SyncEPub;
import ca.dalviro.android.model.SyncMarking;
import ca.dalviro.android.utils.AdapterUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import javax.annotation.Nullable;

public class SyncHelperMethods {
    /**
     * Upserts one server marking. The existence check keys on book, the session user id, chapter
     * id and sync guid, while both writes use the marking's own account id. The insert passes the
     * group id; the update call does not.
     */
    static void createOrUpdateMarking(SyncMarking marking, Context context) {
        boolean entityExists = DatabaseHelper.getInstance(CSA.getInstance()).checkIfMarkingExists(marking.getBookID(), CSA.getInstance().mSessionManager.getUserId(), marking.getChapterId(),  marking.getSyncGuid(), "false");
        if (entityExists) {
            DatabaseHelper.getInstance(CSA.getInstance()).updateMarkingsAfterSync(marking.getBookID(), marking.getAccountId(), marking.getIndexEnd(), marking.getIndexStart(), marking.getType(), marking.getChapter(), marking.getSelectionOuterHtml(), marking.getChapterId(), marking.getSelectionInnerHtml(), marking.getSyncGuid(), marking.getTimestamp(), marking.getTextLength(), marking.getSelectionParentOuterHtml(), marking.getSyncIsRemoved(), marking.getColor(), marking.getNote(), marking.getContent());
        } else {
            DatabaseHelper.getInstance(CSA.getInstance()).addMarkingAfterSync(marking.getBookID(), marking.getAccountId(), marking.getIndexEnd(), marking.getIndexStart(), marking.getType(), marking.getGroupId(), marking.getChapter(), marking.getSelectionOuterHtml(), marking.getChapterId(), marking.getSelectionInnerHtml(), marking.getSyncGuid(), marking.getTimestamp(), marking.getSyncIsRemoved(), marking.getTextLength(), marking.getSelectionParentOuterHtml(), marking.getColor(), marking.getNote(), marking.getContent());
        }
    }

    /**
     * Upserts one activity-history entry keyed on book, account id and sync guid, all taken from
     * the server object; both branches pass the same remaining fields.
     */
    static void createOrUpdateEpubHistory(SyncEPub ePubHistoryActivityFromAPI, Context context) {
        boolean entityExists = DatabaseHelper.getInstance(CSA.getInstance()).checkIfEpubHistoryActivityExists(ePubHistoryActivityFromAPI.getBookID(),  ePubHistoryActivityFromAPI.getAccountId(), ePubHistoryActivityFromAPI.getSyncGuid());
        if (entityExists) {
            DatabaseHelper.getInstance(CSA.getInstance()).updateEpubActivityHistoryAfterSync(ePubHistoryActivityFromAPI.getBookID(), ePubHistoryActivityFromAPI.getAccountId(), ePubHistoryActivityFromAPI.getSyncGuid(), ePubHistoryActivityFromAPI.getChapter(), ePubHistoryActivityFromAPI.getChapterId(), ePubHistoryActivityFromAPI.getActionType(), ePubHistoryActivityFromAPI.getTimestamp(), ePubHistoryActivityFromAPI.getSyncIsRemoved());
        } else {
            DatabaseHelper.getInstance(CSA.getInstance()).addEpubHistoryAfterSync(ePubHistoryActivityFromAPI.getBookID(), ePubHistoryActivityFromAPI.getAccountId(), ePubHistoryActivityFromAPI.getSyncGuid(), ePubHistoryActivityFromAPI.getChapter(), ePubHistoryActivityFromAPI.getChapterId(), ePubHistoryActivityFromAPI.getActionType(), ePubHistoryActivityFromAPI.getTimestamp(), ePubHistoryActivityFromAPI.getSyncIsRemoved());
        }
    }

    /**
     * Copies each local activity row into an EPubSyncPosition, keeping list order, so empty input
     * yields an empty list. The sync guid fills both ePubActivityHistoryId and syncGuid, and
     * timestamps are copied as they are, without reformatting.
     */
    static List<EPubSyncPosition> convertCoreDataObjectToDictionaryEPub(List<EPubActivityHistories> bookActivityHistories) throws IllegalAccessException {
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", java.util.Locale.US);
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<EPubSyncPosition> result = new ArrayList<>();
        for (EPubActivityHistories activity : bookActivityHistories) {
            EPubSyncPosition ePubSyncPosition = new EPubSyncPosition();
            ePubSyncPosition.setAccountID(activity.getAccountId());
            ePubSyncPosition.setActionType(activity.getActionType());
            ePubSyncPosition.setBookId(activity.getBookId());
            ePubSyncPosition.setChapter(activity.getChapter());
            ePubSyncPosition.setChapterId(activity.getChapterId());
            ePubSyncPosition.setePubActivityHistoryId(activity.getSyncGuid());
            ePubSyncPosition.setProductVersion(activity.getProductVersion());
            ePubSyncPosition.setSyncGuid(activity.getSyncGuid());
            ePubSyncPosition.setSyncIsRemoved(activity.getSyncIsRemoved());
            ePubSyncPosition.setTimestamp(activity.getTimestamp());
            result.add(ePubSyncPosition);
        }

        return result;
    }

    /**
     * Returns the session user's single account row, or null when the query gives null, no rows,
     * or more than one row.
     */
    static AccountSyncModel fetchAccount(Context context) {
        List<AccountSyncModel> accounts = DatabaseHelper.getInstance(CSA.getInstance()).fetchAccount(CSA.getInstance().mSessionManager.getUserId());

        if (accounts != null && accounts.size() > 1)
            return null;

        String utcTimestamp = "";
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        utcTimestamp = timeFormatter.format(new Date());


        AccountSyncModel account = null;
        if (accounts != null && accounts.size() > 0) {
            account = accounts.get(0);
            // A null or empty timestamp is replaced with the current UTC time on the returned
            // object only; nothing is written back to the database here.
            if (account.getTimestamp() == null || account.getTimestamp().equals("")) {
                account.setTimestamp(utcTimestamp);
            }
        }
        return account;
    }

    /**
     * Copies each local marking into a MarkingSyncPosition, keeping list order. The getter and
     * setter names differ for the HTML fields (section read, selection written) and in the casing
     * of the timestamp.
     */
    static List<MarkingSyncPosition> convertCoreDataObjectToDictionary(List<Markings> markings) throws IllegalAccessException {
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        List<MarkingSyncPosition> result = new ArrayList<>();

        for (Markings marking : markings) {
            MarkingSyncPosition entity = new MarkingSyncPosition();
            entity.setAccountId(marking.getAccountId());
            entity.setBookId(marking.getBookId());
            entity.setChapter(marking.getChapter());
            entity.setChapterId(marking.getChapterId());
            entity.setCharIndexEnd(marking.getCharIndexEnd());
            entity.setCharIndexStart(marking.getCharIndexStart());
            entity.setColor(marking.getColor());
            entity.setGroupId(marking.getGroupId());
            entity.setIsMarkedForDeletion(marking.getIsMarkedForDeletion());
            entity.setSection(marking.getSection());
            entity.setSelectionInnerHtml(marking.getSectionInnerHtml());
            entity.setSelectionOuterHtml(marking.getSectionOuterHtml());
            entity.setSelectionParentOuterHtml(marking.getSectionParentOuterHtml());
            entity.setSubsection1(marking.getSubsection1());
            entity.setSubsection2(marking.getSubsection2());
            entity.setSyncGuid(marking.getSyncGuid());
            entity.setSyncIsRemoved(marking.getSyncIsRemoved());
            entity.setTextLength(marking.getTextLength());
            entity.setTimestamp(marking.getTimeStamp());
            entity.setType(marking.getType());
            entity.setNote(marking.getNote());
            entity.setContent(marking.getContent());
            // The stored flag is a string: null gives false, otherwise Boolean.parseBoolean
            // applies, so "TRUE" gives true while "yes" or "1" give false.
            if (marking.getIgnoreParentChildRelationship() == null)
                entity.setIgnoreParentChildRelationship(false);
            else
                entity.setIgnoreParentChildRelationship(Boolean.parseBoolean(marking.getIgnoreParentChildRelationship()));
            result.add(entity);
        }

        return result;
    }

    /**
     * Records the current moment, formatted in UTC, as the account's sync time.
     */
    static void updateSyncTime(Accounts account, Context context) {
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = timeFormatter.format(new Date());

        DatabaseHelper.getInstance(CSA.getInstance()).updateSyncTime(account.getAccountId(), time);
    }


    /**
     * Ensures that the book and the user's account-book link exist. The book row is inserted only
     * when checkIfBookExists finds none for this id. In either case the link is then inserted if
     * missing, or otherwise has its dates refreshed through updateAccountBook.
     */
    public static void addInitialBook(Books book, Context context) {
        int userId = CSA.getInstance().mSessionManager.getUserId();
        String bookDate = null;
        // Null or empty server dates stay null rather than being converted, because parsing an
        // empty string fails.
        if (book.getDatePurchased() != null && !Objects.equals(book.getDatePurchased(), "")) {
            bookDate = convertFromUtcToLocal(book.getDatePurchased());
        }

        String lastHistoryActivityDate = null;
        if (book.getLastHistoryActivityDate() != null && !Objects.equals(book.getLastHistoryActivityDate(), "")) {
            lastHistoryActivityDate = convertFromUtcToLocal(book.getLastHistoryActivityDate());
        }

        boolean bookEntityExists = DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExists(book.getBooksId());
        if (!bookEntityExists) {
            DatabaseHelper.getInstance(CSA.getInstance()).addBookToMyBooks(book.getBooksId(), book.getProductId(), book.getTitle(), book.getAuthor(), book.getCover(), book.getVersion(), book.getPublisher(), book.getDescriptionBook() , book.getParent(), book.getBookVersion(), book.getFileSize(), bookDate, 0);
            boolean accountBookEntityExists = DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExistsInAccount(book.getBooksId(), userId);
            if (!accountBookEntityExists) {
                // A new link gets the session's account application id, and null for the start and
                // end dates.
                DatabaseHelper.getInstance(CSA.getInstance()).addToAccountBooks(bookDate, CSA.getInstance().mSessionManager.getAccountApplicationId(), book.getBooksId(), userId, 0, book.getAccountCodeId(), lastHistoryActivityDate, null ,null);
            } else {
                updateAccountBook(book, userId);
            }
        } else {
            boolean accountBookEntityExists = DatabaseHelper.getInstance(CSA.getInstance()).checkIfBookExistsInAccount(book.getBooksId(), userId);
            if (!accountBookEntityExists) {
                DatabaseHelper.getInstance(CSA.getInstance()).addToAccountBooks(bookDate, CSA.getInstance().mSessionManager.getAccountApplicationId(), book.getBooksId(), userId, 0, book.getAccountCodeId(), lastHistoryActivityDate, null ,null);
            } else {
                updateAccountBook(book, userId);
            }
        }
    }

    /**
     * Refreshes only the dates the server sent. Each non-empty date is converted to local time and
     * written on its own, so an absent date leaves the stored value unchanged.
     */
    private static void updateAccountBook(Books book, int userId) {
        if (book.getLastHistoryActivityDate() != null && !Objects.equals(book.getLastHistoryActivityDate(), "")) {
            String lastHistoryActivityDate = convertFromUtcToLocal(book.getLastHistoryActivityDate());
            DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBooksHistoryActivityDate(book.getBooksId(), userId, lastHistoryActivityDate);
        }
        if (book.getDatePurchased() != null && !Objects.equals(book.getDatePurchased(), "")) {
            String datePurchased = convertFromUtcToLocal(book.getDatePurchased());
            DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBooksDatePurchased(book.getBooksId(), userId, datePurchased);
        }
    }

    /**
     * Reconciles server account codes with the user's active account-book rows. A code whose id
     * matches a stored row refreshes that row's dates and download count. An unmatched code
     * becomes a new row. If a stored row already holds the same book, its download flag and
     * history date carry over and that row is deleted first. Example: code 7 for book 42, against
     * a stored row with code 5 for book 42, deletes the code-5 row and inserts code 7 with its
     * download state kept.
     */
    public static void updateAccountBooks(List<AccountCode> accountCodes, Integer userId, Integer accountApplicationId) {
        // Loaded once, before the loop: rows deleted or inserted during the loop are not reflected
        // here, so later codes still match against the original rows.
        List<AccountBooks> accountBooks = DatabaseHelper.getInstance(CSA.getInstance()).getActiveAccountBooks(userId);

        for (AccountCode accountCode : accountCodes) {
            AccountBooks accountBook = getAccountBookForAccountCodeId(accountBooks, accountCode.getId());
            if (accountBook != null && accountBook.getAccountCodeId() == accountCode.getId()) {
                String currentStartDate = accountCode.getStartDate();
                String currentEndDate = accountCode.getEndDate();

                // Check previously store start/end date
                String previousStartDate = accountBook.getStartDate();
                String previousEndDate = accountBook.getEndDate();
                // A null download count is written as 0 below.
                Integer numOfDownloads = accountCode.getNumberOfDownloads();

                // With all four dates present, the row is rewritten when the start or the end
                // changed. Any null date forces a rewrite.
                if (currentStartDate != null && currentEndDate != null && previousStartDate != null && previousEndDate != null) {
                    if (!AdapterUtils.areDatesSame(currentStartDate, previousStartDate) || !AdapterUtils.areDatesSame(currentEndDate, previousEndDate)) {
                        DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBookWithStartAndEndDate(userId, accountBook.getAccountCodeId(), currentStartDate, currentEndDate);
                    }
                } else {
                    DatabaseHelper.getInstance(CSA.getInstance()).updateAccountBookWithStartAndEndDate(userId, accountBook.getAccountCodeId(), currentStartDate, currentEndDate);
                }
                // The download-count update is wrapped, so a NullPointerException is printed and
                // the loop moves on to the next code.
                try {
                    DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadCountForBook(userId, accountCode.getBookId(), numOfDownloads != null ? numOfDownloads : 0);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            } else {
                String startDateToApply = accountCode.getStartDate();
                String endDateToApply = accountCode.getEndDate();
                Integer accountCodeId = accountCode.getId();
                Integer bookId = accountCode.getBookId();
                //Deleting older version if it exists
                Integer isDownloaded = 0;
                String lastHistoryActivityDate = null;
                AccountBooks oldBook = getAccountBookForBookId(accountBooks, accountCode.getBookId());
                if (oldBook != null && oldBook.getBook() == accountCode.getBookId()) {
                    isDownloaded = oldBook.getIsDownloaded();
                    lastHistoryActivityDate = oldBook.getLastHistoryActivityDate();
                    DatabaseHelper.getInstance(CSA.getInstance()).deleteOldVersionBookFromAccount(oldBook.getBook(), userId);
                }
                // The date from accountCode.getDate() fills the slot that addInitialBook fills
                // with the local purchase date, here without UTC-to-local conversion; the start
                // and end dates come straight from the code.
                DatabaseHelper.getInstance(CSA.getInstance()).addToAccountBooks(accountCode.getDate(), accountApplicationId, bookId, userId, isDownloaded, accountCodeId, lastHistoryActivityDate, startDateToApply, endDateToApply);
                Integer numOfDownloads = accountCode.getNumberOfDownloads();
                DatabaseHelper.getInstance(CSA.getInstance()).updateDownloadCountForBook(userId, accountCode.getBookId(), numOfDownloads != null ? numOfDownloads : 0);
            }
        }
    }

    @Nullable
    private static AccountBooks getAccountBookForAccountCodeId(List<AccountBooks> accountBooks, Integer accountCodeId) {
        AccountBooks accountBookFound = null;
        for (AccountBooks accountBook : accountBooks) {
            if (accountCodeId == accountBook.getAccountCodeId()) {
                accountBookFound = accountBook;
                break;
            }
        }
        return accountBookFound;
    }

    @Nullable
    public static AccountBooks getAccountBookForBookId(List<AccountBooks> accountBooks, Integer bookId) {
        AccountBooks accountBookFound = null;
        for (AccountBooks accountBook : accountBooks) {
            if (bookId == accountBook.getBook()) {
                accountBookFound = accountBook;
                break;
            }
        }
        return accountBookFound;
    }

    /**
     * Parses a UTC timestamp and re-formats it in the device's default zone with the same pattern.
     * Example: a value ending T12:00:00 becomes T14:00:00 on a device at UTC+2. Parsing stops
     * after the seconds, so trailing milliseconds or a zone suffix are dropped. A failed parse
     * prints the stack trace, and formatting the null date then throws.
     */
    public static String convertFromUtcToLocal(String utcDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = format.parse(utcDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        format.setTimeZone(TimeZone.getDefault());

        return format.format(date);
    }

    /**
     * Inverse of convertFromUtcToLocal: the same pattern is read in the default zone and written
     * in UTC, so T14:00:00 at UTC+2 becomes T12:00:00. Parse failures behave the same way.
     */
    public static String convertFromLocalToUtc(String localDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        Date date = null;
        try {
            date = format.parse(localDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        return format.format(date);
    }
}
