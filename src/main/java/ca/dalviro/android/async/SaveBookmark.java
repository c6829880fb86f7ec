/*
 * Creates a bookmark record from a JSON string and saves it through
 * BooksOperations.createOrUpdateMarking. The record is stamped with the current UTC time and a new
 * random lowercase GUID. It copies the content, chapter, selection HTML, start index, type and
 * section fields, with color and note left blank. The GUID is returned to the caller.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.HighlightDictionary;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class SaveBookmark {

    /**
     * The JSON must hold content, chapter, selectionOuterHtml, CharIndexStart, chapterId,
     * selectionInnerHtml and type; a missing key throws a NullPointerException. subSection1,
     * subSection2 and section must also be present, but each may be JSON null, which becomes "".
     * The chapterId argument goes to createOrUpdateMarking separately from the record's own
     * chapterId.
     */
    public static String  saveBookmark(String jsonString, int bookID, String chapterId, boolean isOldVersion) {


        JsonParser parser = new JsonParser();
        JsonObject data  = parser.parse(jsonString).getAsJsonObject();

        HighlightDictionary updatedDictionary = new HighlightDictionary();
        // UTC with Locale.US. "SSS" writes milliseconds with three digits, so 5 ms gives
        // ".005" and 123 ms gives ".123".
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSS", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeStamp = dateFormat.format(new Date());
        updatedDictionary.setTimestamp(timeStamp);
        updatedDictionary.setBookID(bookID);
        String syncGuid = generateSyncGuid();
        updatedDictionary.setSyncGuid(syncGuid);
        updatedDictionary.setContent(data.get("content").getAsString());
        updatedDictionary.setChapter(data.get("chapter").getAsString());
        updatedDictionary.setSelectionOuterHtml(data.get("selectionOuterHtml").getAsString());
        updatedDictionary.setIndexStart(data.get("CharIndexStart").getAsInt());
        updatedDictionary.setChapterId(data.get("chapterId").getAsString());
        updatedDictionary.setSelectionInnerHtml(data.get("selectionInnerHtml").getAsString());
        updatedDictionary.setSubSection1(data.get("subSection1").isJsonNull() ? ""
                : data.get("subSection1").getAsString());
        updatedDictionary.setSubSection2(data.get("subSection2").isJsonNull() ? ""
                : data.get("subSection2").getAsString());
        // The end index is never set here, so the record keeps whatever HighlightDictionary gives
        // by default.
        updatedDictionary.setType(data.get("type").getAsInt());
        updatedDictionary.setSection(data.get("section").isJsonNull() ? ""
                : data.get("section").getAsString());
        updatedDictionary.setColor("");
        updatedDictionary.setNote("");

        // The old-version flag is copied onto the record and goes to storage with it.
        updatedDictionary.setOldVersion(isOldVersion);
        BooksOperations.createOrUpdateMarking(updatedDictionary, bookID, chapterId);

        return syncGuid;

    }

    /**
     * A random version 4 UUID in its 8-4-4-4-12 hex form, lowercased.
     */
    private static String generateSyncGuid() {
       return UUID.randomUUID().toString().toLowerCase();
    }
}
