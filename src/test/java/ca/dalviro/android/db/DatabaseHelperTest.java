/*
 * Tests DatabaseHelper against the single database that CSA opens at startup. The areas covered
 * are markings, notes and reading history with their sync variants; account books with their
 * flags, counts, dates and renewal; stored book content and its text searches; and settings, the
 * account row and offline categories. Each test assumes it starts from an empty database, as its
 * first assertions show. The constants tie rows together: saveAccount links USER to ACCOUNT, and
 * that link is what lets rows saved under the account id be read back by the user id.
 */
package ca.dalviro.android.db;

import android.app.Application;

import ca.dalviro.android.CSA;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.Settings;
import ca.dalviro.android.model.TreeItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private static final int USER = 1;
    private static final int ACCOUNT = 11;
    private static final int BOOK = 2;

    private DatabaseHelper db;

    @Before
    public void setUp() {
        // The helper is a singleton; the first test checks that this is the same instance the
        // running CSA uses.
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void csaStartsWithTheDatabaseOpen() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, CSA.getInstance());
        assertTrue(app.getDatabasePath("csa.db").exists());
        assertSame(db, DatabaseHelper.getInstance(CSA.getInstance()));
        assertTrue(db.getActiveAccountBooks(USER).isEmpty());
    }

    @Test
    public void markingsAreKeptBySyncGuidAndNotesFoundByWord() {
        // The account row must exist first, because the later rows saved under ACCOUNT are found
        // through the USER-to-ACCOUNT link it records.
        saveAccount();
        db.addMarking(BOOK, USER, 20, 10, 1, "s", "ch1.xhtml", "<p>", "ch1", "", "inner", "", "g1",
                "2024-01-01T10:00:00.10", "false", "the river", 0, 10, "<div>", "grp", "false");
        // Existence is checked by book, user, chapter id, sync guid and removed flag, so the same
        // guid "g1" under chapter "ch2" does not match.
        assertTrue(db.checkIfMarkingExists(BOOK, USER, "ch1", "g1", "false"));
        assertFalse(db.checkIfMarkingExists(BOOK, USER, "ch2", "g1", "false"));

        // The row is found by guid "g1" and updated in place. The content and the end index 25
        // change, and the chapter still holds a single marking.
        db.updateMarking(BOOK, USER, 25, 10, 1, "s", "ch1.xhtml", "<p>", "ch1", "", "inner", "", "g1",
                "2024-01-01T10:05:00.10", "the river runs", 15, "<div>", "false", "grp", "false");
        Markings m = db.getMarkingBySyncGuid("g1", BOOK, USER);
        assertEquals("the river runs", m.getContent());
        assertEquals(25, m.getCharIndexEnd());
        assertEquals(1, db.getMarkingsByChapterId(BOOK, USER, "ch1").size());

        db.addNote(BOOK, USER, 40, 30, 4, "s", "ch2.xhtml", "<p>", "ch2", "", "inner", "", "g2",
                "2024-01-01T11:00:00.10", "false", "old maps", 0, "yellow", "Remember the Harbour", "false");
        // The note search ignores case: "harbour" and "MAPS" both find g2, stored as "Harbour" and
        // "old maps". "river" appears only in marking g1, so it finds no note.
        assertEquals("g2", db.getNotesForBook(BOOK, USER, 4, "harbour").get(0).getSyncGuid());
        assertEquals(1, db.getNotesForBook(BOOK, USER, 4, "MAPS").size());
        assertTrue(db.getNotesForBook(BOOK, USER, 4, "river").isEmpty());

        // The row is not deleted. It stays readable by guid with removed "true" and deletion flag
        // 1, but it drops out of the note search and out of the existence check that asks for
        // "false".
        db.updateMarkingForDeletion(USER, BOOK, "g2", "2024-01-01T12:00:00.10", "true");
        Markings removed = db.getMarkingBySyncGuid("g2", BOOK, USER);
        assertEquals("true", removed.getSyncIsRemoved());
        assertEquals(1, removed.getIsMarkedForDeletion());
        assertTrue(db.getNotesForBook(BOOK, USER, 4, "harbour").isEmpty());
        assertFalse(db.checkIfMarkingExists(BOOK, USER, "ch2", "g2", "false"));

        // The server's rows come under the account id and still belong to the user.
        db.addMarkingAfterSync(BOOK, ACCOUNT, 9, 1, 2, "grp", "ch1.xhtml", "<p>", "ch1", "in", "g3",
                "2024-01-02T10:00:00.10", "false", 8, "<div>", "red", "", "text");
        assertTrue(db.checkIfMarkingExists(BOOK, USER, "ch1", "g3", "false"));
        db.updateMarkingsAfterSync(BOOK, ACCOUNT, 9, 1, 2, "ch1.xhtml", "<p>", "ch1", "in", "g3",
                "2024-01-02T11:00:00.10", 8, "<div>", "false", "blue", "", "text");
        assertEquals("blue", db.getMarkingBySyncGuid("g3", BOOK, USER).getColor());
        // Chapter ch1 now holds g1 and g3. The sync list holds three rows, g1, g2 and g3, so it
        // includes the removed g2.
        assertEquals(2, db.getMarkingsByChapterId(BOOK, USER, "ch1").size());
        assertEquals(3, db.getMarkingsForSync(USER).size());

        // A save with the existing guid g3 updates that row: its color becomes green and the sync
        // count stays at 3.
        db.saveBookMarkings(7, "g3", "grp", ACCOUNT, BOOK, "ch1.xhtml", "ch1", 1, 2, 8, "<p>", "in",
                "2024-01-03T10:00:00.10", "false", "<div>", "text", 0, "green", "", "", "", "", "true");
        assertEquals("green", db.getMarkingBySyncGuid("g3", BOOK, USER).getColor());
        assertEquals(3, db.getMarkingsForSync(USER).size());

        assertFalse(db.checkIfEpubHistoryActivityExists(BOOK, USER, "h1"));
        db.addEpubHistory("1", BOOK, USER, "h1", "ch1.xhtml", "ch1", "", 1, "2024-01-01T10:00:00.10", "1", "", "false");
        db.updateEpubActivityHistory(BOOK, USER, "h1", "ch2.xhtml", "ch2", "", 1, "2024-01-01T10:10:00.10", "1", "");
        // Both saves use guid h2, so the second replaces the first: ch4 replaces ch3, and together
        // with h1 there are 2 history rows. The sync list returns h1 (updated to ch2) first and
        // then h2.
        db.saveEPubActivityHistories(5, "h2", "grp", ACCOUNT, BOOK, "ch3.xhtml", "ch3", 1, "2024-01-01T09:00:00", "false");
        db.saveEPubActivityHistories(5, "h2", "grp", ACCOUNT, BOOK, "ch4.xhtml", "ch4", 1, "2024-01-01T09:30:00", "false");
        assertTrue(db.checkIfEpubHistoryActivityExists(BOOK, USER, "h1"));
        assertEquals(2, db.getAllHistoryActivitiesTest().size());
        assertEquals("ch2", db.getEpubHistoriesForSync(USER).get(0).getChapterId());
        assertEquals("ch4", db.getEpubHistoriesForSync(USER).get(1).getChapterId());
    }

    @Test
    public void accountBooksKeepFlagsCountsDatesAndRenewal() {
        db.addBookToMyBooks(BOOK, 102, "River Stories", "Ada", "cover.png", "1", "Pub", "desc", "0", "1",
                2048L, "2024-01-01T00:00:00", 0);
        assertTrue(db.checkIfBookExists(BOOK));
        assertEquals(Integer.valueOf(102), db.getProductIdForBookId(BOOK));
        assertEquals(BOOK, db.getBookByTitle("River Stories").getBooksId());
        // An unknown id gives an empty book whose id is 0, while an unknown title gives null.
        assertEquals(0, db.bookById(99).getBooksId());
        assertNull(db.getBookByTitle("Nothing"));

        db.addToAccountBooks("2024-01-01T00:00:00", 21, BOOK, USER, 0, 5, null, "2024-01-01T00:00:00",
                "2025-01-01T00:00:00");
        assertTrue(db.checkIfBookExistsInAccount(BOOK, USER));
        assertFalse(db.checkIfBookExistsInAccount(BOOK, 2));
        // There is no last-read book until a history activity date is set; after the date is set
        // the same query returns BOOK.
        assertNull(db.getLastReadBook(USER));

        // The account and the device keep separate download flags. updateIsDownloadedForBook
        // resets the device flag to 0.
        db.updateDownloadTag(USER, BOOK, 1);
        db.updateDownloadTagonDevice(1, BOOK);
        assertEquals(1, db.checkIfIsDownloaded(BOOK, USER));
        assertEquals(1, db.checkIfIsDownloadedOnDevice(BOOK));
        db.updateIsDownloadedForBook(USER, BOOK);
        assertEquals(0, db.checkIfIsDownloadedOnDevice(BOOK));

        db.updateDownloadCountForBook(USER, BOOK, 3);
        assertEquals(3, db.getDownloadCountForBook(USER, BOOK));

        // This update is keyed by account code id 5, not by book id.
        db.updateAccountBookWithStartAndEndDate(USER, 5, "2024-06-01T00:00:00", "2026-06-01T00:00:00");
        db.updateAccountBooksHistoryActivityDate(BOOK, USER, "2024-02-01T00:00:00.00");
        db.updateAccountBooksDatePurchased(BOOK, USER, "2024-01-05T00:00:00");
        AccountBooks ab = db.getActiveAccountBooks(USER).get(0);
        assertEquals(5, ab.getAccountCodeId());
        assertEquals("2024-06-01T00:00:00", ab.getStartDate());
        assertEquals("2026-06-01T00:00:00", ab.getEndDate());
        assertEquals("2024-01-05T00:00:00", ab.getDateAddedToMyBooks());
        assertEquals(3, ab.getNumberOfDownloads());
        assertEquals(BOOK, db.getLastReadBook(USER).getBooksId());

        // The renewal flag starts at 0 and is set per user and book.
        assertEquals(0, db.getRenewAfterExpire(USER, BOOK));
        db.updateRenewAfterExpired(USER, BOOK, 1);
        assertEquals(1, db.getRenewAfterExpire(USER, BOOK));

        // A new account code for the same book replaces the old version's row.
        db.deleteOldVersionBookFromAccount(BOOK, USER);
        assertTrue(db.getActiveAccountBooks(USER).isEmpty());
        assertFalse(db.checkIfBookExistsInAccount(BOOK, USER));
        // The flag lived on the deleted row, so the new row, with code 6 and null dates, starts
        // again at renewal 0.
        db.addToAccountBooks("2024-03-01T00:00:00", 21, BOOK, USER, 1, 6, null, null, null);
        assertEquals(6, db.getActiveAccountBooks(USER).get(0).getAccountCodeId());
        assertEquals(0, db.getRenewAfterExpire(USER, BOOK));
    }

    @Test
    public void bookContentIsStoredSearchedAndDeleted() {
        // Content info is read back by book id, but the spine and manifest are read back by
        // product id 102. Unknown ids give empty maps, not null.
        db.saveBookContentInfo(BOOK, 102, "OEBPS/", "nav.xhtml", "toc.html", "<spine/>", "<manifest/>");
        HashMap<String, String> info = db.getBookContentInfo(BOOK);
        assertEquals("OEBPS/", info.get("opfPath"));
        assertEquals("nav.xhtml", info.get("tableOfContentEpub30File"));
        assertEquals("toc.html", info.get("tableOfContentHtml"));
        assertEquals("<spine/>", db.getSpineAndManifestContent(102).get("spineContent"));
        assertEquals("<manifest/>", db.getSpineAndManifestContent(102).get("manifestContent"));
        assertTrue(db.getBookContentInfo(3).isEmpty());
        assertTrue(db.getSpineAndManifestContent(103).isEmpty());

        db.addBookHtmlPage(page("ch1.xhtml", "<p>The <b>river</b> runs</p>", "The river runs"));
        db.addBookHtmlPage(page("ch2.xhtml", "<p>Old harbour</p>", "Old harbour"));
        // The search ignores case and runs over the markup-free text, so "RIVER" finds ch1 but
        // "b>", which appears only in the markup, finds nothing. With "r", both pages come back in
        // file-name order.
        assertEquals(Arrays.asList("ch1.xhtml"), fileNames(db.fetchBookHtmlPagesByBookId(BOOK, "RIVER")));
        assertEquals(Arrays.asList("ch2.xhtml"), fileNames(db.fetchBookHtmlPagesByBookIdAndChapters(BOOK, "harbour")));
        assertEquals(Arrays.asList("ch1.xhtml", "ch2.xhtml"), fileNames(db.fetchBookHtmlPagesByBookIdAndChapters(BOOK, "r")));
        assertTrue(db.fetchBookHtmlPagesByBookId(BOOK, "b>").isEmpty());
        // A chosen chapter is searched even when the word is not on its page.
        assertEquals("ch2.xhtml", db.fetchBookHtmlPagesByBookIdAndChapterName(BOOK, "river", "ch2.xhtml").getFileName());
        // A chapter that is not stored gives null.
        assertNull(db.fetchBookHtmlPagesByBookIdAndChapterName(BOOK, "river", "ch9.xhtml"));
        assertEquals("<p>Old harbour</p>", db.getCertainBookHtmlPage(BOOK, "ch2.xhtml").getBodyContent());

        BookStyleSheets sheet = new BookStyleSheets();
        sheet.setBookId(BOOK);
        sheet.setFilepath("css/book.css");
        sheet.setOriginalContent("p{}");
        db.addStyleSheet(sheet);
        assertEquals("css/book.css", db.getAllStyleSheetsForBook(BOOK).get(0).getFilepath());

        // The TOC comes back in the order it was saved, keeping each item's title, depth and href.
        db.saveTOC(BOOK, Arrays.asList(tocItem("One", "ch1.xhtml", 0, "1"), tocItem("One.1", "ch1.xhtml#a", 1, "0"),
                tocItem("Two", "ch2.xhtml", 0, "0")));
        ArrayList<TreeItem> toc = db.getTOC(BOOK);
        assertEquals(3, toc.size());
        assertEquals("One.1", toc.get(1).getTitle());
        assertEquals(1, toc.get(1).getDepth());
        assertEquals("ch2.xhtml", toc.get(2).getHrefValue());

        // One call removes the book's content info, pages, style sheets and TOC.
        db.deleteBookContent(BOOK);
        assertTrue(db.getBookContentInfo(BOOK).isEmpty());
        assertTrue(db.fetchBookHtmlPagesByBookIdAndChapters(BOOK, "r").isEmpty());
        assertTrue(db.getAllStyleSheetsForBook(BOOK).isEmpty());
        assertTrue(db.getTOC(BOOK).isEmpty());
    }

    @Test
    public void settingsAreUpsertedAndAccountRowKeepsSyncTime() {
        assertNull(db.getSetting(USER));
        // With no account row, the lookup gives an empty Accounts whose user id is 0, not null.
        assertEquals(0, db.fetchAccountById(USER).getUserId());
        saveAccount();

        // The second call overwrites the first, which is why only the later values are read back.
        // The font size is also copied onto the account row.
        db.updateUserSettings(USER, "#000000", 18, "#ffffff", 1, 0);
        db.updateUserSettings(USER, "#111111", 24, "#eeeeee", 2, 11);
        Settings s = db.getSetting(USER);
        assertEquals("#111111", s.getFontColor());
        assertEquals(24, s.getFontSize());
        assertEquals("#eeeeee", s.getBackgroundColor());
        assertEquals(2, s.getPageView());
        assertEquals(11, s.getLockScreen());
        Accounts account = db.fetchAccountById(USER);
        assertEquals("reader@example.com", account.getEmail());
        assertEquals(24, account.getFontSize());

        // The sync time is set by account id, and saving the same account again keeps the stored
        // timestamp rather than clearing it.
        assertNull(db.fetchAccount(USER).get(0).getTimestamp());
        db.updateSyncTime(ACCOUNT, "2024-05-01T10:00:00");
        saveAccount();
        assertEquals("2024-05-01T10:00:00", db.fetchAccount(USER).get(0).getTimestamp());
        assertEquals(ACCOUNT, db.fetchAccount(USER).get(0).getAccountId());

        // English and French categories are kept in separate lists in the order they were saved,
        // so "Roman" does not raise the English count above 2.
        db.saveCategoriesForOfflineMode("Fiction");
        db.saveCategoriesForOfflineMode("History");
        db.saveCategoriesForOfflineModeFrench("Roman");
        assertEquals("History", db.getCategoriesOffline().get(1).getName());
        assertEquals(2, db.getCategoriesOffline().size());
        assertEquals("Roman", db.getCategoriesOfflineFrench().get(0).getName());
    }

    /**
     * Only the user id, the account id and the email are set; every other account field keeps its
     * default.
     */
    private void saveAccount() {
        Accounts account = new Accounts();
        account.setUserId(USER);
        account.setAccountId(ACCOUNT);
        account.setEmail("reader@example.com");
        db.saveAccount(account);
    }

    private static BookHtmlPages page(String fileName, String body, String bodyWithout) {
        BookHtmlPages page = new BookHtmlPages();
        page.setBookId(BOOK);
        page.setFileName(fileName);
        page.setBodyContent(body);
        // The search assertions depend on this markup-free copy of the body.
        page.setBodyContentWithout(bodyWithout);
        return page;
    }

    private static TreeItem tocItem(String title, String href, int depth, String hasChild) {
        TreeItem item = new TreeItem();
        item.setTitle(title);
        item.setHrefValue(href);
        item.setDepth(depth);
        // hasChild is a string flag, "1" or "0".
        item.setHasChild(hasChild);
        return item;
    }

    /**
     * The page order is preserved, so assertions that compare these lists also check the order.
     */
    private static List<String> fileNames(List<BookHtmlPages> pages) {
        List<String> names = new ArrayList<>();
        for (BookHtmlPages p : pages) {
            names.add(p.getFileName());
        }
        return names;
    }
}
