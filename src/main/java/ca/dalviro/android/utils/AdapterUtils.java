/*
 * Helpers for book-list screens: a process-wide click debounce, parsing and comparing timestamp
 * strings, and working out each book's access status. The date helpers parse through
 * getReadableInstant, which uses one fixed pattern after dropping any fractional part.
 * mergeWithAccountBooks copies account data onto each book and picks a status code and a
 * days-remaining text from getDaysRemaining. Through ifBookExpiresUpdateRenewAfterExpired it may
 * also write a renew flag to the database. getBooksWithExpiredSeen reuses getDaysRemaining to pick
 * expired active books.
 */
package ca.dalviro.android.utils;

import android.os.SystemClock;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.utils.service.SyncHelperMethods;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.ReadableInstant;
import org.joda.time.format.DateTimeFormat;

public class AdapterUtils {

    /**
     * Static, so one tap anywhere in the process blocks taps everywhere for the next second.
     */
    private static long lastClickTime;
    public static final String YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Returns true when under 1000 ms of elapsed time has passed since the last accepted tap. Only
     * accepted taps move the timestamp, so taps at 5000, 5600 and 6100 ms give false, true, false.
     */
    public static boolean preventMultipleClicks() {

        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L)
            return true;

        lastClickTime = SystemClock.elapsedRealtime();

