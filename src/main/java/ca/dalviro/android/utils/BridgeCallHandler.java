/*
 * Turns JSON messages from the reading page into local database writes for markings and reading
 * history. handleMessage reads the message's what code and passes the BridgeHandlerModel to one of
 * three writers; the two delete codes share one path, because syncGuids accepts either a JSON
 * array or a single guid. Every write is stamped with a fresh UTC time from timestamp(), and
 * missing JSON fields fall back through text() and number(), so a partial payload still yields a
 * full record. A RuntimeException from parsing or storing is logged inside handleMessage instead
 * of escaping it.
 */
package ca.dalviro.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.BridgeHandlerModel;
import ca.dalviro.android.model.HighlightDictionary;
import ca.dalviro.android.model.UserHistoryActivityDictionary;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.disposables.CompositeDisposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Stores what the page reports through the bridge, on the looper it is given (a background
 * thread). Each message's obj is a BridgeHandlerModel whose data is the page's JSON: what 0 adds or
 * updates a highlight or underline, 1 adds a reading-history entry, 2 marks highlights and
 * underlines (a JSON array of sync guids) deleted, 3 marks a bookmark (its sync guid) deleted.
 */
public class BridgeCallHandler extends Handler {

    /**
     * These are the what values handleMessage switches on. DELETE_HIGHLIGHTS_AND_UNDERLINES and
     * DELETE_BOOKMARK differ only in the shape of data that syncGuids expects.
     */
    public static final int ADD_HIGHLIGHT_OR_UNDERLINE = 0;
    public static final int ADD_USER_HISTORY_ACTIVITY = 1;
    public static final int DELETE_HIGHLIGHTS_AND_UNDERLINES = 2;
    public static final int DELETE_BOOKMARK = 3;

