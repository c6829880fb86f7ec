/*
 * Keeps the reader's local data in one SQLite database, reached through one helper per application
 * context that getInstance hands out. The query and write methods get the database through db(),
 * which opens it lazily and reopens it once closed, so callers need not call open() or create()
 * first. create() only turns an opening failure into an IOException. Writes fill ContentValues and
 * then insert, replace, update by key, or update and insert only when no row changed. Reads run a
 * query, copy each Cursor row into a model object by column name and close the cursor in a finally
 * block. Markings and histories are matched by book id and sync guid, account books by account,
 * book and the active flag, and the OWNER clause lets a user id reach rows stored under either the
 * user id or the user's account id.
 */
package ca.dalviro.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.AccountSyncModel;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.model.EPubActivityHistories;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.Settings;
import ca.dalviro.android.model.TreeItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The local SQLite store: books, the user's account books, markings (highlights, bookmarks, notes;
 * type 4 is a note), reading histories, accounts and settings, the content of downloaded books
 * (pages, style sheets, table of contents, opf path, spine and manifest) and the category names
 * kept for offline mode. The schema is created here on first use. Flags synced with the server
 * (syncIsRemoved, oldVersion) are kept as the strings "true"/"false" the callers pass.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file. A new file
     * gets onCreate; an existing file with a lower stored version gets onUpgrade, so a schema
     * change needs both a higher number here and the matching steps there.
     */
    private static final String DATABASE_NAME = "csa.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Table names are joined into the SQL text rather than bound as arguments, because SQLite
     * binds only values. They must stay plain identifiers that match the CREATE TABLE statements
     * in onCreate.
     */
    private static final String TABLE_BOOKS = "Books";
    private static final String TABLE_ACCOUNT_BOOKS = "AccountBooks";
    private static final String TABLE_MARKINGS = "Markings";
    private static final String TABLE_HISTORIES = "EPubActivityHistories";
    private static final String TABLE_ACCOUNTS = "Accounts";
    private static final String TABLE_SETTINGS = "Settings";
    private static final String TABLE_PAGES = "BookHtmlPages";
    private static final String TABLE_STYLE_SHEETS = "BookStyleSheets";
    private static final String TABLE_TOC = "TableOfContents";
    private static final String TABLE_CONTENT_INFO = "BookContentInfo";
    private static final String TABLE_CATEGORIES = "OfflineCategories";

    /**
     * The rows of a user among the markings and histories: the reader writes them under the user id,
     * the server's rows come under the user's account id. Takes the user id twice.
     */
    private static final String OWNER = "accountId IN (?, (SELECT a.accountId FROM " + TABLE_ACCOUNTS
            + " a WHERE a.userId = ?))";

    /**
     * Read and replaced only inside the synchronized getInstance, so two threads asking at once
     * get the same helper.
     */
    private static DatabaseHelper sInstance;

    /**
     * The context the helper was built on; getInstance compares it by identity to decide whether
     * the cached helper can be reused.
     */
    private final Context appContext;
    /**
     * Cached handle set by open(); null until the first data call, and replaced whenever it is
     * found closed.
     */
    private SQLiteDatabase database;

    /**
     * Private so that helpers come only from getInstance, which keeps one per application context.
     */
    private DatabaseHelper(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application context: a call with another application context (a new
     * Application, as each Robolectric test has) gets a new helper on that context's files.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        // When getApplicationContext() gives null, the context passed in is used itself, so the
        // identity check below still has a value to compare.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The check is by reference, not equals. For example, a first call under application A
        // builds a helper; a call under application B replaces sInstance; a later call under A
        // builds yet another helper, because only the last one is kept.
        if (sInstance == null || sInstance.appContext != app) {
            sInstance = new DatabaseHelper(app);
        }
        return sInstance;
    }

    /**
     * Creates the database file and its tables when they do not exist yet.
     */
    public void create() throws IOException {
        // getWritableDatabase opens or creates the file and, for a new file, runs onCreate before
        // it returns.
        try {
            getWritableDatabase();
        } catch (RuntimeException e) {
            throw new IOException("Cannot create the database " + DATABASE_NAME, e);
        }
    }

    /**
     * Synchronized so that two threads do not both open and assign database. The isOpen check
     * means a database closed elsewhere is reopened on the next call instead of being used closed.
     */
    public synchronized void open() {
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
    }

    /**
     * Each query and write method obtains the database here, so no method needs open() to have
     * been called before it.
     */
    private SQLiteDatabase db() {
        open();
        return database;
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction when the file is new, so if any statement
     * throws, none of the tables or indexes are kept.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // booksId is a key the callers supply (addBookToMyBooks), not one generated here. As an
        // INTEGER PRIMARY KEY it is the row's rowid. featured is text that getFeaturedBookOffline
        // compares with 'true'.
        db.execSQL("CREATE TABLE " + TABLE_BOOKS + " (booksId INTEGER PRIMARY KEY, productId INTEGER, "
                + "title TEXT, author TEXT, cover TEXT, version TEXT, publisher TEXT, descriptionBook TEXT, "
                + "parent TEXT, bookVersion TEXT, fileSize INTEGER, datePurchased TEXT, "
                + "isDownloaded INTEGER NOT NULL DEFAULT 0, downloadedOnDevice INTEGER NOT NULL DEFAULT 0, "
                + "lastHistoryActivityDate TEXT, featured TEXT)");
        // account holds the user id, as addToAccountBooks stores it. active is 1 for the current
        // row and 0 once deleteOldVersionBookFromAccount retires it. The NOT NULL defaults let
        // inserts leave the counters and flags out.
        db.execSQL("CREATE TABLE " + TABLE_ACCOUNT_BOOKS + " (accountBookId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "account INTEGER NOT NULL, book INTEGER NOT NULL, accountApplicationId INTEGER, "
                + "dateAddedToMyBooks TEXT, isDownloaded INTEGER NOT NULL DEFAULT 0, lastHistoryActivityDate TEXT, "
                + "accountCodeId INTEGER, startDate TEXT, endDate TEXT, expiredSeen INTEGER NOT NULL DEFAULT 0, "
                + "numberOfDownloads INTEGER NOT NULL DEFAULT 0, renewAfterExpire INTEGER NOT NULL DEFAULT 0, "
                + "active INTEGER NOT NULL DEFAULT 1)");
        // markingsId is local, and serverId is the server's id that saveBookMarkings stores.
        // syncIsRemoved and oldVersion are text flags that default to 'false' and are compared as
        // strings, never as booleans.
        db.execSQL("CREATE TABLE " + TABLE_MARKINGS + " (markingsId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "serverId INTEGER, accountId INTEGER, bookId INTEGER, charIndexStart INTEGER, charIndexEnd INTEGER, "
                + "type INTEGER, textLength INTEGER, isMarkedForDeletion INTEGER NOT NULL DEFAULT 0, syncGuid TEXT, "
                + "groupId TEXT, content TEXT, chapter TEXT, chapterId TEXT, section TEXT, subsection1 TEXT, "
                + "subsection2 TEXT, note TEXT, color TEXT, sectionOuterHtml TEXT, sectionParentOuterHtml TEXT, "
                + "sectionInnerHtml TEXT, timeStamp TEXT, syncIsRemoved TEXT NOT NULL DEFAULT 'false', "
                + "ignoreParentChildRelationship TEXT, oldVersion TEXT NOT NULL DEFAULT 'false')");
        // Unlike markings, serverId is TEXT here, which is why saveEPubActivityHistories converts
        // the server's int id with String.valueOf before storing it.
        db.execSQL("CREATE TABLE " + TABLE_HISTORIES + " (ePubActivityHistoryId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "serverId TEXT, accountId INTEGER, bookId INTEGER, syncGuid TEXT, groupId TEXT, chapter TEXT, "
                + "chapterId TEXT, content TEXT, actionType INTEGER, timestamp TEXT, productVersion TEXT, "
                + "contentToUpdate TEXT, syncIsRemoved TEXT NOT NULL DEFAULT 'false')");
        // userId is the key. accountId is the server account that OWNER and updateSyncTime look
        // up. lastSyncTimestamp is written only by updateSyncTime; saveAccount leaves it out of
        // its values.
        db.execSQL("CREATE TABLE " + TABLE_ACCOUNTS + " (userId INTEGER PRIMARY KEY, accountId INTEGER, "
                + "email TEXT, firstName TEXT, lastName TEXT, pageView INTEGER, "
                + "fontSize INTEGER, backgroundColor TEXT, fontColor TEXT, referenceMapWidth INTEGER, "
                + "tableOfContentWidth INTEGER, searchResultWidth INTEGER, lastSyncTimestamp TEXT)");
        // One row per user, keyed on userId, so updateUserSettings replaces the whole row each
        // time.
        db.execSQL("CREATE TABLE " + TABLE_SETTINGS + " (userId INTEGER PRIMARY KEY, fontColor TEXT, "
                + "fontSize INTEGER, backgroundColor TEXT, pageView INTEGER, lockScreen INTEGER)");
        // bodyContentWithout is the column the word search in pages() scans. The other body
        // columns are stored and read back but never searched.
        db.execSQL("CREATE TABLE " + TABLE_PAGES + " (bookHtmlPageId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "bookId INTEGER NOT NULL, fileName TEXT, fullFileName TEXT, fileNameSuffix TEXT, htmlPageTitle TEXT, "
                + "relativePathFromOpfFile TEXT, depth INTEGER, nextChapter TEXT, bodyContent TEXT, "
                + "bodyContentForTiny TEXT, bodyContentWithout TEXT, content TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_STYLE_SHEETS + " (bookStyleSheetID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "bookId INTEGER NOT NULL, title TEXT, filepath TEXT, originalContent TEXT, modifiedContent TEXT)");
        // The tree is stored flat. position keeps saveTOC's list order, and depth and hasChild
        // carry the nesting, which getTOC leaves to its callers to rebuild.
        db.execSQL("CREATE TABLE " + TABLE_TOC + " (tocId INTEGER PRIMARY KEY AUTOINCREMENT, bookId INTEGER NOT NULL, "
                + "position INTEGER NOT NULL, title TEXT, hrefValue TEXT, depth INTEGER, hasChild TEXT)");
        // bookId is the key, so each book has one content row and saveBookContentInfo's replace
        // overwrites it. productId is not unique, which getSpineAndManifestContent has to settle.
        db.execSQL("CREATE TABLE " + TABLE_CONTENT_INFO + " (bookId INTEGER PRIMARY KEY, productId INTEGER, "
                + "opfPath TEXT, tableOfContentEpub30File TEXT, tableOfContentHtml TEXT, spineContent TEXT, "
                + "manifestContent TEXT)");
        // The AUTOINCREMENT id records save order, which categories() sorts by. language holds
        // "en" or "fr", as the four public category methods pass.
        db.execSQL("CREATE TABLE " + TABLE_CATEGORIES + " (categoryId INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "language TEXT NOT NULL, name TEXT)");
        // The indexes follow the WHERE clauses used most: account books by account and book,
        // markings and histories by bookId and syncGuid (updateMarkingRow and updateHistoryRow),
        // pages by bookId and fileName.
        db.execSQL("CREATE INDEX AccountBooksByAccount ON " + TABLE_ACCOUNT_BOOKS + " (account, book)");
        db.execSQL("CREATE INDEX MarkingsByBook ON " + TABLE_MARKINGS + " (bookId, syncGuid)");
        db.execSQL("CREATE INDEX HistoriesByBook ON " + TABLE_HISTORIES + " (bookId, syncGuid)");
        db.execSQL("CREATE INDEX PagesByBook ON " + TABLE_PAGES + " (bookId, fileName)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }

    // ---------------------------------------------------------------------------------------------
    // Books

    public boolean checkIfBookExists(int bookId) {
        // rawQuery binds only strings, so args turns the int into its decimal text. Any row makes
        // exists return true.
        return exists("SELECT 1 FROM " + TABLE_BOOKS + " WHERE booksId = ?", args(bookId));
    }

    /**
     * productId is an Integer so that null stores SQL NULL, which toBook and getProductIdForBookId
     * then keep apart from a real id.
     */
    public void addBookToMyBooks(int bookId, Integer productId, String title, String author, String cover,
                                 String version, String publisher, String description, String parent,
                                 String bookVersion, long fileSize, String datePurchased, int isDownloaded) {
        ContentValues v = new ContentValues();
        v.put("booksId", bookId);
        v.put("productId", productId);
        v.put("title", title);
        v.put("author", author);
        v.put("cover", cover);
        v.put("version", version);
        v.put("publisher", publisher);
        v.put("descriptionBook", description);
        v.put("parent", parent);
        v.put("bookVersion", bookVersion);
        v.put("fileSize", fileSize);
        v.put("datePurchased", datePurchased);
        v.put("isDownloaded", isDownloaded);
        // CONFLICT_REPLACE deletes a stored row with the same booksId and inserts this one.
        // Columns not put in v go back to their defaults or NULL: a book with downloadedOnDevice 1
        // that is added again reads 0, and its featured and lastHistoryActivityDate become NULL.
        db().insertWithOnConflict(TABLE_BOOKS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored book, or an empty Books (id 0) when there is none, so that callers comparing ids
     * skip it.
     */
    public Books bookById(int bookId) {
        Books book = singleBook("SELECT * FROM " + TABLE_BOOKS + " WHERE booksId = ?", String.valueOf(bookId));
        return book != null ? book : new Books();
    }

    /** Null when no book has that title. */
    public Books getBookByTitle(String title) {
        // Several books can share a title. ORDER BY booksId LIMIT 1 always returns the one with
        // the lowest id, so repeated calls agree.
        return singleBook("SELECT * FROM " + TABLE_BOOKS + " WHERE title = ? ORDER BY booksId LIMIT 1", title);
    }

    /**
     * The user's account book with the latest reading activity, or null when none was read.
     */
    public Books getLastReadBook(int userId) {
        // The join keeps only books the user has an active account-book row for. Rows with a NULL
        // or empty date are left out. The dates are ordered as text, so the stored format decides
        // which one counts as latest.
        return singleBook("SELECT b.* FROM " + TABLE_BOOKS + " b JOIN " + TABLE_ACCOUNT_BOOKS + " ab ON ab.book = b.booksId"
                        + " WHERE ab.account = ? AND ab.active = 1 AND ab.lastHistoryActivityDate IS NOT NULL"
                        + " AND ab.lastHistoryActivityDate <> '' ORDER BY ab.lastHistoryActivityDate DESC LIMIT 1",
                String.valueOf(userId));
    }

    /** Null when the book is unknown. */
    public Integer getProductIdForBookId(int bookId) {
        Cursor c = db().rawQuery("SELECT productId FROM " + TABLE_BOOKS + " WHERE booksId = ?", args(bookId));
        try {
            // A NULL column gives null instead of the 0 that getInt would return, so a book
            // without a product id differs from one whose product id is 0.
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Writes only the shared book row. The per-user flag in AccountBooks is set through
     * updateDownloadTag.
     */
    public void updateDownloadTagonDevice(int tag, int bookId) {
        ContentValues v = new ContentValues();
        v.put("downloadedOnDevice", tag);
        db().update(TABLE_BOOKS, v, "booksId = ?", args(bookId));
    }

    /** 1 when the book's files are on this device, else 0. */
    public int checkIfIsDownloadedOnDevice(int bookId) {
        // intQuery returns the fallback 0 both when the book row is missing and when its column is
        // NULL.
        return intQuery("SELECT downloadedOnDevice FROM " + TABLE_BOOKS + " WHERE booksId = ?", 0, bookId);
    }

    /** The book row is shared by the users of the device; userId names who read it. */
    public void updateBooksLastHistoryActivityDate(int bookId, int userId, String timestamp) {
        ContentValues v = new ContentValues();
        v.put("lastHistoryActivityDate", timestamp);
        // The WHERE clause has only booksId, so the row changes for whichever user read the book
        // last.
        db().update(TABLE_BOOKS, v, "booksId = ?", args(bookId));
    }

    /**
     * Featured books kept for offline mode, in the order they were stored.
     */
    public List<Books> getFeaturedBookOffline() {
        List<Books> books = new ArrayList<>();
        // booksId is an INTEGER PRIMARY KEY and so is the rowid itself; ordering by rowid
        // therefore lists the featured books by ascending booksId.
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_BOOKS + " WHERE featured = 'true' ORDER BY rowid", null);
        try {
            while (c.moveToNext()) {
                books.add(toBook(c));
            }
        } finally {
            c.close();
        }
        return books;
    }

    // ---------------------------------------------------------------------------------------------
    // Book content

    /**
     * Stores where the book's opf file and table of contents are, and its spine and manifest,
     * replacing what was stored for the book before.
     */
    public void saveBookContentInfo(int bookId, int productId, String opfPath, String tableOfContentEpub30File,
                                    String tableOfContentHtml, String spineContent, String manifestContent) {
        ContentValues v = new ContentValues();
        v.put("bookId", bookId);
        v.put("productId", productId);
        v.put("opfPath", opfPath);
        v.put("tableOfContentEpub30File", tableOfContentEpub30File);
        v.put("tableOfContentHtml", tableOfContentHtml);
        v.put("spineContent", spineContent);
        v.put("manifestContent", manifestContent);
        // The replace is keyed on bookId. Saving the same book again drops its earlier spine,
        // manifest and paths entirely, including any column passed as null now.
        db().insertWithOnConflict(TABLE_CONTENT_INFO, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keys tableOfContentEpub30File, tableOfContentHtml and opfPath; an empty map when the book has
     * no stored content.
     */
    public HashMap<String, String> getBookContentInfo(Integer bookId) {
        // The map gets keys only when a row exists, so callers must expect get() to return null
        // for every key of an unknown book.
        HashMap<String, String> info = new HashMap<>();
        Cursor c = db().rawQuery("SELECT tableOfContentEpub30File, tableOfContentHtml, opfPath FROM "
                + TABLE_CONTENT_INFO + " WHERE bookId = ?", args(bookId));
        try {
            if (c.moveToFirst()) {
                info.put("tableOfContentEpub30File", c.getString(0));
                info.put("tableOfContentHtml", c.getString(1));
                info.put("opfPath", c.getString(2));
            }
        } finally {
            c.close();
        }
        return info;
    }

    /**
     * Keys spineContent and manifestContent; an empty map when the product has no stored content.
     */
    public HashMap<String, String> getSpineAndManifestContent(Integer productId) {
        HashMap<String, String> content = new HashMap<>();
        // Several books can carry the same productId. ORDER BY bookId DESC LIMIT 1 takes the
        // highest book id: with book ids 12 and 30 both under product 5, the row of book 30
        // answers.
        Cursor c = db().rawQuery("SELECT spineContent, manifestContent FROM " + TABLE_CONTENT_INFO
                + " WHERE productId = ? ORDER BY bookId DESC LIMIT 1", args(productId));
        try {
            if (c.moveToFirst()) {
                content.put("spineContent", c.getString(0));
                content.put("manifestContent", c.getString(1));
            }
        } finally {
            c.close();
        }
        return content;
    }

    /**
     * A plain insert with no unique key. Adding the same file twice stores two rows, and the file
     * lookups below then return the earlier one, since pages() orders by id.
     */
    public void addBookHtmlPage(BookHtmlPages page) {
        ContentValues v = new ContentValues();
        v.put("bookId", page.getBookId());
        v.put("fileName", page.getFileName());
        v.put("fullFileName", page.getFullFileName());
        v.put("fileNameSuffix", page.getFileNameSuffix());
        v.put("htmlPageTitle", page.getHtmlPageTitle());
        v.put("relativePathFromOpfFile", page.getRelativePathFromOpfFile());
        v.put("depth", page.getDepth());
        v.put("nextChapter", page.getNextChapter());
        v.put("bodyContent", page.getBodyContent());
        v.put("bodyContentForTiny", page.getBodyContentForTiny());
        v.put("bodyContentWithout", page.getBodyContentWithout());
        v.put("content", page.getContent());
        db().insert(TABLE_PAGES, null, v);
    }

    /** The page stored under that file name (as the table of contents links it), or null. */
    public BookHtmlPages getCertainBookHtmlPage(int bookId, String fileName) {
        // Passing null as the word turns off the text filter in pages(), so this is a plain lookup
        // by file name.
        List<BookHtmlPages> pages = pages("bookId = ? AND fileName = ?", new String[]{String.valueOf(bookId), fileName}, null);
        return pages.isEmpty() ? null : pages.get(0);
    }

    /**
     * The book's pages whose text without tags contains the word (ignoring case, as
     * ContentSearchOperations.findIndexes looks for it), in the order they were stored.
     */
    public List<BookHtmlPages> fetchBookHtmlPagesByBookId(int bookId, String word) {
        // The case-insensitive match runs in Java after the query, so every page of the book is
        // read from the database and filtered row by row.
        return pages("bookId = ?", args(bookId), word);
    }

    /** The same search over the book's chapters, in reading (stored) order. */
    public List<BookHtmlPages> fetchBookHtmlPagesByBookIdAndChapters(int bookId, String word) {
        // Runs the same query and filter as fetchBookHtmlPagesByBookId; the two differ only in
        // name.
        return pages("bookId = ?", args(bookId), word);
    }

    /**
     * The page of that file, null when the book has none; the callers look for the word in it
     * (GlobalSearchActivity searches the chosen chapter even when the word is not on its page).
     */
    public BookHtmlPages fetchBookHtmlPagesByBookIdAndChapterName(int bookId, String word, String fileName) {
        List<BookHtmlPages> pages = pages("bookId = ? AND fileName = ?", new String[]{String.valueOf(bookId), fileName}, null);
        return pages.isEmpty() ? null : pages.get(0);
    }

    public void addStyleSheet(BookStyleSheets sheet) {
        ContentValues v = new ContentValues();
        v.put("bookId", sheet.getBookId());
        v.put("title", sheet.getTitle());
        v.put("filepath", sheet.getFilepath());
        v.put("originalContent", sheet.getOriginalContent());
        v.put("modifiedContent", sheet.getModifiedContent());
        // Plain insert: storing a book's style sheets again without deleteBookContent leaves two
        // copies, and getAllStyleSheetsForBook returns both.
        db().insert(TABLE_STYLE_SHEETS, null, v);
    }

    public List<BookStyleSheets> getAllStyleSheetsForBook(int bookId) {
        List<BookStyleSheets> sheets = new ArrayList<>();
        // Ordering by the AUTOINCREMENT id returns the sheets in the order they were added, which
        // is the order callers get them in.
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_STYLE_SHEETS + " WHERE bookId = ? ORDER BY bookStyleSheetID",
                args(bookId));
        try {
            while (c.moveToNext()) {
                BookStyleSheets sheet = new BookStyleSheets();
                sheet.setBookStyleSheetID(getInt(c, "bookStyleSheetID"));
                sheet.setBookId(getInt(c, "bookId"));
                sheet.setTitle(getString(c, "title"));
                sheet.setFilepath(getString(c, "filepath"));
                sheet.setOriginalContent(getString(c, "originalContent"));
                sheet.setModifiedContent(getString(c, "modifiedContent"));
                sheets.add(sheet);
            }
        } finally {
            c.close();
        }
        return sheets;
    }

    /**
     * Replaces the book's table of contents with the given flat list (as
     * ContentChaptersOperations.extractTocTree gives it: each entry followed by its children).
     */
    public void saveTOC(int bookId, List<TreeItem> toc) {
        // Delete and inserts share one transaction. If any insert throws, endTransaction runs
        // without setTransactionSuccessful, everything rolls back, and the book keeps its previous
        // table of contents.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete(TABLE_TOC, "bookId = ?", args(bookId));
            for (int i = 0; i < toc.size(); i++) {
                TreeItem item = toc.get(i);
                ContentValues v = new ContentValues();
                v.put("bookId", bookId);
                // The list index becomes the stored position: for [Chapter 1, Section 1.1, Chapter
                // 2] the positions are 0, 1 and 2, so getTOC returns the same order.
                v.put("position", i);
                v.put("title", item.getTitle());
                v.put("hrefValue", item.getHrefValue());
                v.put("depth", item.getDepth());
                v.put("hasChild", item.getHasChild());
                db.insert(TABLE_TOC, null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The book's table of contents in stored order; empty when none is stored. */
    public ArrayList<TreeItem> getTOC(int bookId) {
        ArrayList<TreeItem> toc = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_TOC + " WHERE bookId = ? ORDER BY position", args(bookId));
        try {
            while (c.moveToNext()) {
                TreeItem item = new TreeItem();
                item.setBookId(getInt(c, "bookId"));
                item.setTitle(getString(c, "title"));
                item.setHrefValue(getString(c, "hrefValue"));
                item.setDepth(getInt(c, "depth"));
                item.setHasChild(getString(c, "hasChild"));
                // Each entry gets an empty children list. The hierarchy lives only in depth and
                // hasChild, so the list comes back as flat as saveTOC stored it.
                item.setChildren(new ArrayList<TreeItem>());
                toc.add(item);
            }
        } finally {
            c.close();
        }
        return toc;
    }

    /** Removes a deleted book's pages, style sheets, table of contents and content info. */
    public void deleteBookContent(int bookId) {
        // The four deletes commit together or not at all. The book row, account books, markings
        // and histories are left in place.
        SQLiteDatabase db = db();
        String[] whereArgs = args(bookId);
        db.beginTransaction();
        try {
            db.delete(TABLE_PAGES, "bookId = ?", whereArgs);
            db.delete(TABLE_STYLE_SHEETS, "bookId = ?", whereArgs);
            db.delete(TABLE_TOC, "bookId = ?", whereArgs);
            db.delete(TABLE_CONTENT_INFO, "bookId = ?", whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Account books (the user's books; only active rows count, an old version's row is inactive)

    public boolean checkIfBookExistsInAccount(int bookId, int userId) {
        // active = 1 keeps a retired old-version row from counting as the user still owning the
        // book.
        return exists("SELECT 1 FROM " + TABLE_ACCOUNT_BOOKS + " WHERE book = ? AND account = ? AND active = 1",
                args(bookId, userId));
    }

    /**
     * The account column receives userId. There is no unique key on account and book, so a second
     * call adds a second active row for the same pair.
     */
    public void addToAccountBooks(String dateAdded, int accountApplicationId, int bookId, int userId, int isDownloaded,
                                  Integer accountCodeId, String lastHistoryActivityDate, String startDate,
                                  String endDate) {
        ContentValues v = new ContentValues();
        v.put("dateAddedToMyBooks", dateAdded);
        v.put("accountApplicationId", accountApplicationId);
        v.put("book", bookId);
        v.put("account", userId);
        v.put("isDownloaded", isDownloaded);
        v.put("accountCodeId", accountCodeId);
        v.put("lastHistoryActivityDate", lastHistoryActivityDate);
        v.put("startDate", startDate);
        v.put("endDate", endDate);
        // Set explicitly even though the column defaults to 1, so the row is active whatever the
        // schema default.
        v.put("active", 1);
        db().insert(TABLE_ACCOUNT_BOOKS, null, v);
    }

    /** Never null: an empty list when the user has no active account book. */
    public List<AccountBooks> getActiveAccountBooks(int userId) {
        List<AccountBooks> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_ACCOUNT_BOOKS + " WHERE account = ? AND active = 1"
                + " ORDER BY accountBookId", args(userId));
        try {
            while (c.moveToNext()) {
                // Cursor.getInt reads a NULL accountCodeId or date column's absence as 0, so a
                // book added without an account code comes back with accountCodeId 0.
                AccountBooks ab = new AccountBooks(getInt(c, "accountBookId"), getString(c, "dateAddedToMyBooks"),
                        getInt(c, "isDownloaded"), getString(c, "lastHistoryActivityDate"), getInt(c, "book"),
                        getInt(c, "account"), getInt(c, "accountCodeId"), getString(c, "startDate"),
                        getString(c, "endDate"), getInt(c, "expiredSeen"));
                ab.setNumberOfDownloads(getInt(c, "numberOfDownloads"));
                list.add(ab);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The downloaded flag of the user's account book; 0 when there is none. */
    public int checkIfIsDownloaded(int bookId, int userId) {
        return accountBookInt("isDownloaded", userId, bookId);
    }

    public void updateDownloadTag(int userId, int bookId, int tag) {
        ContentValues v = new ContentValues();
        v.put("isDownloaded", tag);
        updateAccountBook(v, userId, bookId);
    }

    /** The book's files left the device: its book row is no longer downloaded. */
    public void updateIsDownloadedForBook(int userId, int bookId) {
        // Clears both download flags on the shared book row. The user's account-book flag is left
        // to updateDownloadTag.
        ContentValues v = new ContentValues();
        v.put("isDownloaded", 0);
        v.put("downloadedOnDevice", 0);
        db().update(TABLE_BOOKS, v, "booksId = ?", args(bookId));
    }

    public int getDownloadCountForBook(int userId, int bookId) {
        return accountBookInt("numberOfDownloads", userId, bookId);
    }

    public void updateDownloadCountForBook(int userId, int bookId, int count) {
        ContentValues v = new ContentValues();
        v.put("numberOfDownloads", count);
        updateAccountBook(v, userId, bookId);
    }

    public void updateAccountBooksDatePurchased(int bookId, int userId, String date) {
        ContentValues v = new ContentValues();
        v.put("dateAddedToMyBooks", date);
        updateAccountBook(v, userId, bookId);
    }

    public void updateAccountBooksHistoryActivityDate(int bookId, int userId, String date) {
        ContentValues v = new ContentValues();
        v.put("lastHistoryActivityDate", date);
        updateAccountBook(v, userId, bookId);
    }

    /** Sets the access period of the user's account book bought with that account code. */
    public void updateAccountBookWithStartAndEndDate(int userId, int accountCodeId, String startDate, String endDate) {
        ContentValues v = new ContentValues();
        v.put("startDate", startDate);
        v.put("endDate", endDate);
        // The row is found by account code rather than by book, so every active row of the user
        // with that accountCodeId gets the new period.
        db().update(TABLE_ACCOUNT_BOOKS, v, "account = ? AND accountCodeId = ? AND active = 1", args(userId, accountCodeId));
    }

    /** The old version's row stops counting (inactive) before the new code's row is added. */
    public void deleteOldVersionBookFromAccount(int bookId, int userId) {
        ContentValues v = new ContentValues();
        v.put("active", 0);
        // The row is kept with active 0 rather than deleted. Every reader and writer here filters
        // on active = 1, so from then on the row is neither found nor changed.
        updateAccountBook(v, userId, bookId);
    }

    public int getRenewAfterExpire(int userId, int bookId) {
        return accountBookInt("renewAfterExpire", userId, bookId);
    }

    public void updateRenewAfterExpired(int userId, int bookId, int value) {
        ContentValues v = new ContentValues();
        v.put("renewAfterExpire", value);
        updateAccountBook(v, userId, bookId);
    }

    private void updateAccountBook(ContentValues v, int userId, int bookId) {
        // Changes every active row of the user and book, so duplicates created by
        // addToAccountBooks all get the same values.
        db().update(TABLE_ACCOUNT_BOOKS, v, "account = ? AND book = ? AND active = 1", args(userId, bookId));
    }

    private int accountBookInt(String column, int userId, int bookId) {
        // column is joined into the SQL, so only the fixed column names of this class are passed.
        // With duplicate active rows, DESC LIMIT 1 reads the newest one. With no row, 0 is
        // returned.
        return intQuery("SELECT " + column + " FROM " + TABLE_ACCOUNT_BOOKS
                + " WHERE account = ? AND book = ? AND active = 1 ORDER BY accountBookId DESC LIMIT 1", 0, userId, bookId);
    }

    // ---------------------------------------------------------------------------------------------
    // Markings: a marking is known by its book and sync guid.

    /** Whether the user has that marking in that chapter with the given syncIsRemoved flag. */
    public boolean checkIfMarkingExists(int bookId, int userId, String chapterId, String syncGuid, String syncIsRemoved) {
        // Placeholders are bound in order: bookId, then the user id twice for OWNER, then
        // chapterId, syncGuid and syncIsRemoved. The flag is compared as text, so "true" and
        // "True" are different values.
        return exists("SELECT 1 FROM " + TABLE_MARKINGS + " WHERE bookId = ? AND " + OWNER + " AND chapterId = ?"
                + " AND syncGuid = ? AND syncIsRemoved = ?", String.valueOf(bookId), String.valueOf(userId),
                String.valueOf(userId), chapterId, syncGuid, syncIsRemoved);
    }

    public void addMarking(int bookId, int userId, int charIndexEnd, int charIndexStart, int type, String section,
                           String chapter, String selectionOuterHtml, String chapterId, String subsection1,
                           String selectionInnerHtml, String subsection2, String syncGuid, String timestamp,
                           String syncIsRemoved, String content, int isMarkedForDeletion, int textLength,
                           String selectionParentOuterHtml, String groupId, String oldVersion) {
        // markingValues fills the columns shared by every marking write. The owner is stored as
        // the user id, which OWNER matches on its first placeholder.
        ContentValues v = markingValues(bookId, charIndexEnd, charIndexStart, type, section, chapter, selectionOuterHtml,
                chapterId, subsection1, selectionInnerHtml, subsection2, timestamp, content);
        v.put("accountId", userId);
        v.put("syncGuid", syncGuid);
        v.put("syncIsRemoved", syncIsRemoved);
        v.put("isMarkedForDeletion", isMarkedForDeletion);
        v.put("textLength", textLength);
        v.put("sectionParentOuterHtml", selectionParentOuterHtml);
        v.put("groupId", groupId);
        v.put("oldVersion", oldVersion);
        db().insert(TABLE_MARKINGS, null, v);
    }

    /**
     * The row is found by book and sync guid alone. Neither userId nor accountId is written, so
     * the owner stays as first inserted.
     */
    public void updateMarking(int bookId, int userId, int charIndexEnd, int charIndexStart, int type, String section,
                              String chapter, String selectionOuterHtml, String chapterId, String subsection1,
                              String selectionInnerHtml, String subsection2, String syncGuid, String timestamp,
                              String content, int textLength, String selectionParentOuterHtml, String syncIsRemoved,
                              String groupId, String oldVersion) {
        ContentValues v = markingValues(bookId, charIndexEnd, charIndexStart, type, section, chapter, selectionOuterHtml,
                chapterId, subsection1, selectionInnerHtml, subsection2, timestamp, content);
        v.put("textLength", textLength);
        v.put("sectionParentOuterHtml", selectionParentOuterHtml);
        v.put("syncIsRemoved", syncIsRemoved);
        v.put("groupId", groupId);
        v.put("oldVersion", oldVersion);
        // Updates every row of the book with that sync guid; guids are expected to be unique
        // within a book.
        updateMarkingRow(v, bookId, syncGuid);
    }

    /**
     * A note stores color and note but not textLength or sectionParentOuterHtml, which stay NULL
     * for it.
     */
    public void addNote(int bookId, int userId, int charIndexEnd, int charIndexStart, int type, String section,
                        String chapter, String selectionOuterHtml, String chapterId, String subsection1,
                        String selectionInnerHtml, String subsection2, String syncGuid, String timestamp,
                        String syncIsRemoved, String content, int isMarkedForDeletion, String color, String note,
                        String oldVersion) {
        ContentValues v = markingValues(bookId, charIndexEnd, charIndexStart, type, section, chapter, selectionOuterHtml,
                chapterId, subsection1, selectionInnerHtml, subsection2, timestamp, content);
        v.put("accountId", userId);
        v.put("syncGuid", syncGuid);
        v.put("syncIsRemoved", syncIsRemoved);
        v.put("isMarkedForDeletion", isMarkedForDeletion);
        v.put("color", color);
        v.put("note", note);
        v.put("oldVersion", oldVersion);
        db().insert(TABLE_MARKINGS, null, v);
    }

    public void updateNote(int bookId, int userId, int charIndexEnd, int charIndexStart, int type, String section,
                           String chapter, String selectionOuterHtml, String chapterId, String subsection1,
                           String selectionInnerHtml, String subsection2, String syncGuid, String timestamp,
                           String content, String color, String note, String oldVersion) {
        ContentValues v = markingValues(bookId, charIndexEnd, charIndexStart, type, section, chapter, selectionOuterHtml,
                chapterId, subsection1, selectionInnerHtml, subsection2, timestamp, content);
        // Removing the key leaves the column out of the UPDATE, so the stored chapter stays.
        // Putting null would have cleared it.
        if (chapter == null) {
            // An edited note comes without its chapter (UpdateNote): the stored one stays.
            v.remove("chapter");
        }
        v.put("color", color);
        v.put("note", note);
        v.put("oldVersion", oldVersion);
        updateMarkingRow(v, bookId, syncGuid);
    }

    /** A marking received from the server (SyncHelperMethods.createOrUpdateMarking). */
    public void addMarkingAfterSync(int bookId, int accountId, int charIndexEnd, int charIndexStart, int type,
                                    String groupId, String chapter, String selectionOuterHtml, String chapterId,
                                    String selectionInnerHtml, String syncGuid, String timestamp, String syncIsRemoved,
                                    int textLength, String selectionParentOuterHtml, String color, String note,
                                    String content) {
        // The owner here is the server's account id, not the user id. OWNER reaches these rows
        // through the user's Accounts row.
        ContentValues v = syncedMarkingValues(charIndexEnd, charIndexStart, type, chapter, selectionOuterHtml, chapterId,
                selectionInnerHtml, timestamp, syncIsRemoved, textLength, selectionParentOuterHtml, color, note, content);
        v.put("bookId", bookId);
        v.put("accountId", accountId);
        v.put("groupId", groupId);
        v.put("syncGuid", syncGuid);
        db().insert(TABLE_MARKINGS, null, v);
    }

    public void updateMarkingsAfterSync(int bookId, int accountId, int charIndexEnd, int charIndexStart, int type,
                                        String chapter, String selectionOuterHtml, String chapterId,
                                        String selectionInnerHtml, String syncGuid, String timestamp, int textLength,
                                        String selectionParentOuterHtml, String syncIsRemoved, String color, String note,
                                        String content) {
        ContentValues v = syncedMarkingValues(charIndexEnd, charIndexStart, type, chapter, selectionOuterHtml, chapterId,
                selectionInnerHtml, timestamp, syncIsRemoved, textLength, selectionParentOuterHtml, color, note, content);
        // bookId, accountId, groupId and syncGuid are not in the values, so a sync update keeps
        // the row's identity and group.
        updateMarkingRow(v, bookId, syncGuid);
    }

    /**
     * A marking of a book downloaded again, as the server sent it (id is the server's id): it
     * replaces the stored marking with the same sync guid.
     */
    public void saveBookMarkings(int id, String syncGuid, String groupId, int accountId, int bookId, String chapter,
                                 String chapterId, int charIndexStart, int type, int textLength,
                                 String selectionOuterHtml, String selectionInnerHtml, String timestamp,
                                 String syncIsRemoved, String selectionParentOuterHtml, String content,
                                 int isMarkedForDeletion, String color, String note, String section,
                                 String subsection1, String subsection2, String ignoreParentChildRelationship) {
        ContentValues v = new ContentValues();
        v.put("serverId", id);
        v.put("syncGuid", syncGuid);
        v.put("groupId", groupId);
        v.put("accountId", accountId);
        v.put("bookId", bookId);
        v.put("chapter", chapter);
        v.put("chapterId", chapterId);
        v.put("charIndexStart", charIndexStart);
        v.put("type", type);
        v.put("textLength", textLength);
        v.put("sectionOuterHtml", selectionOuterHtml);
        v.put("sectionInnerHtml", selectionInnerHtml);
        v.put("timeStamp", timestamp);
        v.put("syncIsRemoved", syncIsRemoved);
        v.put("sectionParentOuterHtml", selectionParentOuterHtml);
        v.put("content", content);
        v.put("isMarkedForDeletion", isMarkedForDeletion);
        v.put("color", color);
        v.put("note", note);
        v.put("section", section);
        v.put("subsection1", subsection1);
        v.put("subsection2", subsection2);
        v.put("ignoreParentChildRelationship", ignoreParentChildRelationship);
        // Update first, then insert only when no row changed. This makes an upsert on book and
        // sync guid, so downloading a book again does not duplicate its markings.
        if (updateMarkingRow(v, bookId, syncGuid) == 0) {
            db().insert(TABLE_MARKINGS, null, v);
        }
    }

    /** The marking is removed (syncIsRemoved "true") and marked for deletion until it is synced. */
    public void updateMarkingForDeletion(int userId, int bookId, String syncGuid, String timestamp, String syncIsRemoved) {
        // isMarkedForDeletion is always set to 1, while syncIsRemoved takes whatever the caller
        // passes. The row stays in the table.
        ContentValues v = new ContentValues();
        v.put("timeStamp", timestamp);
        v.put("syncIsRemoved", syncIsRemoved);
        v.put("isMarkedForDeletion", 1);
        updateMarkingRow(v, bookId, syncGuid);
    }

    /** All the user's markings in that chapter, removed ones included; never null. */
    public List<Markings> getMarkingsByChapterId(int bookId, int userId, String chapterId) {
        // OWNER needs the user id twice, so the arguments are listed in the order their
        // placeholders appear in the clause.
        return markings("bookId = ? AND " + OWNER + " AND chapterId = ?",
                new String[]{String.valueOf(bookId), String.valueOf(userId), String.valueOf(userId), chapterId});
    }

    /** Null when the user has no such marking in that book. */
    public Markings getMarkingBySyncGuid(String syncGuid, int bookId, int userId) {
        List<Markings> list = markings("syncGuid = ? AND bookId = ? AND " + OWNER,
                new String[]{syncGuid, String.valueOf(bookId), String.valueOf(userId), String.valueOf(userId)});
        // When several rows match, markings() orders by markingsId, so the earliest stored marking
        // is returned.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The user's markings of that type in the book (type 4: notes), not removed, whose note or
     * content contains the word, ignoring case.
     */
    public List<Markings> getNotesForBook(int bookId, int userId, int type, String word) {
        List<Markings> found = new ArrayList<>();
        // Lower-cased once, with Locale.ROOT so the device language cannot change letters such as
        // "I". A null word becomes "", which contains() never matches, so the result is then
        // empty.
        String search = word == null ? "" : word.toLowerCase(Locale.ROOT);
        // syncIsRemoved <> 'true' keeps 'false' and any other text. The column is NOT NULL, so no
        // row drops out because of a NULL comparison.
        for (Markings m : markings("bookId = ? AND " + OWNER + " AND type = ? AND syncIsRemoved <> 'true'",
                args(bookId, userId, userId, type))) {
            // A note matches on either its note text or its highlighted content. For example, the
            // word "Grace" with a note of "amazing grace" matches once both are lower-cased.
            if (contains(m.getNote(), search) || contains(m.getContent(), search)) {
                found.add(m);
            }
        }
        return found;
    }

    /** All the user's markings, for upload by the sync (the server keeps them by sync guid). */
    public List<Markings> getMarkingsForSync(int userId) {
        // Removed markings are included, so the upload also carries deletions flagged with
        // syncIsRemoved "true".
        return markings(OWNER, args(userId, userId));
    }

    /**
     * Builds only the columns common to markings and notes. The callers add owner, guid and flags,
     * and updates leave the owner out.
     */
    private ContentValues markingValues(int bookId, int charIndexEnd, int charIndexStart, int type, String section,
                                        String chapter, String selectionOuterHtml, String chapterId, String subsection1,
                                        String selectionInnerHtml, String subsection2, String timestamp, String content) {
        ContentValues v = new ContentValues();
        v.put("bookId", bookId);
        v.put("charIndexEnd", charIndexEnd);
        v.put("charIndexStart", charIndexStart);
        v.put("type", type);
        v.put("section", section);
        v.put("chapter", chapter);
        v.put("sectionOuterHtml", selectionOuterHtml);
        v.put("chapterId", chapterId);
        v.put("subsection1", subsection1);
        v.put("sectionInnerHtml", selectionInnerHtml);
        v.put("subsection2", subsection2);
        v.put("timeStamp", timestamp);
        v.put("content", content);
        return v;
    }

    /**
     * There is no bookId among these values. Updates find the row through updateMarkingRow's WHERE
     * clause, and the insert path adds bookId itself.
     */
    private ContentValues syncedMarkingValues(int charIndexEnd, int charIndexStart, int type, String chapter,
                                              String selectionOuterHtml, String chapterId, String selectionInnerHtml,
                                              String timestamp, String syncIsRemoved, int textLength,
                                              String selectionParentOuterHtml, String color, String note,
                                              String content) {
        ContentValues v = new ContentValues();
        v.put("charIndexEnd", charIndexEnd);
        v.put("charIndexStart", charIndexStart);
        v.put("type", type);
        v.put("chapter", chapter);
        v.put("sectionOuterHtml", selectionOuterHtml);
        v.put("chapterId", chapterId);
        v.put("sectionInnerHtml", selectionInnerHtml);
        v.put("timeStamp", timestamp);
        v.put("syncIsRemoved", syncIsRemoved);
        v.put("textLength", textLength);
        v.put("sectionParentOuterHtml", selectionParentOuterHtml);
        v.put("color", color);
        v.put("note", note);
        v.put("content", content);
        return v;
    }

    /**
     * Returns the number of rows changed, which the upsert methods test against 0 to decide
     * whether to insert.
     */
    private int updateMarkingRow(ContentValues v, int bookId, String syncGuid) {
        return db().update(TABLE_MARKINGS, v, "bookId = ? AND syncGuid = ?", new String[]{String.valueOf(bookId), syncGuid});
    }

    private List<Markings> markings(String where, String[] whereArgs) {
        List<Markings> list = new ArrayList<>();
        // where is joined into the SQL text, so callers pass only fixed clauses with ?
        // placeholders and put the values in whereArgs.
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_MARKINGS + " WHERE " + where + " ORDER BY markingsId", whereArgs);
        try {
            while (c.moveToNext()) {
                Markings m = new Markings();
                m.setMarkingsId(getInt(c, "markingsId"));
                m.setAccountId(getInt(c, "accountId"));
                m.setBookId(getInt(c, "bookId"));
                m.setCharIndexStart(getInt(c, "charIndexStart"));
                m.setCharIndexEnd(getInt(c, "charIndexEnd"));
                m.setType(getInt(c, "type"));
                m.setTextLength(getInt(c, "textLength"));
                m.setIsMarkedForDeletion(getInt(c, "isMarkedForDeletion"));
                m.setSyncGuid(getString(c, "syncGuid"));
                m.setGroupId(getString(c, "groupId"));
                m.setContent(getString(c, "content"));
                m.setChapter(getString(c, "chapter"));
                m.setChapterId(getString(c, "chapterId"));
                m.setSection(getString(c, "section"));
                m.setSubsection1(getString(c, "subsection1"));
                m.setSubsection2(getString(c, "subsection2"));
                m.setNote(getString(c, "note"));
                m.setColor(getString(c, "color"));
                m.setSectionOuterHtml(getString(c, "sectionOuterHtml"));
                m.setSectionParentOuterHtml(getString(c, "sectionParentOuterHtml"));
                m.setSectionInnerHtml(getString(c, "sectionInnerHtml"));
                m.setTimeStamp(getString(c, "timeStamp"));
                m.setSyncIsRemoved(getString(c, "syncIsRemoved"));
                m.setIgnoreParentChildRelationship(getString(c, "ignoreParentChildRelationship"));
                list.add(m);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // EPub activity histories: a history is known by its book and sync guid.

    public boolean checkIfEpubHistoryActivityExists(int bookId, int accountId, String syncGuid) {
        // Unlike the marking checks, this matches accountId exactly instead of through OWNER, so
        // the caller must pass the id the row was stored under.
        return exists("SELECT 1 FROM " + TABLE_HISTORIES + " WHERE bookId = ? AND accountId = ? AND syncGuid = ?",
                String.valueOf(bookId), String.valueOf(accountId), syncGuid);
    }

    public void addEpubHistory(String id, int bookId, int accountId, String syncGuid, String chapter, String chapterId,
                               String content, int actionType, String timestamp, String productVersion,
                               String contentToUpdate, String syncIsRemoved) {
        // serverId is stored as the text the caller gives. A local history may have none.
        ContentValues v = historyValues(chapter, chapterId, actionType, timestamp);
        v.put("serverId", id);
        v.put("bookId", bookId);
        v.put("accountId", accountId);
        v.put("syncGuid", syncGuid);
        v.put("content", content);
        v.put("productVersion", productVersion);
        v.put("contentToUpdate", contentToUpdate);
        v.put("syncIsRemoved", syncIsRemoved);
        db().insert(TABLE_HISTORIES, null, v);
    }

    public void updateEpubActivityHistory(int bookId, int accountId, String syncGuid, String chapter, String chapterId,
                                          String content, int actionType, String timestamp, String productVersion,
                                          String contentToUpdate) {
        ContentValues v = historyValues(chapter, chapterId, actionType, timestamp);
        v.put("content", content);
        v.put("productVersion", productVersion);
        v.put("contentToUpdate", contentToUpdate);
        // accountId is not written and serverId is not touched, so the row keeps its owner and
        // server id.
        updateHistoryRow(v, bookId, syncGuid);
    }

    public void addEpubHistoryAfterSync(int bookId, int accountId, String syncGuid, String chapter, String chapterId,
                                        int actionType, String timestamp, String syncIsRemoved) {
        ContentValues v = historyValues(chapter, chapterId, actionType, timestamp);
        v.put("bookId", bookId);
        v.put("accountId", accountId);
        v.put("syncGuid", syncGuid);
        v.put("syncIsRemoved", syncIsRemoved);
        db().insert(TABLE_HISTORIES, null, v);
    }

    public void updateEpubActivityHistoryAfterSync(int bookId, int accountId, String syncGuid, String chapter,
                                                   String chapterId, int actionType, String timestamp,
                                                   String syncIsRemoved) {
        ContentValues v = historyValues(chapter, chapterId, actionType, timestamp);
        v.put("syncIsRemoved", syncIsRemoved);
        updateHistoryRow(v, bookId, syncGuid);
    }

    /**
     * A history of a book downloaded again, as the server sent it (id is the server's id): it
     * replaces the stored history with the same sync guid.
     */
    public void saveEPubActivityHistories(int id, String syncGuid, String groupId, int accountId, int bookId,
                                          String chapter, String chapterId, int actionType, String timestamp,
                                          String syncIsRemoved) {
        ContentValues v = historyValues(chapter, chapterId, actionType, timestamp);
        // The server's int id is converted with String.valueOf because the histories' serverId
        // column is TEXT.
        v.put("serverId", String.valueOf(id));
        v.put("syncGuid", syncGuid);
        v.put("groupId", groupId);
        v.put("accountId", accountId);
        v.put("bookId", bookId);
        v.put("syncIsRemoved", syncIsRemoved);
        // The same update-then-insert upsert as saveBookMarkings, keyed on book and sync guid.
        if (updateHistoryRow(v, bookId, syncGuid) == 0) {
            db().insert(TABLE_HISTORIES, null, v);
        }
    }

    public List<EPubActivityHistories> getAllHistoryActivitiesTest() {
        // Passes no filter, so histories of every user on the device are returned, in id order.
        return histories(null, null);
    }

    /** All the user's reading histories, for upload by the sync. */
    public List<EPubActivityHistories> getEpubHistoriesForSync(int userId) {
        // OWNER binds the user id twice, so histories stored under the user id or the linked
        // account id are both uploaded.
        return histories(OWNER, args(userId, userId));
    }

    private ContentValues historyValues(String chapter, String chapterId, int actionType, String timestamp) {
        ContentValues v = new ContentValues();
        v.put("chapter", chapter);
        v.put("chapterId", chapterId);
        v.put("actionType", actionType);
        v.put("timestamp", timestamp);
        return v;
    }

    private int updateHistoryRow(ContentValues v, int bookId, String syncGuid) {
        return db().update(TABLE_HISTORIES, v, "bookId = ? AND syncGuid = ?", new String[]{String.valueOf(bookId), syncGuid});
    }

    private List<EPubActivityHistories> histories(String where, String[] whereArgs) {
        List<EPubActivityHistories> list = new ArrayList<>();
        // A null where leaves the WHERE clause out entirely, and rawQuery accepts the null
        // whereArgs that goes with it.
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_HISTORIES + (where != null ? " WHERE " + where : "")
                + " ORDER BY ePubActivityHistoryId", whereArgs);
        try {
            while (c.moveToNext()) {
                EPubActivityHistories h = new EPubActivityHistories();
                h.setAccountId(getInt(c, "accountId"));
                h.setBookId(getInt(c, "bookId"));
                h.setSyncGuid(getString(c, "syncGuid"));
                h.setChapter(getString(c, "chapter"));
                h.setChapterId(getString(c, "chapterId"));
                h.setActionType(getInt(c, "actionType"));
                h.setTimestamp(getString(c, "timestamp"));
                h.setProductVersion(getString(c, "productVersion"));
                h.setSyncIsRemoved(getString(c, "syncIsRemoved"));
                list.add(h);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts and settings

    /** Inserts or replaces the account of account.getUserId(); the last sync time is kept. */
    public void saveAccount(Accounts account) {
        ContentValues v = new ContentValues();
        v.put("userId", account.getUserId());
        v.put("accountId", account.getAccountId());
        v.put("email", account.getEmail());
        v.put("firstName", account.getFirstName());
        v.put("lastName", account.getLastName());
        v.put("pageView", account.getPageView());
        v.put("fontSize", account.getFontSize());
        v.put("backgroundColor", account.getBackgroundColor());
        v.put("fontColor", account.getFontColor());
        v.put("referenceMapWidth", account.getReferenceMapWidth());
        v.put("tableOfContentWidth", account.getTableOfContentWidth());
        v.put("searchResultWidth", account.getSearchResultWidth());
        // Update first and insert only if nothing changed, rather than a REPLACE, which would
        // delete the row and lose lastSyncTimestamp.
        if (db().update(TABLE_ACCOUNTS, v, "userId = ?", args(account.getUserId())) == 0) {
            db().insert(TABLE_ACCOUNTS, null, v);
        }
    }

    /**
     * The user's account, with the reading settings the user saved; an empty Accounts when none is
     * stored.
     */
    public Accounts fetchAccountById(int userId) {
        // Without a stored row the Accounts keeps its field defaults; the settings below may still
        // fill some of them.
        Accounts account = new Accounts();
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_ACCOUNTS + " WHERE userId = ?", args(userId));
        try {
            if (c.moveToFirst()) {
                account.setUserId(getInt(c, "userId"));
                account.setAccountId(getInt(c, "accountId"));
                account.setEmail(getString(c, "email"));
                account.setFirstName(getString(c, "firstName"));
                account.setLastName(getString(c, "lastName"));
                account.setPageView(getInt(c, "pageView"));
                account.setFontSize(getInt(c, "fontSize"));
                account.setBackgroundColor(getString(c, "backgroundColor"));
                account.setFontColor(getString(c, "fontColor"));
                account.setReferenceMapWidth(getInt(c, "referenceMapWidth"));
                account.setTableOfContentWidth(getInt(c, "tableOfContentWidth"));
                account.setSearchResultWidth(getInt(c, "searchResultWidth"));
            }
        } finally {
            c.close();
        }
        // Saved settings override the account's reading columns. If the account row has fontSize
        // 14 and Settings has 18, the result reads 18. This happens even when no account row
        // exists.
        Settings settings = getSetting(userId);
        if (settings != null) {
            account.setPageView(settings.getPageView());
            account.setFontSize(settings.getFontSize());
            account.setBackgroundColor(settings.getBackgroundColor());
            account.setFontColor(settings.getFontColor());
        }
        return account;
    }

    /** The user's account as the sync sends it, with the last sync time; one row or none. */
    public List<AccountSyncModel> fetchAccount(int userId) {
        // userId is the primary key, so the list holds at most one element.
        List<AccountSyncModel> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_ACCOUNTS + " WHERE userId = ?", args(userId));
        try {
            while (c.moveToNext()) {
                AccountSyncModel account = new AccountSyncModel();
                account.setAccountId(getInt(c, "accountId"));
                account.setTimestamp(getString(c, "lastSyncTimestamp"));
                list.add(account);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Records the last sync time (UTC) on the account. */
    public void updateSyncTime(int accountId, String utcTimestamp) {
        ContentValues v = new ContentValues();
        v.put("lastSyncTimestamp", utcTimestamp);
        // Keyed on the server account id, not the user id, so every local account row carrying
        // that accountId gets the timestamp.
        db().update(TABLE_ACCOUNTS, v, "accountId = ?", args(accountId));
    }

    /** Null when the user never saved settings. */
    public Settings getSetting(int userId) {
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_SETTINGS + " WHERE userId = ?", args(userId));
        try {
            // The early return still passes through the finally block, so the cursor is closed on
            // both paths.
            if (!c.moveToFirst()) {
                return null;
            }
            Settings settings = new Settings();
            settings.setFontColor(getString(c, "fontColor"));
            settings.setFontSize(getInt(c, "fontSize"));
            settings.setBackgroundColor(getString(c, "backgroundColor"));
            settings.setPageView(getInt(c, "pageView"));
            settings.setLockScreen(getInt(c, "lockScreen"));
            return settings;
        } finally {
            c.close();
        }
    }

    /** Inserts or replaces the user's settings. */
    public void updateUserSettings(int userId, String fontColor, int fontSize, String backgroundColor, int pageView,
                                   int lockScreen) {
        ContentValues v = new ContentValues();
        v.put("userId", userId);
        v.put("fontColor", fontColor);
        v.put("fontSize", fontSize);
        v.put("backgroundColor", backgroundColor);
        v.put("pageView", pageView);
        v.put("lockScreen", lockScreen);
        // The replace rewrites the whole row, so every field must be passed, not just the one that
        // changed.
        db().insertWithOnConflict(TABLE_SETTINGS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------------------------------------------------------------------------------------
    // Category names for offline mode, in the order they were saved

    public void saveCategoriesForOfflineMode(String name) {
        // Stored under "en"; the French variant uses "fr", and each getter reads only its own
        // language.
        saveCategoryName("en", name);
    }

    public void saveCategoriesForOfflineModeFrench(String name) {
        saveCategoryName("fr", name);
    }

    public List<Category> getCategoriesOffline() {
        return categories("en");
    }

    public List<Category> getCategoriesOfflineFrench() {
        return categories("fr");
    }

    /**
     * No uniqueness is enforced, so saving a name twice lists it twice. Clearing old names is left
     * to the callers.
     */
    private void saveCategoryName(String language, String name) {
        ContentValues v = new ContentValues();
        v.put("language", language);
        v.put("name", name);
        db().insert(TABLE_CATEGORIES, null, v);
    }

    private List<Category> categories(String language) {
        List<Category> list = new ArrayList<>();
        // Selects only name, which is why the loop reads index 0 instead of going through
        // getString(c, column).
        Cursor c = db().rawQuery("SELECT name FROM " + TABLE_CATEGORIES + " WHERE language = ? ORDER BY categoryId",
                new String[]{language});
        try {
            while (c.moveToNext()) {
                Category category = new Category();
                category.setName(c.getString(0));
                list.add(category);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Cursor helpers

    private List<BookHtmlPages> pages(String where, String[] whereArgs, String word) {
        List<BookHtmlPages> list = new ArrayList<>();
        // Lower-cased once with Locale.ROOT. Here a null word means no filter (the lookups by file
        // name), whereas getNotesForBook turns null into "" and so matches nothing.
        String search = word == null ? null : word.toLowerCase(Locale.ROOT);
        Cursor c = db().rawQuery("SELECT * FROM " + TABLE_PAGES + " WHERE " + where + " ORDER BY bookHtmlPageId", whereArgs);
        try {
            while (c.moveToNext()) {
                // Non-matching rows are skipped before a BookHtmlPages is built, so only pages
                // that contain the word cost an object.
                if (search != null && !contains(getString(c, "bodyContentWithout"), search)) {
                    continue;
                }
                BookHtmlPages page = new BookHtmlPages();
                page.setBookHtmlPageId(getInt(c, "bookHtmlPageId"));
                page.setBookId(getInt(c, "bookId"));
                page.setFileName(getString(c, "fileName"));
                page.setFullFileName(getString(c, "fullFileName"));
                page.setFileNameSuffix(getString(c, "fileNameSuffix"));
                page.setHtmlPageTitle(getString(c, "htmlPageTitle"));
                page.setRelativePathFromOpfFile(getString(c, "relativePathFromOpfFile"));
                page.setDepth(getInt(c, "depth"));
                page.setNextChapter(getString(c, "nextChapter"));
                page.setBodyContent(getString(c, "bodyContent"));
                page.setBodyContentForTiny(getString(c, "bodyContentForTiny"));
                page.setBodyContentWithout(getString(c, "bodyContentWithout"));
                page.setContent(getString(c, "content"));
                list.add(page);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** An empty word is found nowhere, as ContentSearchOperations.findIndexes finds it. */
    private static boolean contains(String text, String lowerCaseWord) {
        // Both sides are compared in lower case. For example, text "Amazing Grace" with "grace"
        // gives true, and a null text gives false. The caller must pass an already lower-cased
        // word, or upper-case letters in it never match.
        return text != null && !lowerCaseWord.isEmpty() && text.toLowerCase(Locale.ROOT).contains(lowerCaseWord);
    }

    private Books singleBook(String sql, String arg) {
        Cursor c = db().rawQuery(sql, new String[]{arg});
        try {
            // Only the first row is used. The callers' ORDER BY and LIMIT choose which row that
            // is.
            return c.moveToFirst() ? toBook(c) : null;
        } finally {
            c.close();
        }
    }

    private Books toBook(Cursor c) {
        Books book = new Books();
        book.setBooksId(getInt(c, "booksId"));
        // When productId is NULL the setter is skipped, so the model keeps its own default instead
        // of receiving 0.
        if (!c.isNull(c.getColumnIndexOrThrow("productId"))) {
            book.setProductId(getInt(c, "productId"));
        }
        book.setTitle(getString(c, "title"));
        book.setAuthor(getString(c, "author"));
        book.setCover(getString(c, "cover"));
        book.setVersion(getString(c, "version"));
        book.setPublisher(getString(c, "publisher"));
        book.setDescriptionBook(getString(c, "descriptionBook"));
        book.setParent(getString(c, "parent"));
        book.setBookVersion(getString(c, "bookVersion"));
        // Read with getLong because the size is stored and set as a long; getInt could truncate
        // large files.
        book.setFileSize(c.getLong(c.getColumnIndexOrThrow("fileSize")));
        book.setDatePurchased(getString(c, "datePurchased"));
        book.setIsDownloaded(getInt(c, "isDownloaded"));
        book.setDownloadedOnDevice(getInt(c, "downloadedOnDevice"));
        book.setLastHistoryActivityDate(getString(c, "lastHistoryActivityDate"));
        book.setFeatured(getString(c, "featured"));
        return book;
    }

    private boolean exists(String sql, String... values) {
        // true as soon as one row exists; the columns are never read.
        Cursor c = db().rawQuery(sql, values);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * The fallback answers both "no row" and "NULL value". For example, a missing account book
     * gives 0 from checkIfIsDownloaded and getDownloadCountForBook.
     */
    private int intQuery(String sql, int fallback, int... values) {
        Cursor c = db().rawQuery(sql, args(values));
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : fallback;
        } finally {
            c.close();
        }
    }

    /**
     * Converts in order, for example args(7, 3) gives {"7", "3"}, matching the placeholders from
     * left to right.
     */
    private static String[] args(int... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = String.valueOf(values[i]);
        }
        return strings;
    }

    private static String getString(Cursor c, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the query did not select the
        // column, so these helpers fit the SELECT * queries.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor c, String column) {
        // Cursor.getInt gives 0 for a NULL column, so a NULL reads the same as a stored 0.
        return c.getInt(c.getColumnIndexOrThrow(column));
    }
}