        return false;
    }

    /**
     * Returns the remaining days, or -3 if already expired, -1 if the start date is in the future,
     * -2 if the dates are invalid.
     */
    public static Integer getDaysRemaining(@Nonnull String strStartDate, @Nonnull String strEndDate) {

        DateTime currentDate = DateTime.now().withZone(DateTimeZone.UTC);
        ReadableInstant startDate = getReadableInstant(strStartDate);
        ReadableInstant endDate = getReadableInstant(strEndDate);

        DateTime start = startDate.toInstant().toDateTime();

        // The start moves to 00:01:01 on its day and the end to 23:59:59 on its day, both in the
        // default zone, so the range covers whole calendar days. The now value is in UTC, but
        // isBefore and isAfter compare instants, so its zone does not change those tests.
        DateTime startDateTime = new DateTime()
                .withYear(start.getYear())
                .withMonthOfYear(start.getMonthOfYear())
                .withDayOfMonth(start.getDayOfMonth())
                .withHourOfDay(0)
                .withMinuteOfHour(1)
                .withSecondOfMinute(1);

        DateTime end = endDate.toInstant().toDateTime();

        DateTime endDateTime = new DateTime()
                .withYear(end.getYear())
                .withMonthOfYear(end.getMonthOfYear())
                .withDayOfMonth(end.getDayOfMonth())
                .withHourOfDay(23)
                .withMinuteOfHour(59)
                .withSecondOfMinute(59);

        // daysBetween counts whole days only. In one zone, with now at noon and the end two
        // calendar days ahead, the gap is about 2.5 days and the result is 2.
        int daysRemaining = Days.daysBetween(
                currentDate, endDateTime).getDays();

        // Expiry is tested first, so a past end date gives -3 even when the start date is later
        // than the end.
        if (endDateTime.isBefore(currentDate)) return -3;

        if (currentDate.isAfter(startDateTime) && currentDate.isBefore(endDateTime))
            return daysRemaining;

        if (startDateTime.isAfter(currentDate))
            return -1;

        // Reached only when now equals the start or end instant exactly. The full span from start
        // to end is then returned.
        if (startDateTime.isBefore(endDateTime)) {
            return Days.daysBetween(startDateTime, endDateTime).getDays();
        }

        return -2;
    }

    public static boolean isLastHistoryDateOfAccountBookBeforeDate(String strDate1, String strDate2) {

        // A null first date counts as earlier than anything, even a null second date. A null
        // second date alone gives false, and any other value must match the parse pattern.
        if (strDate1 == null) {
            return true;
        }

        if (strDate2 == null) {
            return false;
        }

        ReadableInstant lastActivityDate = getReadableInstant(strDate1);
        ReadableInstant subsequentDate = getReadableInstant(strDate2);

        return lastActivityDate.isBefore(subsequentDate);
    }

    public static boolean isBeforeSevenDays(String strPurchasedDate) {

        // An empty string counts as older than seven days. Null does not equal the empty string,
        // so it goes on to getReadableInstant and fails there. Otherwise the result is true only
        // when the purchase instant is strictly before now minus seven days.
        if (!Objects.equals(strPurchasedDate, "")) {
            DateTime today = DateTime.now().withZone(DateTimeZone.UTC).minusDays(7);
            ReadableInstant purchaseDate = getReadableInstant(strPurchasedDate);
            return purchaseDate.isBefore(today);
        }
        return true;
    }

    public static boolean areDatesSame(String strDate1, String strDate2) {

        ReadableInstant purchaseDate = getReadableInstant(strDate1);
        ReadableInstant lastStartDate = getReadableInstant(strDate2);

        // Both values go through the same formatter and zone, so they are equal when they name the
        // same second. Fractions are dropped first, so T10:00:00.5 and T10:00:00 match.
        return purchaseDate.equals(lastStartDate);
    }

    private static ReadableInstant getReadableInstant(@Nonnull String date) {
        // Everything from the first dot on is dropped, so fractional seconds are ignored. The rest
        // must match the pattern exactly, or Joda throws IllegalArgumentException, and it is read
        // in the default zone.
        return date.contains(".") ?
                DateTimeFormat.forPattern(YYYY_MM_DD_T_HH_MM_SS)
                        .parseDateTime(date.substring(0, date.indexOf("."))) :
                DateTimeFormat.forPattern(YYYY_MM_DD_T_HH_MM_SS)
                        .parseDateTime(date);
    }

    /**
     * Returns the date part as MM/dd/yyyy. Both branches format the same way; the first trims the
     * fraction beforehand.
     */
    public static String setDate(String date) {

        String dt ;
        if (date.contains(".")) {
            date = date.substring(0, date.indexOf("."));
            dt = DateTimeFormat.forPattern(YYYY_MM_DD_T_HH_MM_SS).parseDateTime(date).toString("MM/dd/yyyy");
        } else {
            dt = DateTimeFormat.forPattern(YYYY_MM_DD_T_HH_MM_SS).parseDateTime(date).toString("MM/dd/yyyy");
        }

        return dt;
    }

    private static String setDateForPattern(String date, String pattern) {

        if (date == null || date.equals(""))
            return "";

        // new DateTime reads the ISO text in the default zone. withZoneRetainFields keeps the
        // wall-clock fields and only relabels them as UTC, so the printed time is not shifted.
        return new DateTime(date)
                .withZoneRetainFields(DateTimeZone.UTC)
                .toString(pattern);
    }

    public static boolean isStartDateAfterToday(String strStartDate) {

        DateTime currentDate = DateTime.now().withZone(DateTimeZone.UTC);
        ReadableInstant startDate = getReadableInstant(strStartDate);

        // Compares with the current instant, not a day boundary, so a start later today also gives
        // true.
        return startDate.isAfter(currentDate);
    }

    public static void ifBookExpiresUpdateRenewAfterExpired(Books book) {
        int doesRenewAfterExpireExist = DatabaseHelper.getInstance(CSA.getInstance())
                .getRenewAfterExpire(CSA.getInstance().mSessionManager.getUserId(), book.getBooksId());

        // The flag is written and status 5 set only when the stored flag is 0. If the flag is
        // already set, nothing changes, so repeat calls write once.
        if (doesRenewAfterExpireExist == 0) {
            DatabaseHelper.getInstance(CSA.getInstance()).updateRenewAfterExpired(
                    CSA.getInstance().mSessionManager.getUserId(), book.getBooksId(), 1);

            book.setStatus(5);
        }
    }

    public static Single<List<Books>> mergeWithAccountBooks(List<Books> books, String starts,
                                                                            String dayRemainingLabel,
                                                                            String daysRemainingLabel) {

        // The mapping runs on the computation scheduler and edits each Books object in place,
        // returning the same list. Books with no matching account entry stay as they were.
        return AvailableBooksFragment.getAccountBooks()
                .observeOn(Schedulers.computation())
                .map(new Function<List<AccountBooks>, List<Books>>() {
                    @Override
                    public List<Books> apply(List<AccountBooks> accountBooks) throws Exception {

                        for (Books book: books) {

                            AccountBooks ab = SyncHelperMethods.getAccountBookForBookId(accountBooks, book.getBooksId());
                            if (ab != null) {

                                // French gets a 24-hour pattern; every other language gets a
                                // 12-hour pattern with an am/pm marker.
                                String pattern = CSA.getInstance().mSessionManager.getLanguage().equals("fr") ?
                                        "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd hh:mm:ss aa";

                                book.setDatePurchased(AdapterUtils.setDateForPattern(ab.getDateAddedToMyBooks(), pattern));
                                book.setLastHistoryActivityDate(AdapterUtils.setDateForPattern(ab.getLastHistoryActivityDate(), pattern));
                                book.setIsDownloaded(ab.getIsDownloaded());
                                book.setExpiredSeen(ab.getExpiredSeen());
                                book.setAccountCodeId(ab.getAccountCodeId());

                                String startDate = ab.getStartDate();
                                String endDate = ab.getEndDate();

                                // Status is set in steps, and later steps override earlier ones: 0
                                // or 1 by whether history exists, 3 for the most recently opened
                                // book, 5 when the renew flag is stored. The date checks below may
                                // then set 2 or 4.
                                if (ab.getLastHistoryActivityDate() == null ||
                                        ab.getLastHistoryActivityDate().equals("")) {
                                    book.setStatus(0);
                                } else {
                                    book.setStatus(1);
                                }

                                // This lookup and the flag read below hit the database once per
                                // matched book.
                                Books mostRecentlyOpenedBook = DatabaseHelper.getInstance
                                                (CSA.getInstance())
                                        .getLastReadBook(CSA.getInstance().mSessionManager.getUserId());

                                if (mostRecentlyOpenedBook != null &&
                                        book.getBooksId() == mostRecentlyOpenedBook.getBooksId()) {
                                    book.setStatus(3);
                                }

                                int doesRenewAfterExpireExist = DatabaseHelper.getInstance(CSA.getInstance())
                                        .getRenewAfterExpire(CSA.getInstance().mSessionManager.getUserId(), book.getBooksId());

                                if (doesRenewAfterExpireExist == 1) {
                                    book.setStatus(5);
                                }

                                if ((startDate != null && endDate != null)) {

                                    int daysRemaining = AdapterUtils.getDaysRemaining(startDate, endDate);

                                    // An expired book gets status 2.
                                    // ifBookExpiresUpdateRenewAfterExpired then sets 5 only on the
                                    // pass that first stores the flag, so on later passes the book
                                    // ends at 2 even though the earlier step set 5.
                                    if (daysRemaining == -3) {
                                        book.setDateExpired(AdapterUtils.setDate(endDate));
                                        book.setRenewButtonRequired(true);
                                        book.setStatus(2);
                                        AdapterUtils.ifBookExpiresUpdateRenewAfterExpired(book);
                                    }

                                    if (daysRemaining == -1) {
                                        String dtStart = AdapterUtils.setDate(startDate);
                                        book.setDaysRemaining(String.format("%s: %s", starts, dtStart));
                                        book.setHasStartDateInTheFuture(true);
                                        book.setRenewButtonRequired(true);
                                        book.setStatus(4);
                                    }

                                    // One day uses the singular label; zero and larger counts use
                                    // the plural one. At 30 days or fewer, the renew button and
                                    // below-30 flag are set. For example, 12 gives "12 <label>"
                                    // with renew on, while 45 turns renew off.
                                    if (daysRemaining >= 0) {
                                        if (daysRemaining == 1) {
                                            book.setDaysRemaining(String.format("%s %s", daysRemaining, dayRemainingLabel));
                                            book.setRenewButtonRequired(true);
                                            book.setBelow30Days(true);
                                        } else {
                                            book.setDaysRemaining(String.format("%s %s", daysRemaining, daysRemainingLabel));
                                            if (daysRemaining <= 30) {
                                                book.setRenewButtonRequired(true);
                                                book.setBelow30Days(true);
                                            } else book.setRenewButtonRequired(false);
                                        }
                                    }

                                    // This only sets a fixed text and leaves the status and flags
                                    // as they were set above.
                                    if (daysRemaining == -2) {
                                        book.setDaysRemaining("invalid date!");
                                    }
                                }
                            }
                        }
                        return books;
                    }
                });
    }

    public static Single<List<Books>> getBooksWithExpiredSeen() {

        // fromCallable defers the database reads until subscription, so they run on the scheduler
        // the subscriber picks.
        return Single.fromCallable(new Callable<List<Books>>() {
            @Override
            public List<Books> call() throws Exception {
                List<Books> booksWithExpiredSeen = new ArrayList<>();
                List<AccountBooks> accountsBookList = DatabaseHelper.getInstance(CSA.getInstance())
                        .getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());

                for (AccountBooks ab : accountsBookList) {
                    Books book = DatabaseHelper.getInstance(CSA.getInstance()).bookById(
                            ab.getBook());

                    // A book is collected when its dates compute to -3, whatever its expired-seen
                    // value, which is only copied onto it. Entries lacking either date are
                    // skipped.
                    if (ab.getBook() == book.getBooksId()) {
                        book.setExpiredSeen(ab.getExpiredSeen());
                        book.setAccountCodeId(ab.getAccountCodeId());
                        String startDate = ab.getStartDate();
                        String endDate = ab.getEndDate();

                        if ((startDate != null && endDate != null)) {
                            int daysRemaining = AdapterUtils.getDaysRemaining(startDate, endDate);
                            if (daysRemaining == -3) {
                                booksWithExpiredSeen.add(book);
                            }

                        }
                    }
                }
                return booksWithExpiredSeen;
            }
        });
    }
}