    /**
     * compositeDisposable: the screen's disposables. The writes here run on this handler's thread
     * and are not added to them, so a marking made just before the screen closes is still stored.
     */
    public BridgeCallHandler(Looper looper, CompositeDisposable compositeDisposable) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        BridgeHandlerModel model = (BridgeHandlerModel) msg.obj;
        try {
            // A what value outside 0 to 3 matches no case, so the message is ignored without any
            // write.
            switch (msg.what) {
                case ADD_HIGHLIGHT_OR_UNDERLINE:
                    addHighlightOrUnderline(model);
                    break;
                case ADD_USER_HISTORY_ACTIVITY:
                    addUserHistoryActivity(model);
                    break;
                case DELETE_HIGHLIGHTS_AND_UNDERLINES:
                case DELETE_BOOKMARK:
                    // Both delete codes mark each guid deleted for the model's book. A bookmark
                    // sends one bare guid, so this loop runs once.
                    for (String syncGuid : syncGuids(model.getData())) {
                        markDeleted(model.getBookId(), syncGuid);
                    }
                    break;
            }
        } catch (RuntimeException e) {
            // This covers Gson syntax errors and the IllegalStateException that getAsJsonObject or
            // getAsJsonArray throw on the wrong JSON shape. A bad payload is logged with its what
            // code, and later messages are still handled.
            Timber.e(e, "bridge message %d", msg.what);
        }
    }

    /** data: a JSON array of sync guids (what 2) or the bare guid (what 3). */
    private static List<String> syncGuids(String data) {
        List<String> guids = new ArrayList<>();
        // Trimming lets a payload padded with whitespace still be seen as an array. For example, "
        // [\"a\",\"b\"] " gives [a, b], while "abc" gives [abc]. A null data throws here, and
        // handleMessage catches it.
        String trimmed = data.trim();
        if (trimmed.startsWith("[")) {
            // Each element must be a JSON string or number; getAsString throws on a nested object
            // or array.
            for (JsonElement guid : new JsonParser().parse(trimmed).getAsJsonArray()) {
                guids.add(guid.getAsString());
            }
        } else {
            guids.add(trimmed);
        }
        return guids;
    }

    private static String timestamp() {
        // A new formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared. The pattern has milliseconds and no zone suffix, so UTC is set only through
        // setTimeZone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }

    private static String text(JsonObject json, String key, String fallback) {
        // The fallback is used when the key is absent or JSON null. A present object or array
        // value makes getAsString throw.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    private static int number(JsonObject json, String key) {
        // A missing or null number becomes 0. A numeric string such as "12" also reads as 12.
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : 0;
    }

    private void addHighlightOrUnderline(BridgeHandlerModel model) {
        JsonObject json = new JsonParser().parse(model.getData()).getAsJsonObject();
        HighlightDictionary marking = new HighlightDictionary();
        marking.setBookID(model.getBookId());
        // Without a syncGuid from the page, a newly generated guid is used, so a repeated payload
        // without one produces a different key each time.
        marking.setSyncGuid(text(json, "syncGuid", BooksOperations.generateSyncGuid()));
        marking.setGroupId(text(json, "groupId", ""));
        // Both chapter and chapterId fall back to the model's chapter id when the page leaves them
        // out.
        marking.setChapter(text(json, "chapter", model.getChapterId()));
        marking.setChapterId(text(json, "chapterId", model.getChapterId()));
        // Keys are case-sensitive. The page must send CharIndexStart and CharIndexEnd with
        // capitals, or both indexes become 0.
        marking.setIndexStart(number(json, "CharIndexStart"));
        marking.setIndexEnd(number(json, "CharIndexEnd"));
        marking.setTextLength(number(json, "textLength"));
        marking.setType(number(json, "type"));
        marking.setColor(text(json, "color", ""));
        marking.setContent(text(json, "content", ""));
        marking.setSection(text(json, "section", ""));
        marking.setSubSection1(text(json, "subSection1", ""));
        marking.setSubSection2(text(json, "subSection2", ""));
        marking.setSelectionInnerHtml(text(json, "selectionInnerHtml", ""));
        marking.setSelectionOuterHtml(text(json, "selectionOuterHtml", ""));
        marking.setSelectionParentOuterHtml(text(json, "selectionParentOuterHtml", ""));
        marking.setTimestamp(timestamp());
        marking.setOldVersion(model.isOldVersion());
        // The chapter passed is the one now on the marking: the JSON chapterId, or the model's
        // fallback.
        BooksOperations.createOrUpdateMarking(marking, model.getBookId(), marking.getChapterId());
    }

    private void addUserHistoryActivity(BridgeHandlerModel model) {
        JsonObject json = new JsonParser().parse(model.getData()).getAsJsonObject();
        UserHistoryActivityDictionary history = new UserHistoryActivityDictionary();
        // One guid serves as both the record id and its syncGuid.
        String syncGuid = text(json, "syncGuid", BooksOperations.generateSyncGuid());
        history.setId(syncGuid);
        history.setSyncGuid(syncGuid);
        history.setBookID(model.getBookId());
        // The account comes from the current session, not from the payload.
        history.setAccountId(CSA.getInstance().mSessionManager.getAccountId());
        history.setChapter(text(json, "chapter", ""));
        history.setChapterId(text(json, "chapterId", ""));
        history.setContent(text(json, "content", ""));
        history.setActionType(number(json, "actionType"));
        history.setProductVersion(text(json, "version", ""));
        history.setContentToUpdate(text(json, "contentToUpdate", ""));
        // The removed flag is stored as the text "false", matching the "true" written by
        // markDeleted.
        history.setSyncIsRemoved("false");
        history.setTimestamp(timestamp());
        BooksOperations.createOrUpdateEpubHistory(history);
    }

    private void markDeleted(int bookId, String syncGuid) {
        // Deletion updates a flag and time for the current user's record rather than removing a
        // row. Highlights, underlines and bookmarks all go through this one call.
        DatabaseHelper.getInstance(CSA.getInstance()).updateMarkingForDeletion(
                CSA.getInstance().mSessionManager.getUserId(), bookId, syncGuid, timestamp(), "true");
    }
}
