/*
 * Records the current time as the last activity time of a book for the signed-in user, off the
 * main thread. doInBackground takes the book id as its first argument and formats the current UTC
 * time in the same layout UpdateNote uses. It writes that time to both the book history and the
 * account's book history.
 */
package ca.dalviro.android.async;

import android.os.AsyncTask;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UpdateTimeAsync extends AsyncTask<Integer, Void, Void> {

    @Override
    protected Void doInBackground(Integer... ints) {

        // Only the first argument is read; calling execute with no arguments throws here.
        int bookId = ints[0];
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDate = sdf.format(new Date());

        DatabaseHelper.getInstance(CSA.getInstance())
                .updateBooksLastHistoryActivityDate(bookId, CSA.getInstance().mSessionManager.getUserId(), currentDate);
        DatabaseHelper.getInstance(CSA.getInstance())
                .updateAccountBooksHistoryActivityDate(bookId, CSA.getInstance().mSessionManager.getUserId(), currentDate);
        return null;
    }
}
