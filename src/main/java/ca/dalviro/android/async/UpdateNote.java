/*
 * Turns a JSON message about a highlight or note into a HighlightDictionary and stores it.
 * getHighlightDictionary reads the marking fields from the nested contentTxt object and reads
 * color and note from the top level. It stamps the result with the current UTC time and calls
 * createOrUpdateNote. That method updates an existing row for the same book, user, chapter and
 * syncGuid, or inserts a new one, through DatabaseHelper. The object returned is the one that was
 * written.
 */
package ca.dalviro.android.async;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.HighlightDictionary;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UpdateNote {

    /**
     * contents must be a JSON object with contentTxt, color and note. contentTxt must hold bookID,
     * syncGuid, chapterId, endIndex, startIndex, section, selectionInnerHtml, selectionOuterHtml,
     * subSection1, subSection2, type and content. A missing key makes get return null and the next
     * call throw. Only section, subSection1 and subSection2 accept a JSON null, which is stored as
     * an empty string.
     */
    public static HighlightDictionary getHighlightDictionary(boolean isOldVersion, String contents, int bookId, String chapterId) {
        // Convert json string to json object
        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(contents).getAsJsonObject();
        JsonObject jsonObject = json.get("contentTxt").getAsJsonObject();

        HighlightDictionary highlightDictionary = new HighlightDictionary();
        SimpleDateFormat sdf;
        // S means milliseconds in SimpleDateFormat, so "SSS" gives three digits: 5 ms gives
        // ".005", 123 ms gives ".123". The time is in UTC and is taken when the message is
        // parsed, not from the message.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTime = sdf.format(new Date());

        highlightDictionary.setTimestamp(currentTime);
        // The stored bookID comes from the JSON, while the existence check in createOrUpdateNote
        // uses the bookId parameter instead.
        highlightDictionary.setBookID(jsonObject.get("bookID").getAsInt());
        highlightDictionary.setSyncGuid(jsonObject.get("syncGuid").getAsString());
        highlightDictionary.setChapterId(jsonObject.get("chapterId").getAsString());
        highlightDictionary.setIndexEnd(jsonObject.get("endIndex").getAsInt());
        highlightDictionary.setIndexStart(jsonObject.get("startIndex").getAsInt());
        // A JSON null such as "section": null is stored as "". Any other value is read as a
        // string.
        highlightDictionary.setSection(jsonObject.get("section").isJsonNull() ? "" :
                jsonObject.get("section").getAsString());
        highlightDictionary.setSelectionInnerHtml(jsonObject.get("selectionInnerHtml").getAsString());
        highlightDictionary.setSelectionOuterHtml(jsonObject.get("selectionOuterHtml").getAsString());
        highlightDictionary.setSubSection1(jsonObject.get("subSection1").isJsonNull() ? "" :
                jsonObject.get("subSection1").getAsString());
        highlightDictionary.setSubSection2(jsonObject.get("subSection2").isJsonNull() ? "" :
                jsonObject.get("subSection2").getAsString());
        highlightDictionary.setType(jsonObject.get("type").getAsInt());

        highlightDictionary.setContent(jsonObject.get("content").getAsString());
        // color and note sit beside contentTxt, not inside it, and a JSON null in either makes
        // getAsString throw.
        highlightDictionary.setColor(json.get("color").getAsString());
        highlightDictionary.setNote(json.get("note").getAsString());

        createOrUpdateNote(highlightDictionary, bookId, chapterId, isOldVersion);
        return highlightDictionary;
    }

    /**
     * Updates the stored marking when one exists for this product, user, page and syncGuid with
     * the "false" flag; otherwise inserts a new one. isOldVersion is stored as the string "true" or
     * "false".
     */
    private static void createOrUpdateNote(HighlightDictionary highlightDictionary, int bookId, String chapterId, boolean isOldVersion) {
        // The lookup uses the chapterId parameter and the current session user, not the chapterId
        // read from the JSON.
        boolean isExists = DatabaseHelper.getInstance(CSA.getInstance())
                .checkIfMarkingExists(bookId,
                        CSA.getInstance().mSessionManager.getUserId(),
                        chapterId, highlightDictionary.getSyncGuid(), "false");
        if (isExists) {
            DatabaseHelper.getInstance(CSA.getInstance())
                    .updateNote(highlightDictionary.getBookID(),
                            CSA.getInstance().mSessionManager.getUserId(),
                            highlightDictionary.getIndexEnd(),
                            highlightDictionary.getIndexStart(),
                            highlightDictionary.getType(),
                            highlightDictionary.getSection(),
                            highlightDictionary.getChapter(),
                            highlightDictionary.getSelectionOuterHtml(),
                            highlightDictionary.getChapterId(),
                            highlightDictionary.getSubSection1(),
                            highlightDictionary.getSelectionInnerHtml(),
                            highlightDictionary.getSubSection2(),
                            highlightDictionary.getSyncGuid(),
                            highlightDictionary.getTimestamp(),
                            highlightDictionary.getContent(),
                            highlightDictionary.getColor(),
                            highlightDictionary.getNote(),
                            String.valueOf(isOldVersion));
        } else {
            // The insert takes two values the update does not take: the string "false", which
            // matches the flag the existence check looks for, and 0.
            DatabaseHelper.getInstance(CSA.getInstance())
                    .addNote(highlightDictionary.getBookID(),
                            CSA.getInstance().mSessionManager.getUserId(),
                            highlightDictionary.getIndexEnd(),
                            highlightDictionary.getIndexStart(),
                            highlightDictionary.getType(),
                            highlightDictionary.getSection(),
                            highlightDictionary.getChapter(),
                            highlightDictionary.getSelectionOuterHtml(),
                            highlightDictionary.getChapterId(),
                            highlightDictionary.getSubSection1(),
                            highlightDictionary.getSelectionInnerHtml(),
                            highlightDictionary.getSubSection2(),
                            highlightDictionary.getSyncGuid(),
                            highlightDictionary.getTimestamp(),
                            "false",
                            highlightDictionary.getContent(),
                            0,
                            highlightDictionary.getColor(),
                            highlightDictionary.getNote(),
                            String.valueOf(isOldVersion));
        }
    }
}
