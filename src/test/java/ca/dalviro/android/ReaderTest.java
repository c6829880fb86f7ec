/*
 * Robolectric tests drive the reader screen (TinyMCEActivity) and the popup view, note editor,
 * search and settings screens it starts, acting as the pages' JavaScript would. Before each test,
 * openBook clears static flags, logs in a new user through TestServer, downloads a book, and opens
 * it through two BooksActivity lists, which sets readerController and page. Messages to Java go in
 * by reflectively calling send on the view's AndroidBridge interface and then idling the main
 * looper. Messages from Java are read back from the view's startupMessages list, and seen records
 * how far waitCall has consumed each view's list. call matches its generated callbackId to Java's
 * responseId, answer does the reverse for Java's own calls, and tearDown winds down every screen
 * that was started.
 */
package ca.dalviro.android;

import static ca.dalviro.android.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.async.ContentChaptersAsync;
import ca.dalviro.android.async.SaveNote;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.Settings;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.AdapterUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The reader and the screens it opens (popup view, search, settings), from the free book 1 (or
 * book 3, whose files sit in subfolders) downloaded and opened through BooksActivity. A WebView
 * runs no JavaScript here: the tests send what the pages send through the bridge's JavaScript
 * channel and read what Java sends to the pages from the bridge's queue of messages (pages never
 * report ready here).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The application whose started-activity queue open and waitStarted drain, and whose popup
     * windows and clipboard the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller that start, open or a test builds is added here, so tearDown can pause,
     * stop and destroy each of them.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * For each view, the index just past the last message waitCall returned, so repeated waits for
     * the same handler get successive calls rather than the first one again; a view absent from
     * the map starts at index 0.
     */
    private final Map<BridgeWebView, Integer> seen = new HashMap<>();
    /**
     * Set by open; open(3) replaces this and page, and the earlier reader stays in controllers.
     */
    private ActivityController<TinyMCEActivity> readerController;
    private BridgeWebView page;
    /**
     * The logged-in user's id, which the database checks for downloads, markings and settings are
     * made against.
     */
    private int userId;
    /**
     * Counter behind the js_cb_ ids that call generates; JUnit builds a new instance per test, so
     * ids are unique within a test and call can match its answer by responseId.
     */
    private int callbackId;

    @Before
    public void openBook() throws Exception {
        // These statics outlive a test in the same JVM, so search mode, download flags, a pending
        // search model, a clicked search result and the popup model left by an earlier test are
        // cleared before any screen starts.
        AvailableBooksFragment.inSearchMode = false;
        AvailableBooksFragment.inFeatured = false;
        BooksAdapter.isBookDownloading.set(false);
        BooksActivity.isBookSettingUP.set(false);
        TinyMCEActivity.searchViewModel = null;
        GlobalSearchActivity.clickedContent = null;
        CSA.getInstance().setPopupWindowModel(null);
        // The rows' double-tap guard keeps the last click time of an earlier test's clock.
        Field lastClick = AdapterUtils.class.getDeclaredField("lastClickTime");
        // The field is static, hence the null target; setting it to 0 puts the last click far in
        // the past, so the first performClick here is not taken as a double tap.
        lastClick.setAccessible(true);
        lastClick.setLong(null, 0L);

        // A fresh user means the database holds no downloads, markings or settings for this userId
        // when the test begins.
        userId = TestServer.logInNewUser();
        open(1);
    }

    /** Downloads the book from its row, then opens it from its row in a new list. */
    private void open(int bookId) {
        // This first list only starts the download; completion is read from the flags and the
        // database, not from the row.
        BooksActivity list = start(BooksActivity.class, new Intent(app, BooksActivity.class).putExtra("open_fragment", "available"));
        waitUntil("the book list", () -> row(list, bookId) != null);
        rowAction(list, bookId).performClick();
        // The database check is needed as well as the flags: the flags were cleared in openBook,
        // so they alone would read false before the download had even begun.
        waitUntil("the download", () -> !BooksAdapter.isBookDownloading.get() && !BooksActivity.isBookSettingUP.get()
                && DatabaseHelper.getInstance(app).checkIfIsDownloaded(bookId, userId) == 1);
        // A new list is started so its row shows the downloaded state; the wait holds until the
        // row's action reads as the books_open string.
        BooksActivity books = start(BooksActivity.class, new Intent(app, BooksActivity.class).putExtra("open_fragment", "available"));
        waitUntil("the open action", () -> row(books, bookId) != null
                && app.getString(R.string.books_open).equals(rowAction(books, bookId).getText().toString()));
        // Drains every recorded start, so waitStarted below sees only what the open click starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // earlier starts are not the reader's
        }
        rowAction(books, bookId).performClick();
        // Starting an activity under Robolectric only records the intent, so the reader is built
        // from that intent and its controller kept.
        Intent reader = waitStarted(TinyMCEActivity.class);
        readerController = Robolectric.buildActivity(TinyMCEActivity.class, reader).setup();
        controllers.add(readerController);
        // The reader's WebView, whose bridge the tests talk to as the reader page.
        page = readerController.get().findViewById(R.id.readerWebView);
    }

    @After
    public void tearDown() {
        // Newest first, so screens are wound down in the reverse of the order they were started.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> c = controllers.get(i);
            try {
                // A RuntimeException from one controller is swallowed so the remaining controllers
                // are still torn down.
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // a screen a failed test left paused
            }
        }
    }

    // ---- the bridge as the pages use it ----------------------------------------------------------

    /** Sends a message as the page's Bridge.callHandler does. */
    private void send(BridgeWebView view, String handler, String data, String callback) throws Exception {
        // The same three fields are sent whatever the handler; callback is null for one-way
        // messages, where no answer is awaited.
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handler);
        message.addProperty("data", data);
        message.addProperty("callbackId", callback);
        post(view, message);
    }

    private void post(BridgeWebView view, JsonObject message) throws Exception {
        // The bridge registers this JavaScript interface under the name AndroidBridge; the test
        // holds it only as Object, so its send method is found by reflection.
        Object channel = shadowOf(view).getJavascriptInterface("AndroidBridge");
        Method send = channel.getClass().getMethod("send", String.class);
        send.setAccessible(true);
        send.invoke(channel, message.toString());
        // Idling the main looper runs whatever main-thread work the message queued before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a Java handler as the page does and waits for its answer. */
    private String call(BridgeWebView view, String handler, String data) throws Exception {
        // Ids run js_cb_1, js_cb_2 and so on; for example, the third call in a test sends js_cb_3
        // and then scans the history for a message whose responseId equals it.
        String id = "js_cb_" + (++callbackId);
        send(view, handler, data, id);
        // A one-element array lets the lambda hand back the matched message.
        final JsonObject[] answer = new JsonObject[1];
        waitUntil("the answer to " + handler, () -> {
            for (JsonObject m : messages(view)) {
                if (m.has("responseId") && m.get("responseId").getAsString().equals(id)) {
                    answer[0] = m;
                    return true;
                }
            }
            return false;
        });
        // A handler that answers with no responseData gives null.
        return answer[0].has("responseData") ? answer[0].get("responseData").getAsString() : null;
    }

    /** The page's answer to a call from Java. */
    private void answer(BridgeWebView view, JsonObject call, String data) throws Exception {
        JsonObject message = new JsonObject();
        // The reply echoes Java's callbackId as responseId, mirroring the fields call looks for in
        // Java's answers.
        message.addProperty("responseId", call.get("callbackId").getAsString());
        message.addProperty("responseData", data);
        post(view, message);
    }

    @SuppressWarnings("unchecked")
    private static List<JsonObject> messages(BridgeWebView view) {
        try {
            // Every message Java sends this page collects in startupMessages, so the list is the
            // view's history in send order, and the indexes stored in seen point into it.
            Field field = BridgeWebView.class.getDeclaredField("startupMessages");
            field.setAccessible(true);
            List<JsonObject> list = new ArrayList<>();
            // A copy is iterated, so a message the bridge adds meanwhile cannot upset the loop.
            for (String m : new ArrayList<>((List<String>) field.get(view))) {
                list.add(new JsonParser().parse(m).getAsJsonObject());
            }
            return list;
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure rather than an empty history.
            throw new AssertionError(e);
        }
    }

    /** The next call from Java to the page's handler, after those already taken. */
    private JsonObject waitCall(BridgeWebView view, String handler) {
        final JsonObject[] found = new JsonObject[1];
        waitUntil("a call to " + handler, () -> {
            List<JsonObject> list = messages(view);
            // For example, with the history initBook, Highlight(1), Highlight(3) and seen at 0, a
            // first wait for Highlight returns index 1 and sets seen to 2, and a second wait
            // returns index 2; any message of another handler before the match is passed over for
            // good.
            for (int i = seen.getOrDefault(view, 0); i < list.size(); i++) {
                if (handler.equals(text(list.get(i), "handlerName"))) {
                    seen.put(view, i + 1);
                    found[0] = list.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Unlike waitCall, this ignores seen, looks through the whole history once and does not wait.
     */
    private boolean called(BridgeWebView view, String handler) {
        for (JsonObject m : messages(view)) {
            if (handler.equals(text(m, "handlerName"))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    private static JsonObject data(JsonObject message) {
        // Java sends its payload as a JSON string inside the data field, so the payload is parsed
        // a second time.
        return json(message.get("data").getAsString());
    }

    private static String text(JsonObject o, String key) {
        // Gives null for a missing key or a JSON null, so assertions compare with null instead of
        // throwing.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The markings getMarkings gives the popup page (not removed), by type. */
    private Map<Integer, JsonObject> markings(BridgeWebView popup) throws Exception {
        // Keyed by type, so a second marking of one type would replace the first; the tests store
        // at most one of each, with 1 for the highlight, 2 for the underline, 3 for the bookmark
        // and 4 for the note.
        Map<Integer, JsonObject> byType = new HashMap<>();
        JsonObject answer = json(call(popup, "getMarkings", "note.xhtml"));
        // An answer without a result field counts as no markings, so the map is empty.
        if (answer.has("result")) {
            for (JsonElement m : answer.getAsJsonArray("result")) {
                byType.put(m.getAsJsonObject().get("type").getAsInt(), m.getAsJsonObject());
            }
        }
        return byType;
    }

    // ---- screens ---------------------------------------------------------------------------------

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible; the
        // controller is kept for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private Intent waitStarted(Class<?> type) {
        final Intent[] started = new Intent[1];
        // Each poll consumes one recorded start; starts of other classes are dropped and lost for
        // later waits.
        waitUntil(type.getSimpleName(), () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && type.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    private static View row(BooksActivity activity, int bookId) {
        RecyclerView rv = activity.findViewById(R.id.available_books_list);
        // No adapter, or an empty one, means the list has not loaded; null lets waitUntil keep
        // polling.
        if (rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) {
            return null;
        }
        // Measuring and laying out the list at 1080 by 4000 pixels gives its rows view holders;
        // findViewHolderForAdapterPosition finds only positions that are laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        // The adapter position is found by matching the book id in the adapter's list, then mapped
        // to its holder.
        List<Books> list = ((BooksAdapter) rv.getAdapter()).getList();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getBooksId() == bookId) {
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    private static TextView rowAction(BooksActivity activity, int bookId) {
        // The 1.1 seconds of idling also run any main-thread work already queued before the row is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // past the double-tap guard
        return row(activity, bookId).findViewById(R.id.book_action);
    }

    /** The popup view of the non-linear page note.xhtml, opened from its link in chapter 2. */
    private PopupViewActivity openNotePopup() throws Exception {
        // Sends openPopup with no callback id, carrying the page's file name, its contents link
        // and the user's style settings.
        send(page, "openPopup", "{\"fileName\":\"note.xhtml\",\"activeTocLink\":\"note.xhtml\",\"userStyleSettings\":"
                + "{\"BackgroundColor\":\"#FFFFFF\",\"FontColor\":\"#000000\",\"FontSize\":16}}", null);
        Intent intent = waitStarted(PopupViewActivity.class);
        // The default of true makes this check fail when old_version is missing as well as when it
        // is true.
        assertFalse(intent.getBooleanExtra("old_version", true));
        PopupViewActivity popup = start(PopupViewActivity.class, intent);
        // Sends the popup page's bridgeInitialized, after which Java sends the page content, which
        // the first test awaits as getChapterByIdFromDb4.
        send(popupPage(popup), "bridgeInitialized", "", null);
        return popup;
    }

    private static BridgeWebView popupPage(PopupViewActivity popup) {
        return popup.findViewById(R.id.popupWebView);
    }

    /** A marking of the text content at start, as the popup page sends it. */
    private static String marking(String guid, int type, int start, String content, String outer, String chapter) {
        // CharIndexEnd and textLength follow from content: with start 17 and swimmers (8 letters),
        // they are 25 and 8. The strings are pasted in unescaped, so none may contain a quote or
        // backslash.
        return "{\"syncGuid\":\"" + guid + "\",\"bookId\":1,\"type\":" + type + ",\"CharIndexStart\":" + start
                + ",\"CharIndexEnd\":" + (start + content.length()) + ",\"textLength\":" + content.length()
                + ",\"content\":\"" + content + "\",\"chapter\":\"" + chapter + "\",\"chapterId\":\"" + chapter + "\","
                + "\"section\":\"\",\"subSection1\":\"\",\"subSection2\":\"\",\"selectionInnerHtml\":\"" + content
                + "\",\"selectionOuterHtml\":\"" + outer + "\",\"selectionParentOuterHtml\":\"<p>" + content + "</p>\"}";
    }

    // ---- tests -----------------------------------------------------------------------------------

    @Test
    public void readerShowsTheStartChapterMovesToTheNextAndOpensANonLinearPageInThePopupView() throws Exception {
        // Opened with no page to show, the popup view closes.
        ActivityController<PopupViewActivity> none = Robolectric.buildActivity(PopupViewActivity.class).create();
        // Built from a bare intent and only created; the activity is already finishing once
        // onCreate has returned.
        assertTrue(none.get().isFinishing());
        // Destroyed here because it was never added to controllers.
        none.destroy();

        // The reader page's bridgeInitialized is followed by an initBook call carrying the start
        // chapter's id, HTML and CSS.
        send(page, "bridgeInitialized", "", null);
        JsonObject book = data(waitCall(page, "initBook"));
        assertEquals("chapter1.xhtml", book.get("currentChapterId").getAsString());
        assertTrue(book.get("htmlContent").getAsString().contains("lighthouse keeper"));
        assertTrue(book.get("cssContent").getAsString().contains("line-height"));

        // activeChapterIndex 1 for chapter2.xhtml, the second chapter, counts from 0.
        JsonObject next = json(call(page, "getChapter", "chapter2.xhtml"));
        assertEquals(1, next.get("activeChapterIndex").getAsInt());
        assertTrue(next.get("htmlContent").getAsString().contains("Up the River"));
        // The apostrophe reaches the page as the &apos; entity.
        assertTrue(next.get("htmlContent").getAsString().contains("keeper&apos;s daughter"));
        send(page, "addUserHistoryActivity", "{\"chapter\":\"chapter2.xhtml\",\"chapterId\":\"chapter2.xhtml\",\"actionType\":0}", null);
        // The history row may appear only later, hence the wait for a row with book 1 and
        // chapter2.xhtml.
        waitUntil("the reading history", () -> {
            for (EPubActivityHistories h : DatabaseHelper.getInstance(app).getAllHistoryActivitiesTest()) {
                if (h.getBookId() == 1 && "chapter2.xhtml".equals(h.getChapterId())) {
                    return true;
                }
            }
            return false;
        });

        BridgeWebView popup = popupPage(openNotePopup());
        // The popup page gets note.xhtml itself, not the chapter the reader shows.
        JsonObject chapter = data(waitCall(popup, "getChapterByIdFromDb4"));
        assertEquals("note.xhtml", chapter.get("newFileName").getAsString());
        assertTrue(chapter.get("newHtml").getAsString().contains("River otters are shy swimmers"));
        assertTrue(chapter.get("cssContent").getAsString().contains("line-height"));
        assertTrue(text(chapter, "userName").startsWith("New User ("));
        // The book's pages (and their scripts) get no access to other files.
        for (BridgeWebView view : new BridgeWebView[] {page, popup}) {
            assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        }
    }

    @Test
    public void popupToolsStoreHighlightUnderlineAndBookmarkAndCopy() throws Exception {
        PopupViewActivity activity = openNotePopup();
        BridgeWebView popup = popupPage(activity);
        // The new user has no markings yet, so the popup starts with none.
        assertTrue(markings(popup).isEmpty());

        // The highlight tool colours the selection (last colour, then the one picked).
        activity.findViewById(R.id.highlight_tool).performClick();
        assertEquals("1", waitCall(popup, "Highlight").get("data").getAsString());
        // The latest popup window is the colour picker that the highlight click opened.
        PopupWindow colours = shadowOf(app).getLatestPopupWindow();
        colours.getContentView().findViewById(R.id.light_turquoise).performClick();
        // seen has moved past the first Highlight call, so this wait returns the call made after
        // the colour was picked.
        assertEquals("3", waitCall(popup, "Highlight").get("data").getAsString());
        activity.findViewById(R.id.underline_tool).performClick();
        // Only the call is checked; nothing is stored until the page reports a marking below.
        waitCall(popup, "Underline");

        // What the page then reports is stored.
        send(popup, "addHighLightOrUnderline", marking("h-1", 1, 0, "River otters",
                "<span class='csa-color-3'>River otters</span>", "note.xhtml"), null);
        send(popup, "addHighLightOrUnderline", marking("u-1", 2, 17, "swimmers", "", "note.xhtml"), null);
        String bookmark = call(popup, "saveBookmark", "{\"type\":3,\"content\":\"A Note on Otters\",\"chapter\":\"note.xhtml\","
                + "\"chapterId\":\"note.xhtml\",\"CharIndexStart\":0,\"section\":\"\",\"subSection1\":\"\","
                + "\"subSection2\":\"\",\"selectionInnerHtml\":\"\",\"selectionOuterHtml\":\"\"}");
        // The wait polls the database until this user's three rows for note.xhtml are present.
        waitUntil("three markings", () -> DatabaseHelper.getInstance(app).getMarkingsByChapterId(1, userId, "note.xhtml").size() == 3);
        Map<Integer, JsonObject> stored = markings(popup);
        assertEquals("h-1", text(stored.get(1), "syncGuid"));
        // Stored markings come back under camel-cased names such as charIndexStart and
        // sectionOuterHtml, not the names the page sent.
        assertEquals(0, stored.get(1).get("charIndexStart").getAsInt());
        assertTrue(text(stored.get(1), "sectionOuterHtml").contains("csa-color-3"));
        assertEquals("swimmers", text(stored.get(2), "content"));
        assertEquals(bookmark, text(stored.get(3), "syncGuid"));

        // Removing the highlight and underline, and the bookmark.
        send(popup, "deleteAllHighLightsAndUnderlines", "[\"h-1\",\"u-1\"]", null);
        send(popup, "deleteBookmark", bookmark, null);
        waitUntil("the markings removed", () -> {
            // markings throws checked exceptions, which the wait's condition cannot, so they are
            // rethrown as AssertionError.
            try {
                return markings(popup).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // Copy: the page gives the selection, which goes to the clipboard.
        activity.findViewById(R.id.copy_tool).performClick();
        // copytoClipboard is a call from Java; answering it with the selection's plain text and
        // HTML puts the text on the clipboard and shows the clipboard toast.
        answer(popup, waitCall(popup, "copytoClipboard"), "{\"plainText\":\"River otters\",\"textHtml\":\"<b>River otters</b>\"}");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("River otters", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteIsSavedEditedAndRemoved() throws Exception {
        PopupViewActivity activity = openNotePopup();
        BridgeWebView popup = popupPage(activity);
        // The result is unused; the call makes one full bridge round trip with the popup before
        // the note tool is used.
        markings(popup);

        // The note tool asks the page for the selection and opens the note editor with it.
        activity.findViewById(R.id.note_tool).performClick();
        // The syncGuid sent here is not the one used later, because noteSave returns the syncGuid
        // that addNoteOnPage and the stored note carry.
        answer(popup, waitCall(popup, "popUPcreateNoteObject"), marking("ignored", 4, 0, "River otters", "<span>River otters</span>", "note.xhtml"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        BridgeWebView editor = dialog.findViewById(R.id.notesMCEWebView);
        // The editor dialog's WebView has its own bridge, whose ready message is
        // bridgesInitialized, spelled unlike the pages' bridgeInitialized.
        send(editor, "bridgesInitialized", "", null);
        JsonObject init = data(waitCall(editor, "initNoteObject"));
        assertTrue(init.get("isNew").getAsBoolean());
        JsonObject note = new JsonObject();
        // initNoteObject holds contentTxt as a JSON string, which is sent back as an object along
        // with an empty colour and the note text.
        note.add("contentTxt", json(init.get("contentTxt").getAsString()));
        note.addProperty("color", "");
        note.addProperty("note", "Otters hunt at dawn");
        String guid = call(editor, "noteSave", note.toString());
        assertEquals(guid, data(waitCall(popup, "addNoteOnPage")).get("syncGuid").getAsString());
        // Saving closes the editor dialog.
        assertFalse(dialog.isShowing());
        assertEquals("Otters hunt at dawn", text(markings(popup).get(4), "note"));

        // Tapping the note shows it; edit opens the editor with it.
        String position = call(popup, "getBookmarkById", "[\"" + guid + "\"]");
        send(popup, "showExistingNotePopup", position, null);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.edit_note).performClick();
        BridgeWebView editAgain = ShadowDialog.getLatestDialog().findViewById(R.id.notesMCEWebView);
        send(editAgain, "bridgesInitialized", "", null);
        init = data(waitCall(editAgain, "initNoteObject"));
        // isNew false marks an edit of the stored note, so noteUpdate is used, and it answers with
        // the same syncGuid.
        assertFalse(init.get("isNew").getAsBoolean());
        note.add("contentTxt", json(init.get("contentTxt").getAsString()));
        note.addProperty("note", "Otters also hunt at dusk");
        assertEquals(guid, call(editAgain, "noteUpdate", note.toString()));
        // refreshPageAfterNoteEdit holds contentTxt as a JSON string inside its data, hence the
        // nested parse.
        assertEquals(guid, json(data(waitCall(popup, "refreshPageAfterNoteEdit")).get("contentTxt").getAsString())
                .get("syncGuid").getAsString());
        assertEquals("Otters also hunt at dusk", text(markings(popup).get(4), "note"));

        // Remove.
        send(popup, "showExistingNotePopup", call(popup, "getBookmarkById", "[\"" + guid + "\"]"), null);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.edit_remove).performClick();
        // removeAnnotateWithNote carries the bare syncGuid as its data, not JSON.
        assertEquals(guid, waitCall(popup, "removeAnnotateWithNote").get("data").getAsString());
        assertTrue(markings(popup).isEmpty());
    }

    @Test
    public void searchOfTheBookAndOfAChapterWithNotesOpensTheResultInTheReader() throws Exception {
        // A note in chapter 2, saved as the note editor saves it, then saved again edited.
        String saved = "{\"color\":\"\",\"note\":\"%s\",\"contentTxt\":" + marking("x", 4, 0, "Up the River", "", "chapter2.xhtml") + "}";
        // Each call fills %s with the note text for the same spot at the start of chapter 2; the
        // edited text holds zebra and river twice each, and the two entries in notes below are
        // those two hits.
        SaveNote.getHighLightDictionary(false, String.format(saved, "zebra river"), 1, "chapter2.xhtml");
        SaveNote.getHighLightDictionary(false, String.format(saved, "zebra river, zebra river end"), 1, "chapter2.xhtml");

        // The intent that search opens with lists the book's non-linear pages, here only
        // note.xhtml.
        shadowOf(readerController.get()).clickMenuItem(R.id.reader_search);
        Intent intent = waitStarted(GlobalSearchActivity.class);
        assertEquals("[note.xhtml]", String.valueOf(intent.getStringArrayListExtra("nonLinear")));
        // The reader is paused and stopped while search is on top, so it can be restarted and
        // resumed afterwards.
        readerController.pause().stop();
        GlobalSearchActivity search = start(GlobalSearchActivity.class, intent);
        BridgeWebView results = search.findViewById(R.id.searchWebView);
        EditText box = search.findViewById(R.id.search_box);

        // Fewer than three letters: refused.
        box.setText("ri");
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(app.getString(R.string.three_letters), ShadowToast.getTextOfLatestToast());
        // No searchResults call reached the results page.
        assertFalse(called(results, "searchResults"));

        // The whole book, with notes: chapter pages, the non-linear page and the note.
        ((CheckBox) search.findViewById(R.id.include_notes)).setChecked(true);
        box.setText("river");
        search.findViewById(R.id.search_btn).performClick();
        JsonObject batch = waitCall(results, "searchResults");
        JsonObject all = data(batch);
        // The batch call is answered, as the results page would answer it, before the next search.
        answer(results, batch, "1");
        String pages = all.get("bookHtmlPages").toString();
        assertTrue(pages.contains("chapter2.xhtml") && pages.contains("chapter3.xhtml"));
        assertTrue(all.get("popupArray").toString().contains("note.xhtml"));
        JsonArray notes = all.getAsJsonArray("notes");
        assertEquals(2, notes.size());
        // each hit of the note is marked where it is
        assertTrue(text(notes.get(1).getAsJsonObject(), "stringText").endsWith(">river</a></span> end"));

        // A word only in the note: the notes alone.
        box.setText("zebra");
        search.findViewById(R.id.search_btn).performClick();
        notes = data(waitCall(results, "searchResults")).getAsJsonArray("notes");
        assertEquals(2, notes.size());
        assertTrue(text(notes.get(1).getAsJsonObject(), "stringText").endsWith(">zebra</a></span> river end"));

        // One chapter (Up the River): only its pages and the pages it links to.
        Spinner chapters = search.findViewById(R.id.chapter_spinner);
        // This test picks position 2 for the chapter Up the River; the wait holds until the
        // session manager records that choice.
        chapters.setSelection(2);
        waitUntil("the chapter chosen", () -> CSA.getInstance().mSessionManager.getSearchChapterSpinner() == 2);
        box.setText("river");
        search.findViewById(R.id.search_btn).performClick();
        JsonObject one = data(waitCall(results, "searchResults"));
        // chapter3.xhtml is left out, while note.xhtml, linked from chapter 2, is still searched.
        assertFalse(one.get("bookHtmlPages").toString().contains("chapter3.xhtml"));
        assertTrue(one.get("bookHtmlPages").toString().contains("chapter2.xhtml"));
        assertTrue(one.get("popupArray").toString().contains("note.xhtml"));
        assertEquals(2, one.getAsJsonArray("notes").size());
        // A word only in the chapter's note: the note is found all the same.
        box.setText("zebra");
        search.findViewById(R.id.search_btn).performClick();
        assertEquals(2, data(waitCall(results, "searchResults")).getAsJsonArray("notes").size());

        // Emptying the box (twice) adds no listener to it.
        Field listeners = TextView.class.getDeclaredField("mListeners");
        // TextView keeps its watchers in the private list mListeners; comparing its size before
        // and after shows that clearing and retyping the box added none.
        listeners.setAccessible(true);
        int watchers = ((List<?>) listeners.get(box)).size();
        box.setText("");
        box.setText("river");
        box.setText("");
        assertEquals(watchers, ((List<?>) listeners.get(box)).size());

        // A result opens its chapter in the reader, with the word marked.
        String clicked = "{\"fileName\":\"chapter3.xhtml\",\"searchWord\":{\"search\":\"1\",\"searchWord\":\"river\",\"indexOnPage\":0}}";
        // Clicking a result finishes search and leaves the clicked content in the default shared
        // preferences under searchClickedContent.
        send(results, "getChapterInDiffWebView", clicked, null);
        assertTrue(search.isFinishing());
        assertEquals(clicked, PreferenceManager.getDefaultSharedPreferences(app).getString("searchClickedContent", null));
        // Resumed, the reader sends showChapter with the clicked chapter and search word, and
        // TinyMCEActivity.searchViewModel is null afterwards.
        readerController.restart().resume();
        JsonObject shown = data(waitCall(page, "showChapter"));
        assertTrue(shown.get("htmlContent").getAsString().contains("The Map Room"));
        assertEquals("river", shown.getAsJsonObject("searchWord").get("searchWord").getAsString());
        assertNull(TinyMCEActivity.searchViewModel);
    }

    @Test
    public void aBookWithItsPagesInASubfolderOpensItsContentsEntriesAndSearchesOneChapter() throws Exception {
        // A second, existing user logs in and book 3 is opened, which replaces readerController
        // and page; the book 1 reader from openBook is still torn down with the rest.
        userId = TestServer.logIn("maps@example.com", "secret3");
        open(3);
        // The page lays out the contents it is given; each entry asks for its chapter by its href.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("book.tableOfContent"));
        send(page, "bridgeInitialized", "", null);
        JsonObject book = data(waitCall(page, "initBook"));
        assertTrue(book.get("tableOfContent").getAsString().contains("href=\"text/islands.xhtml\">Lost Islands"));
        // The chapter is asked for by its href relative to the book's root, including the text
        // folder.
        JsonObject islands = json(call(page, "getChapter", "text/islands.xhtml"));
        assertTrue(islands.get("htmlContent").getAsString().contains("green island"));
        // Both stylesheets the pages link.
        for (JsonObject chapter : new JsonObject[] {book, islands}) {
            assertTrue(chapter.get("cssContent").getAsString().contains("line-height"));
            assertTrue(chapter.get("cssContent").getAsString().contains("#5a3e1b"));
        }
        // Its contents two levels deep keep their places.
        List<String> entries = new ArrayList<>();
        for (TreeItem item : DatabaseHelper.getInstance(app).getTOC(3)) {
            // Each entry reads as depth then title; depth 0 is top level, so Its Spring sits two
            // levels under Lost Islands.
            entries.add(item.getDepth() + " " + item.getTitle());
        }
        assertEquals(Arrays.asList("0 The Coast Chart", "0 Lost Islands", "1 The Green Island", "2 Its Spring",
                "1 The Island of Gulls"), entries);
        // ContentChaptersAsync reads a list ending with its nested list, twice alike.
        Books maps = new Books();
        maps.setBooksId(3);
        TreeItem root = new TreeItem();
        // extractTree runs on a pool thread through CompletableFuture and is waited for for up to
        // 20 seconds.
        root.setChildren(CompletableFuture.supplyAsync(() -> ContentChaptersAsync.extractTree(
                "<li><a href=\"a.xhtml\">A</a><ol><li><a href=\"b.xhtml\">B</a></li></ol></li>", 0, maps)).get(20, TimeUnit.SECONDS));
        // The nested ol gives A the child B, so the root's first child's first child is b.xhtml.
        assertEquals("b.xhtml", root.getChildren().get(0).getChildren().get(0).getHrefValue());
        for (int i = 0; i < 2; i++) {
            // A and B flatten to two items, and a second pass over the same tree gives the same
            // count.
            assertEquals(2, ContentChaptersAsync.flattenHierarchy(root, false).size());
        }

        shadowOf(readerController.get()).clickMenuItem(R.id.reader_search);
        GlobalSearchActivity search = start(GlobalSearchActivity.class, waitStarted(GlobalSearchActivity.class));
        ((Spinner) search.findViewById(R.id.chapter_spinner)).setSelection(2);
        waitUntil("the chapter chosen", () -> CSA.getInstance().mSessionManager.getSearchChapterSpinner() == 2);
        ((EditText) search.findViewById(R.id.search_box)).setText("chart");
        search.findViewById(R.id.search_btn).performClick();
        String pages = data(waitCall(search.findViewById(R.id.searchWebView), "searchResults")).get("bookHtmlPages").toString();
        // With one chapter chosen, text/islands.xhtml is searched and text/coast.xhtml is left
        // out.
        assertTrue(pages.contains("text/islands.xhtml") && !pages.contains("text/coast.xhtml"));
    }

    @Test
    public void settingsAreSavedAndReadBack() throws Exception {
        send(page, "bridgeInitialized", "", null);
        // Taking this first initBook moves seen past it, so the wait after resuming returns the
        // next initBook call.
        waitCall(page, "initBook");
        shadowOf(readerController.get()).clickMenuItem(R.id.reader_settings);
        Intent intent = waitStarted(SettingsActivity.class);
        // The reader is paused and stopped while settings is on top.
        readerController.pause().stop();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        controllers.add(controller);
        SettingsActivity settings = controller.get();
        // According to what is stored below, the arabian style gives a black background with white
        // text, continuous gives PageView 2, and the lock button sets the lock value.
        settings.findViewById(R.id.arabian_style).performClick();
        ((RadioButton) settings.findViewById(R.id.continuous)).setChecked(true);
        settings.findViewById(R.id.screen_loch_btn).performClick();
        // Turned before the save: the choices stay.
        settings = controller.recreate().get();
        // The save control sits in the action bar's custom view; saving finishes the screen.
        settings.getSupportActionBar().getCustomView().findViewById(R.id.save_text).performClick();
        assertTrue(settings.isFinishing());

        Settings saved = DatabaseHelper.getInstance(app).getSetting(userId);
        assertEquals("#000000", saved.getBackgroundColor());
        assertEquals("#FFFFFF", saved.getFontColor());
        assertEquals(2, saved.getPageView());
        // Only a lower bound of 10 is checked for the lock value.
        assertTrue(saved.getLockScreen() >= 10);
        // The settings are also written as JSON under pageSettings in the default shared
        // preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("pageSettings", "").contains("\"PageView\":2"));

        // A fresh settings screen shows the saved choices again.
        SettingsActivity again = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertTrue(((RadioButton) again.findViewById(R.id.continuous)).isChecked());
        assertEquals(app.getString(R.string.rotation_on), ((TextView) again.findViewById(R.id.screen_lock)).getText().toString());

        // Back in the reader, the book is shown again with them.
        readerController.restart().resume();
        // This is the test's second initBook call, the one sent after the reader resumed.
        JsonObject book = data(waitCall(page, "initBook"));
        assertEquals("#000000", book.get("BackgroundColor").getAsString());
        assertEquals(2, book.get("PageView").getAsInt());
        assertNotNull(book.get("htmlContent"));
    }

    @Test
    public void theSavedRotationLockHoldsTheReaderInItsOrientation() throws Exception {
        // Locked with the display turned to 90 degrees, then turned back.
        shadowOf(readerController.get()).clickMenuItem(R.id.reader_settings);
        Intent intent = waitStarted(SettingsActivity.class);
        readerController.pause().stop();
        // The lock is turned on and saved while the display is at 90 degrees, and the display is
        // turned back to 0 before the reader resumes.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SettingsActivity settings = start(SettingsActivity.class, intent);
        settings.findViewById(R.id.screen_loch_btn).performClick();
        settings.getSupportActionBar().getCustomView().findViewById(R.id.save_text).performClick();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);

        readerController.restart().resume();
        // Both the resumed reader and a newly started one request landscape even though the
        // display now reads 0 degrees.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, readerController.get().getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                start(TinyMCEActivity.class, new Intent(app, TinyMCEActivity.class)).getRequestedOrientation());
    }
}
