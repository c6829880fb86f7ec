/*
 * Converts a stored Markings record into a Position and serializes it to JSON with Gson. Fields
 * are copied across; a null note, color or parent outer HTML becomes an empty string, the book
 * name and content-to-update are blank, and the action type is 0. The timestamp string is parsed
 * as UTC; if parsing fails, the error is logged and the timestamp is left null.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.Position;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class GetBookmarkById {

    public static String getHighlightsOrBookmarksById(Markings marking) {

        Position p = new Position();
        p.setMarkingsId(marking.getMarkingsId());
        p.setSyncGuid(marking.getSyncGuid());
        p.setAccountID(marking.getAccountId());
        p.setBookID(marking.getBookId());
        p.setBookName("");
        p.setVersion(String.valueOf(marking.getProductVersion()));
        p.setContent(marking.getContent());
        p.setChapter(marking.getChapter());
        p.setChapterId(marking.getChapterId());
        p.setSection(marking.getSection());
        p.setSubSection1(marking.getSubsection1());
        p.setSubSection2(marking.getSubsection2());
        if (marking.getNote() == null) p.setNote("");
        else p.setNote(marking.getNote());
        if (marking.getColor() == null) p.setColor("");
        else p.setColor(marking.getColor());
        p.setStartIndex(marking.getCharIndexStart());
        p.setEndIndex(marking.getCharIndexEnd());
        p.setType(marking.getType());
        p.setActionType(0);
        p.setTextLength(marking.getTextLength());
        p.setSelectionOuterHtml(marking.getSectionOuterHtml());
        if (marking.getSectionParentOuterHtml() == null)
            p.setSelectionParentOuterHtml("");
        else p.setSelectionParentOuterHtml(marking.getSectionParentOuterHtml());
        p.setSelectionInnerHtml(marking.getSectionInnerHtml());
        p.setContentToUpdate("");

        String timeStamp = marking.getTimeStamp();
        Date date = null;
        // When parsing, SimpleDateFormat reads the fraction digits as a whole millisecond count,
        // so ".123" gives 123 ms. parse(String) also accepts extra text after the matched part.
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SS", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = parser.parse(timeStamp);
        } catch (ParseException e) {
            Timber.e(e);
        }
        p.setTimestamp(date);

        // Only the exact string "false" gives false; any other value, such as "False" or "0",
        // gives true, and a null value throws.
        if (marking.getSyncIsRemoved().equals("false")) {
            p.setSyncIsRemoved(false);
        } else {
            p.setSyncIsRemoved(true);
        }


        return new Gson().toJson(p);
    }
}
