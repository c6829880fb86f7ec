/*
 * Drives BooksActivity under Robolectric through the intents other screens send (open_fragment,
 * search, selected_category, logged, valid_redeem, show redeem) and checks the list, the rows, the
 * database, the session and the activities it starts. Every activity is built through start, which
 * records its controller so tearDown can end it, while setUp first clears static flags that
 * outlive any one activity. Rows are reached by laying the RecyclerView out at a fixed size and
 * matching on book id, and click waits out AdapterUtils' double-tap guard before pressing a row
 * button. Asynchronous answers are awaited through TestServer.waitUntil, and started intents are
 * popped from the shadow application's queue in order, so tests drain it before the start they
 * check.
 */
package ca.dalviro.android;

import static ca.dalviro.android.TestServer.logIn;
import static ca.dalviro.android.TestServer.logInNewUser;
import static ca.dalviro.android.TestServer.registerNewUser;
import static ca.dalviro.android.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.fragment.AvailableBooksFragment;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.callbacks.ShowMyBooksListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The books screen's jobs, from BooksActivity started as HomeActivity starts it, against the
 * stand-in server: the list and its sorts, a category, a search, download, open, delete, redeem
 * and the restore of an owned book.
 */
@RunWith(RobolectricTestRunner.class)
public class BooksActivityTest {

    /**
     * The Robolectric application: the source of strings and the external files directory, and the
     * holder of the queue of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each activity built in a test is added here so that tearDown can take it through the rest of
     * its lifecycle.
     */
    private final List<ActivityController<BooksActivity>> controllers = new ArrayList<>();
    private DatabaseHelper db;

    @Before
    public void setUp() {
        // Static state that a previous test's screen may have left behind.
        AvailableBooksFragment.inSearchMode = false;
        AvailableBooksFragment.inFeatured = false;
        BooksAdapter.isBookDownloading.set(false);
        BooksActivity.isBookSettingUP.set(false);
        // The assertions read book, page, style sheet and table of contents rows through this
        // helper.
        db = DatabaseHelper.getInstance(app);
    }

    @After
    public void tearDown() {
        // Pause, stop, destroy is the order the framework uses, and each controller is ended even
        // if its test failed.
        for (ActivityController<BooksActivity> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    private BooksActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // fragments and views exist on return.
        ActivityController<BooksActivity> controller = Robolectric.buildActivity(BooksActivity.class, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** The books tab, as HomeActivity opens it, once its list is loaded. */
    private BooksActivity startAvailable() {
        final BooksActivity activity = start(new Intent(app, BooksActivity.class).putExtra("open_fragment", "available"));
        // The list holds three books once loaded, so the tests that need the full list start from
        // this point.
        waitUntil("the book list", () -> titles(activity).size() == 3);
        return activity;
    }

    private static RecyclerView list(BooksActivity activity) {
        return activity.findViewById(R.id.available_books_list);
    }

    /**
     * Gives an empty list while the adapter is not yet set, so waitUntil conditions can call it
     * before the first answer without a NullPointerException.
     */
    private static List<String> titles(BooksActivity activity) {
        List<String> titles = new ArrayList<>();
        BooksAdapter adapter = (BooksAdapter) list(activity).getAdapter();
        if (adapter != null) {
            for (Books b : adapter.getList()) {
                titles.add(b.getTitle());
            }
        }
        return titles;
    }

    /** The row of a book, laid out as the screen shows it. */
    private static View row(BooksActivity activity, int bookId) {
        RecyclerView rv = list(activity);
        // Without a measure and layout, no view holders are bound and
        // findViewHolderForAdapterPosition returns null; a 1080 by 4000 pixel pass binds the rows
        // that fit.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<Books> books = ((BooksAdapter) rv.getAdapter()).getList();
        for (int i = 0; i < books.size(); i++) {
            // Rows are matched by book id, not by position, because a sort or a reload moves a
            // book to another position.
            if (books.get(i).getBooksId() == bookId) {
                return rv.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        // Fails the test outright when the book is absent from the adapter's list.
        throw new AssertionError("no row for book " + bookId);
    }

    private static Button action(BooksActivity activity, int bookId) {
        return row(activity, bookId).findViewById(R.id.book_action);
    }

    /** Clicks a row's button once the double-tap guard (whose last tap may be a former test's) lets it through. */
    private void click(BooksActivity activity, int bookId, int buttonId) {
        // While the guard still refuses, five seconds of main-looper time are advanced.
        while (AdapterUtils.preventMultipleClicks()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // Leaves more than one more second of looper time between the guard check above and the
        // click below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        row(activity, bookId).findViewById(buttonId).performClick();
    }

    private Intent nextActivity() {
        // Pops the next started intent and returns null once the queue is empty; several tests
        // loop on this to drain earlier starts.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Downloads the free book 1 from its row and waits until it shows as downloaded. */
    private BooksActivity downloadHarbourLights() throws IOException {
        // A new user, so book 1 is not yet downloaded for this account when the row is read.
        logInNewUser();
        final BooksActivity activity = startAvailable();
        assertEquals(app.getString(R.string.books_download), action(activity, 1).getText().toString());
        click(activity, 1, R.id.book_action);
        // Both parts are needed: the downloading flag is already false before the download starts,
        // and the label alone could be read before the flag has dropped.
        waitUntil("the downloaded row", () -> !BooksAdapter.isBookDownloading.get()
                && app.getString(R.string.books_open).equals(action(activity, 1).getText().toString()));
        return activity;
    }

    @Test
    public void listSortsByTitleLatestAndOldest() {
        final BooksActivity activity = startAvailable();
        // The first load sorts by title, alphabetically.
        assertEquals(Arrays.asList("Harbour Lights", "Old Maps", "River Stories"), titles(activity));

        activity.findViewById(R.id.order_by_latest).performClick();
        // Latest first puts River Stories before Old Maps; the oldest sort below gives the exact
        // reverse.
        waitUntil("latest first", () -> titles(activity).equals(
                Arrays.asList("Harbour Lights", "River Stories", "Old Maps")));

        activity.findViewById(R.id.order_by_oldest).performClick();
        waitUntil("oldest first", () -> titles(activity).equals(
                Arrays.asList("Old Maps", "River Stories", "Harbour Lights")));

        activity.findViewById(R.id.order_by_title).performClick();
        waitUntil("by title", () -> titles(activity).equals(
                Arrays.asList("Harbour Lights", "Old Maps", "River Stories")));
    }

    @Test
    public void categoryShowsOnlyItsBooks() {
        // A Category parcelled into the extras; id 2 is the one whose only book is Old Maps.
        Category history = new Category();
        history.setId(2);
        history.setName("History");
        final BooksActivity activity = start(new Intent(app, BooksActivity.class)
                .putExtra("selected_category", true).putExtra("category", history));
        waitUntil("the category's books", () -> titles(activity).equals(Arrays.asList("Old Maps")));
        // In category mode the search bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.search_layout).getVisibility());
    }

    @Test
    public void homeSearchShowsItsHitsOrSaysThereAreNone() {
        final BooksActivity found = start(new Intent(app, BooksActivity.class).putExtra("search", "river"));
        waitUntil("the hit", () -> titles(found).equals(Arrays.asList("River Stories")));
        assertEquals(View.VISIBLE, list(found).getVisibility());
        // The message is the search_results string with the term appended, here that string
        // followed by "river".
        assertEquals(app.getString(R.string.search_results) + "river",
                ((TextView) found.findViewById(R.id.search_message)).getText().toString());
        assertEquals("Tom Reed", ((BooksAdapter) list(found).getAdapter()).getList().get(0).getAuthor());

        // A second search, the first one's search mode still set: no other list joins its answer.
        final BooksActivity none = start(new Intent(app, BooksActivity.class).putExtra("search", "zebra"));
        // The observer below can only be registered once the adapter exists.
        waitUntil("the list", () -> list(none).getAdapter() != null);
        final List<List<String>> shown = new ArrayList<>();
        // Records the titles at each full data change from this point on, so a late answer from
        // the earlier search mode would show up in shown.
        list(none).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown.add(titles(none));
            }
        });
        final TextView message = none.findViewById(R.id.search_message);
        waitUntil("no hits", () -> message.getVisibility() == View.VISIBLE
                && message.getText().toString().equals(app.getString(R.string.search_term) + "zebra"));
        // waitUntil only returns once a further second of wall time has passed, leaving room for
        // any late answer.
        final long settled = System.currentTimeMillis() + 1000;
        waitUntil("any later answer", () -> System.currentTimeMillis() > settled);
        assertEquals(View.GONE, list(none).getVisibility());
        // No onChanged call reached the adapter after registration.
        assertEquals(new ArrayList<>(), shown);
    }

    @Test
    public void downloadStoresTheBookForTheReaderAndTheSearch() throws IOException {
        downloadHarbourLights();
        int userId = CSA.getInstance().mSessionManager.getUserId();
        File dir = app.getExternalFilesDir(null);
        // The file and folder names take the title with its space replaced by an underscore:
        // "Harbour Lights" becomes Harbour_Lights.
        assertTrue(new File(dir, "Harbour_Lights.epub").isFile());
        assertTrue(new File(dir, "Harbour_Lights/OEBPS/chapter1.xhtml").isFile());
        // The book is marked as downloaded both for this user and on the device.
        assertEquals(1, db.checkIfIsDownloaded(1, userId));
        assertEquals(1, db.checkIfIsDownloadedOnDevice(1));

        HashMap<String, String> info = db.getBookContentInfo(1);
        // opfPath is relative to the unpacked folder, and the EPUB 3 table of contents file is
        // stored by name.
        assertEquals("OEBPS/", info.get("opfPath"));
        assertEquals("nav.xhtml", info.get("tableOfContentEpub30File"));
        // Product 101's stored spine keeps its non-linear items marked.
        assertTrue(db.getSpineAndManifestContent(101).get("spineContent").contains("linear=\"no\""));

        BookHtmlPages page = db.getCertainBookHtmlPage(1, "chapter1.xhtml");
        assertTrue(page.getContent().contains("<title>The Old Harbour</title>"));
        assertTrue(page.getBodyContentForTiny().contains("<p>Every evening the lighthouse keeper"));
        // The tag-free body text begins with the page title, then the first paragraph.
        assertTrue(page.getBodyContentWithout().startsWith("The Old Harbour Every evening"));
        assertFalse(page.getBodyContentWithout().contains("<"));
        assertEquals("", page.getRelativePathFromOpfFile());
        assertNotNull(db.getCertainBookHtmlPage(1, "note.xhtml"));
        // A search of the book's pages for "herring" finds one page.
        assertEquals(1, db.fetchBookHtmlPagesByBookId(1, "herring").size());

        List<BookStyleSheets> sheets = db.getAllStyleSheetsForBook(1);
        assertEquals(1, sheets.size());
        assertEquals("style.css", sheets.get(0).getTitle());
        assertFalse(sheets.get(0).getOriginalContent().isEmpty());

        List<String> toc = new ArrayList<>();
        for (TreeItem item : db.getTOC(1)) {
            toc.add(item.getTitle() + " " + item.getHrefValue());
        }
        // The table of contents keeps nav order and pairs each title with its href.
        assertEquals(Arrays.asList("The Old Harbour chapter1.xhtml", "Up the River chapter2.xhtml",
                "The Map Room chapter3.xhtml"), toc);
    }

    @Test
    public void openLeavesTheBookInTheSessionAndStartsTheReader() throws IOException {
        BooksActivity activity = downloadHarbourLights();
        // Empties the queue of starts made before the click, so the next intent popped is the one
        // the click caused.
        while (nextActivity() != null) {
            // earlier starts are not the reader's
        }
        click(activity, 1, R.id.book_action);
        final Intent[] started = new Intent[1];
        waitUntil("the reader", () -> (started[0] = nextActivity()) != null);
        assertEquals(TinyMCEActivity.class.getName(), started[0].getComponent().getClassName());
        // The default of true means the assertion only passes if the extra was sent as false.
        assertFalse(started[0].getBooleanExtra("old_version", true));

        String model = CSA.getInstance().mSessionManager.getBookModel();
        // The session's book model is JSON naming the first spine page and listing note.xhtml
        // among the non-linear links.
        assertTrue(model.contains("\"xhtmlFileName\":\"chapter1.xhtml\""));
        assertTrue(model.contains("\"nonLinearLinks\":[\"note.xhtml\"]"));
        assertTrue(model.contains("The Old Harbour"));
        assertTrue(CSA.getInstance().mSessionManager.getOpenBook().contains("Harbour Lights"));
        // The folder path ends at OEBPS/, the opfPath the download stored.
        assertTrue(CSA.getInstance().mSessionManager.getBookFolderPath().endsWith("/Harbour_Lights/OEBPS/"));
    }

    @Test
    public void deleteRemovesTheFilesFolderAndContent() throws IOException {
        final BooksActivity activity = downloadHarbourLights();
        final int userId = CSA.getInstance().mSessionManager.getUserId();
        final File dir = app.getExternalFilesDir(null);
        // The delete button is shown on a downloaded row.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.book_delete).getVisibility());

        click(activity, 1, R.id.book_delete);
        // The wait covers both the account flag and the row's label returning to download.
        waitUntil("the book deleted", () -> db.checkIfIsDownloaded(1, userId) == 0
                && app.getString(R.string.books_download).equals(action(activity, 1).getText().toString()));
        assertFalse(new File(dir, "Harbour_Lights.epub").exists());
        assertFalse(new File(dir, "Harbour_Lights").exists());
        assertNull(db.getCertainBookHtmlPage(1, "chapter1.xhtml"));
        assertTrue(db.getTOC(1).isEmpty());
        // All of the book's pages, table of contents entries and style sheets are gone from the
        // database.
        assertTrue(db.getAllStyleSheetsForBook(1).isEmpty());
    }

    @Test
    public void aDownloadAskedForBeforeTheLoginStartsOnceTheListIsIn() throws IOException {
        // Downloads first and then removes only the .epub, so the file's return proves the queued
        // download ran.
        downloadHarbourLights();
        final File epub = new File(app.getExternalFilesDir(null), "Harbour_Lights.epub");
        assertTrue(epub.delete());
        // The books screen as the login opens it for the free book 1 ("downloadBookFromLoginKey").
        start(new Intent(app, BooksActivity.class).putExtra("logged", true).putExtra("bookID", 1));
        // The download starts without any click, once the screen has loaded.
        waitUntil("the queued download", () -> epub.isFile() && !BooksAdapter.isBookDownloading.get());

        // After a valid redeem the selected book (book 1, product 101) is queued by its book id.
        assertTrue(epub.delete());
        Books redeemed = new Books();
        redeemed.setBooksId(1);
        redeemed.setProductId(101);
        // A sticky post stays in the bus, so the activity started next can still receive it after
        // it registers.
        EventBus.getDefault().postSticky(redeemed);
        start(new Intent(app, BooksActivity.class).putExtra("valid_redeem", true).putExtra("open_fragment", "available"));
        waitUntil("the redeemed book's download", () -> epub.isFile() && !BooksAdapter.isBookDownloading.get());
    }

    @Test
    public void redeemRefusesAWrongCodeAndAddsTheBookForAGoodOne() throws IOException {
        final int userId = logInNewUser();
        BooksActivity activity = startAvailable();
        // Book 3 is not owned, so its row offers a redeem code in place of a download.
        assertEquals(app.getString(R.string.redeem_code), action(activity, 3).getText().toString());
        click(activity, 3, R.id.book_action);
        shadowOf(Looper.getMainLooper()).idle();
        // The redeem dialog is a framework DialogFragment, found by its tag.
        final DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("customDialogFragment");
        final View view = dialog.getView();
        assertEquals("Old Maps", ((TextView) view.findViewById(R.id.book_title)).getText().toString());

        ((EditText) view.findViewById(R.id.redeem_code)).setText("WRONG-42");
        view.findViewById(R.id.redeem).performClick();
        final TextView error = view.findViewById(R.id.error_message);
        // The refusal shows the error block with the message text from the answer.
        waitUntil("the refusal", () -> view.findViewById(R.id.error).getVisibility() == View.VISIBLE
                && error.getText().toString().equals("The code is not valid."));
        // A refused code adds nothing to the account.
        assertFalse(db.checkIfBookExistsInAccount(3, userId));

        ((EditText) view.findViewById(R.id.redeem_code)).setText("CODE-1003");
        view.findViewById(R.id.redeem).performClick();
        // A valid code ends in an AlertDialog confirmation.
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(db.checkIfBookExistsInAccount(3, userId));
        // Empties the queue so that the intent read after the button press is the one the button
        // started.
        while (nextActivity() != null) {
            // earlier starts
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts BooksActivity again.
        assertEquals(BooksActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aRedeemCancelledWhileItRunsLeavesTheScreenStanding() throws IOException {
        final int userId = logInNewUser();
        BooksActivity activity = startAvailable();
        click(activity, 2, R.id.book_action);
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("customDialogFragment")).getView();
        ((EditText) view.findViewById(R.id.redeem_code)).setText("CODE-1002");
        view.findViewById(R.id.redeem).performClick();
        // Cancel is pressed right after redeem, before any answer has come.
        view.findViewById(R.id.cancel).performClick();
        // The redeem still completes on its own after the dialog is cancelled.
        waitUntil("the redeem", () -> db.checkIfBookExistsInAccount(2, userId));
        final long settled = System.currentTimeMillis() + 1500;
        // Another 1.5 seconds of wall time for the list reload that follows the redeem to answer.
        waitUntil("the reload's answer", () -> System.currentTimeMillis() > settled);
        // The dialog is gone, and the screen got through the late answer.
        assertNull(activity.getFragmentManager().findFragmentByTag("customDialogFragment"));
    }

    @Test
    public void aRedeemAskedForBeforeTheLoginShowsItsDialogAfterIt() throws IOException {
        // Registers an account without logging it in, so the redeem tap below sends the user to
        // log in.
        String email = registerNewUser();
        click(startAvailable(), 3, R.id.book_action);
        Intent login = nextActivity();
        // A logged-out tap on redeem starts the home screen with login set to "redeem".
        assertEquals("redeem", login.getStringExtra("login"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, login).setup().get();
        // Logs in through HomeActivityTest's helper on the home screen that this intent opened.
        HomeActivityTest.login(home, email, "secret9");
        Intent next;
        // Skips the other intents the login started; the loop ends on the first one carrying show
        // redeem.
        while (!(next = nextActivity()).getBooleanExtra("show redeem", false)) {
            // the login screen's own starts
        }
        final BooksActivity activity = start(next);
        // The redeem dialog opens by itself once the screen is up.
        waitUntil("the redeem dialog", () -> activity.getFragmentManager().findFragmentByTag("customDialogFragment") != null);
        final View view = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("customDialogFragment")).getView();
        assertEquals("Old Maps", ((TextView) view.findViewById(R.id.book_title)).getText().toString());
        ((EditText) view.findViewById(R.id.redeem_code)).setText("CODE-2003");
        view.findViewById(R.id.redeem).performClick();
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The code is redeemed into the account that just logged in.
        assertTrue(db.checkIfBookExistsInAccount(3, CSA.getInstance().mSessionManager.getUserId()));
    }

    @Test
    public void myBooksOpenedInPlaceOfTheBooksScreenShowsTheAccountsBooks() throws IOException {
        logIn("reader@example.com", "secret1");
        // An older books screen, whose controller tearDown does not hold, so it is ended by hand
        // below.
        ActivityController<BooksActivity> old = Robolectric.buildActivity(BooksActivity.class,
                new Intent(app, BooksActivity.class).putExtra("open_fragment", "available")).setup();
        while (nextActivity() != null) {
            // earlier starts
        }
        // Posting this event makes the old screen start a new BooksActivity, which is the next
        // intent in the queue.
        EventBus.getDefault().post(new ShowMyBooksListener());
        // Android shows the new screen before it destroys the old one.
        old.pause();
        ActivityController<BooksActivity> myBooks = Robolectric.buildActivity(BooksActivity.class, nextActivity()).setup();
        controllers.add(myBooks);
        // The old screen is stopped and destroyed only after the new one is set up.
        old.stop().destroy();
        // The account owns one book, so My books lists only River Stories.
        waitUntil("my books", () -> titles(myBooks.get()).equals(Arrays.asList("River Stories")));
    }

    @Test
    public void restoreBringsBackTheOwnedBooksMarkingsAndReadingPosition() throws IOException {
        final int userId = logIn("reader@example.com", "secret1");
        BooksActivity activity = startAvailable();
        while (nextActivity() != null) {
            // earlier starts
        }
        // Book 2 is owned by this account but not on the device, so its row offers a download.
        assertEquals(app.getString(R.string.books_download), action(activity, 2).getText().toString());
        click(activity, 2, R.id.book_action);
        final Intent[] started = new Intent[1];
        // Restoring ends by starting a BooksActivity, which is caught here.
        waitUntil("the restored book", () -> (started[0] = nextActivity()) != null);
        // The set-up flag is cleared once the restore is over.
        assertFalse(BooksActivity.isBookSettingUP.get());
        assertEquals(BooksActivity.class.getName(), started[0].getComponent().getClassName());
        // The account's marking with that sync id comes back with its text.
        assertEquals("lighthouse keeper",
                db.getMarkingBySyncGuid("6f1d2a40-8c3b-4e57-9b21-3a5e7c9d0f11", 2, userId).getContent());
        assertEquals(1, db.checkIfIsDownloaded(2, userId));
        // The restore also stores the downloaded pages.
        assertNotNull(db.getCertainBookHtmlPage(2, "chapter2.xhtml"));

        // My books, opened by the restore, open the book where the stored history left off.
        final BooksActivity myBooks = start(started[0]);
        // The wait covers both the owned list and the row's open label.
        waitUntil("my books", () -> titles(myBooks).equals(Arrays.asList("River Stories"))
                && app.getString(R.string.books_open).equals(action(myBooks, 2).getText().toString()));
        click(myBooks, 2, R.id.book_action);
        waitUntil("the reader", () -> (started[0] = nextActivity()) != null);
        assertEquals(TinyMCEActivity.class.getName(), started[0].getComponent().getClassName());
        // The reader opens at chapter2.xhtml, the page the stored reading history points to.
        assertTrue(CSA.getInstance().mSessionManager.getBookModel().contains("\"xhtmlFileName\":\"chapter2.xhtml\""));
    }
}
