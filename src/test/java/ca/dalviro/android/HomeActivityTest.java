/*
 * Drives HomeActivity under Robolectric through its jobs: categories and featured books online and
 * offline, search and the buttons that open the books screen, login, registration, password reset
 * and change, logout, language, and the drawer's help, about, community and contact rows. The
 * static helpers start, startOnline, login, drawerClick, type, text and findText are also used by
 * BooksActivityTest, which calls login to finish a redeem begun while logged out. Results are read
 * from the shadow application's queues of started activities and services, from toasts, from the
 * session on CSA.getInstance() and from DatabaseHelper. Those queues build up over a test, so
 * tests pop or drain them in order before checking a start.
 */
package ca.dalviro.android;

import static ca.dalviro.android.TestServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.api.APIClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.utils.service.Constants;
import ca.dalviro.android.utils.service.DownloadCategoriesImagesService;
import ca.dalviro.android.utils.service.InitialSyncService;
import ca.dalviro.android.utils.service.SyncService;

import io.reactivex.Single;

import it.sephiroth.android.library.widget.HListView;

import okio.Okio;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The home screen's jobs, from HomeActivity as the app starts it, against the stand-in server
 * (TestCSA points csa.server at it). Each test has its own application, preferences and database.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The application whose started-activity and started-service queues the tests read.
     */
    final Application app = RuntimeEnvironment.getApplication();

    static HomeActivity start(Intent intent) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Runs the work the screen posted during setup, such as its first fragment transaction.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the home screen online and waits for the categories. */
    static HomeActivity startOnline() {
        final HomeActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Categories arrive asynchronously, so the screen counts as online once the adapter holds
        // at least one.
        waitUntil("categories", () -> categories(activity).getAdapter().getCount() > 0);
        return activity;
    }

    static HListView categories(HomeActivity activity) {
        return activity.findViewById(R.id.categories_hList);
    }

    static void drawerClick(HomeActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.drawer);
        // Clicks the drawer row at that position with no child view; the idle then runs what the
        // click posted, such as a fragment change.
        drawer.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(HomeActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(HomeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next started service of that class, skipping the others. */
    Intent nextService(Class<?> service) {
        Intent intent;
        do {
            // Each intent popped here is consumed, even one for another service or one with no
            // component, and null comes back once the queue runs out.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null
                || !service.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** What a pull on the home screen does. */
    static void pullToRefresh(HomeActivity activity) throws Exception {
        // Reads SwipeRefreshLayout's private listener by reflection and calls onRefresh on it
        // directly, the same code a user's pull runs, without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeContainer))).onRefresh();
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Logs in through the drawer's login form (or the form already shown) and waits for the session. */
    static void login(HomeActivity activity, String email, String password) {
        // The form is only opened from drawer row 1 when it is not already shown, as it is when
        // the screen was started with a login extra.
        if (activity.findViewById(R.id.login_email) == null) {
            drawerClick(activity, 1);
        }
        type(activity, R.id.login_email, email);
        type(activity, R.id.login_password, password);
        activity.findViewById(R.id.login_button).performClick();
        // The login is done once the session manager reports a logged-in user.
        waitUntil("login", () -> CSA.getInstance().mSessionManager.isLoggedIn());
    }

    @Test
    public void categoriesAndFeaturedOnlineThenCategoriesOffline() throws Exception {
        HomeActivity home = startOnline();
        HListView list = categories(home);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Fiction", ((Category) list.getItemAtPosition(0)).getName());
        // getChildAt(1) relies on the HListView having laid out both category views.
        assertEquals("History", ((TextView) list.getChildAt(1).findViewById(R.id.category_name)).getText().toString());
        RecyclerView featured = home.findViewById(R.id.featured_hList);
        // Featured books load separately from the categories, so they have their own wait.
        waitUntil("featured", () -> featured.getAdapter().getItemCount() == 2);

        // The first load saves the names and downloads the images for offline use.
        assertEquals(2, DatabaseHelper.getInstance(app).getCategoriesOffline().size());
        // The first load asks DownloadCategoriesImagesService for two image URLs, one for each
        // category.
        Intent download = nextService(DownloadCategoriesImagesService.class);
        assertEquals(2, download.getStringArrayListExtra("downloadUrls").size());
        // The service is not run by Robolectric, so it is built from the popped intent and started
        // with flags 0 and start id 1.
        Robolectric.buildService(DownloadCategoriesImagesService.class, download).create().startCommand(0, 1);
        final File dir = new File(app.getExternalFilesDir(null), "CSA/category");
        // One file per category lands in CSA/category.
        waitUntil("category images", () -> dir.listFiles() != null && dir.listFiles().length == 2);
        // An image with no stored name is left out.
        assertTrue(new File(dir, "002_extra.png").createNewFile());

        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline the featured rows stay two; a book's stored copy (here with no description) gives its text.
        DatabaseHelper.getInstance(app).addBookToMyBooks(1, 101, "Harbour Lights", null, null, null, null, null, null, null, 0, null, 1);
        // Marks each stored book as featured.
        DatabaseHelper.getInstance(app).getWritableDatabase().execSQL("UPDATE Books SET featured = 'true'");
        File featuredDir = new File(app.getExternalFilesDir(null), "CSA/featured");
        // Two cover files: one for the stored book and one, 001_no_row.png, with no book row
        // behind it.
        assertTrue(featuredDir.mkdirs() && new File(featuredDir, "000_cover.png").createNewFile()
                && new File(featuredDir, "001_no_row.png").createNewFile());
        featured.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, featured.getAdapter().getItemCount());
        // A null stored description shows as an empty text.
        assertEquals("", ((TextView) featured.getChildAt(0).findViewById(R.id.book_description)).getText().toString());

        HomeActivity offline = start(new Intent(app, HomeActivity.class));
        // A screen started offline covers the search with disable_search and makes the box
        // unfocusable.
        assertEquals(View.VISIBLE, offline.findViewById(R.id.disable_search).getVisibility());
        assertFalse(offline.findViewById(R.id.search_box).isFocusable());
        HListView offlineList = categories(offline);
        // Offline the categories come from the two saved names.
        assertEquals(2, offlineList.getAdapter().getCount());
        assertEquals("Fiction", ((TextView) offlineList.getChildAt(0).findViewById(R.id.category_name)).getText().toString());
        // Offline a category does not open, nor does a drawer row that needs the server.
        offlineList.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity());
        // Clears the toast, so the check after the drawer click below cannot see the category's
        // toast.
        ShadowToast.reset();
        // Drawer row 2 is the register form while logged out, which needs the server.
        drawerClick(offline, 2);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        // Back online, a pull reloads from the server and gives the search back.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The pull reloads at once: the search returns before the answer arrives.
        pullToRefresh(offline);
        assertEquals(View.GONE, offline.findViewById(R.id.disable_search).getVisibility());
        assertTrue(offline.findViewById(R.id.search_box).isFocusable());
        // The wait ends once the first category has an image again.
        waitUntil("categories reloaded", () -> ((Category) offlineList.getItemAtPosition(0)).getImage() != null);
    }

    @Test
    public void theBooksRequestThatKeepsTimingOutIsTriedThreeTimes() {
        // The real client, kept so the proxy can pass the other calls on to it.
        final APIClient server = CSA.getInstance().mApiClient;
        final AtomicInteger tries = new AtomicInteger();
        // Only getBooksSingle fails; Single.defer makes each subscription, retries included, build
        // a new error and count one try, and every other method is forwarded to the real client.
        CSA.getInstance().mApiClient = (APIClient) Proxy.newProxyInstance(APIClient.class.getClassLoader(),
                new Class<?>[] {APIClient.class}, (proxy, method, args) -> method.getName().equals("getBooksSingle")
                        ? Single.defer(() -> Single.error(new SocketTimeoutException("timeout " + tries.incrementAndGet())))
                        : method.invoke(server, args));
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Three tries each for the categories and for the featured pager.
        waitUntil("the tries", () -> tries.get() >= 6);
        // A further 200 ms of looper time leaves room for any extra try before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        home.pause().stop().destroy();
        // Exactly six: two requests, three tries each; a fourth try of either would give seven or
        // more.
        assertEquals(6, tries.get());
    }

    @Test
    public void searchTabsCategoryAndFeaturedOpenTheBooksScreen() {
        HomeActivity home = startOnline();
        EditText search = home.findViewById(R.id.search_box);
        // An empty search is refused with the three_letters toast.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(app.getString(R.string.three_letters), ShadowToast.getTextOfLatestToast());
        search.setText("river");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = nextActivity();
        assertEquals(BooksActivity.class.getName(), intent.getComponent().getClassName());
        // The typed term is passed to BooksActivity as the search extra.
        assertEquals("river", intent.getStringExtra("search"));

        // My books is hidden while logged out.
        assertEquals(View.GONE, home.findViewById(R.id.my_books_btn).getVisibility());
        home.findViewById(R.id.available_books_btn).performClick();
        assertEquals("available", nextActivity().getStringExtra("open_fragment"));

        categories(home).getChildAt(1).performClick();
        intent = nextActivity();
        // A category tap opens BooksActivity in category mode with the tapped category parcelled
        // in.
        assertTrue(intent.getBooleanExtra("selected_category", false));
        Category category = intent.getParcelableExtra("category");
        assertEquals(2, category.getId());
        assertEquals("History", category.getName());

        RecyclerView featured = home.findViewById(R.id.featured_hList);
        waitUntil("featured rows", () -> featured.getChildCount() > 0);
        featured.getChildAt(0).performClick();
        intent = nextActivity();
        assertEquals(BooksActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("featured_book", false));
        // A featured tap stores the book on CSA and marks the intent with featured_book.
        assertEquals("Harbour Lights", CSA.getInstance().getFeaturedBook().getTitle());
    }

    @Test
    public void loginStoresTheSessionStartsTheFirstSyncAndOpensTheBooks() {
        // A login asked for from a featured book, with that book's id.
        Intent intent = new Intent(app, HomeActivity.class).putExtra("login", "feature").putExtra("bookId", 1);
        HomeActivity home = start(intent);
        // A screen started with the login extra opens straight on the login form.
        assertEquals(app.getString(R.string.slide_login), text(home, R.id.home_actionbar_title));
        login(home, "reader@example.com", "secret1");

        // User, account and account application ids, and an access token, are all stored in the
        // session from the login answer.
        assertEquals(1, CSA.getInstance().mSessionManager.getUserId());
        assertEquals(11, CSA.getInstance().mSessionManager.getAccountId());
        assertEquals(21, CSA.getInstance().mSessionManager.getAccountApplicationId());
        assertNotNull(CSA.getInstance().mSessionManager.getAccessToken());
        assertEquals("reader@example.com", DatabaseHelper.getInstance(app).fetchAccountById(1).getEmail());
        Intent sync = nextService(InitialSyncService.class);
        // The first sync is started as a foreground service.
        assertEquals(Constants.ACTION.STARTFOREGROUND_ACTION, sync.getAction());
        Intent books = nextActivity();
        assertEquals(BooksActivity.class.getName(), books.getComponent().getClassName());
        assertTrue(books.getBooleanExtra("show feature", false));
        // After the login the books screen opens with show feature and the featured book's id.
        assertEquals(1, books.getIntExtra("bookID", 0));

        // Logged in: the drawer shows the email and the version, My books is offered, and the
        // sync that every start runs records its time.
        HomeActivity logged = startOnline();
        assertEquals("reader@example.com", text(logged, R.id.user_mail));
        assertEquals("v.0.1", text(logged, R.id.version));
        ListView drawer = logged.findViewById(R.id.drawer);
        // Once logged in, drawer row 1 logs out and row 2 changes the password.
        assertEquals(app.getString(R.string.slide_logout), drawer.getItemAtPosition(1).toString());
        assertEquals(app.getString(R.string.slide_change_pass), drawer.getItemAtPosition(2).toString());
        logged.findViewById(R.id.my_books_btn).performClick();
        assertEquals("myBooks", nextActivity().getStringExtra("open_fragment"));
        // The account's timestamp is set once the sync that every start runs completes.
        waitUntil("sync time", () -> DatabaseHelper.getInstance(app).fetchAccount(1).get(0).getTimestamp() != null);
    }

    @Test
    public void loginForARedeemHandsTheBookOnAndRefusesBadInput() {
        HomeActivity home = start(new Intent(app, HomeActivity.class).putExtra("login", "redeem"));
        home.findViewById(R.id.login_button).performClick();
        // An empty form is refused on the client with a field error on the email.
        assertEquals(app.getString(R.string.error_field_required), ((EditText) home.findViewById(R.id.login_email)).getError());

        type(home, R.id.login_email, "reader@example.com");
        type(home, R.id.login_password, "wrong");
        home.findViewById(R.id.login_button).performClick();
        // A wrong password gets the server's message in login_error and no session.
        waitUntil("login error", () -> home.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        assertEquals("Invalid email or password.", text(home, R.id.login_error));
        assertFalse(CSA.getInstance().mSessionManager.isLoggedIn());

        Books book = new Books();
        book.setBooksId(2);
        // The book the redeem was asked for is held on CSA until the login completes.
        CSA.getInstance().setFeaturedBook(book);
        login(home, "reader@example.com", "secret1");
        Intent books = nextActivity();
        assertTrue(books.getBooleanExtra("show redeem", false));
        // The login hands the same object on as a sticky event; removing it here returns it and
        // keeps it from reaching a later test.
        assertEquals(book, EventBus.getDefault().removeStickyEvent(Books.class));
    }

    @Test
    public void forgotPasswordSendsTheLinkOrSaysTheEmailIsUnknown() {
        HomeActivity home = startOnline();
        drawerClick(home, 1);
        home.findViewById(R.id.forgot_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset dialog is a framework DialogFragment found by its tag.
        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("resetPasswordDialog");
        View view = dialog.getView();

        // A domain with a subdomain, digits, a hyphen and capitals is a valid address.
        ((EditText) view.findViewById(R.id.email_reset)).setText("nobody@mail-2.Example.com");
        view.findViewById(R.id.link).performClick();
        waitUntil("unknown email", () -> view.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        // The server's refusal shows the email_not_exist string in the dialog.
        assertEquals(app.getString(R.string.email_not_exist), ((TextView) view.findViewById(R.id.error_message)).getText().toString());

        ((EditText) view.findViewById(R.id.email_reset)).setText("reader@example.com");
        view.findViewById(R.id.link).performClick();
        // A known address ends in the email_sent toast.
        waitUntil("email sent", () -> app.getString(R.string.email_sent).equals(ShadowToast.getTextOfLatestToast()));

        // An answer that comes after the user left the dialog is dropped.
        home.findViewById(R.id.forgot_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment left = (DialogFragment) home.getFragmentManager().findFragmentByTag("resetPasswordDialog");
        ((EditText) left.getView().findViewById(R.id.email_reset)).setText("nobody@example.com");
        left.getView().findViewById(R.id.link).performClick();
        // The dialog is dismissed with its request still running, and the pending transaction is
        // run so the dialog's view is gone.
        left.dismiss();
        home.getFragmentManager().executePendingTransactions();
        // Waits until OkHttp has no running calls, then idles the looper so the answer's callback
        // runs against the dismissed dialog; the test passes if that raises nothing.
        waitUntil("the answer", () -> CSA.getInstance().okHttpClient.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forgotPasswordInFrenchSaysTheEmailIsUnknownInFrench() {
        // The language is set before the screen starts, so its strings and the request use French.
        CSA.getInstance().mSessionManager.setLanguage("fr");
        HomeActivity home = startOnline();
        drawerClick(home, 1);
        home.findViewById(R.id.forgot_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((DialogFragment) home.getFragmentManager().findFragmentByTag("resetPasswordDialog")).getView();

        ((EditText) view.findViewById(R.id.email_reset)).setText("nobody@example.com");
        view.findViewById(R.id.link).performClick();
        waitUntil("unknown email", () -> view.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        // The refusal text is in French.
        assertEquals("Cette adresse courriel n'existe pas.", ((TextView) view.findViewById(R.id.error_message)).getText().toString());
    }

    @Test
    public void registerThenLoginAndChangeThePassword() {
        HomeActivity home = startOnline();
        // While logged out, drawer row 2 opens registration, whose page makes the logo
        // unclickable.
        drawerClick(home, 2);
        assertEquals(app.getString(R.string.slide_register), text(home, R.id.home_actionbar_title));
        assertFalse(home.findViewById(R.id.logo).isClickable());

        // A new address on each run, built from System.nanoTime, so it is not already registered.
        String email = "new" + System.nanoTime() + "@example.com";
        type(home, R.id.register_first_name, "Cleo");
        type(home, R.id.register_last_name, "New");
        // An address that is already registered comes first, to get the taken-email error.
        type(home, R.id.register_email, "reader@example.com");
        type(home, R.id.register_password, "pass1");
        type(home, R.id.register_confirm_password, "pass1");
        home.findViewById(R.id.register_button).performClick();
        waitUntil("email taken", () -> home.findViewById(R.id.register_error).getVisibility() == View.VISIBLE);
        assertEquals("Email is already taken.", text(home, R.id.register_error));

        type(home, R.id.register_email, email);
        home.findViewById(R.id.register_button).performClick();
        waitUntil("registered", () -> app.getString(R.string.register_success).equals(ShadowToast.getTextOfLatestToast()));
        Intent next = nextActivity();
        // A successful registration starts the home screen with login set to "register".
        assertEquals("register", next.getStringExtra("login"));

        // The home screen opened for "register" shows the login form.
        HomeActivity loginScreen = start(next);
        login(loginScreen, email, "pass1");

        ActivityController<HomeActivity> loggedScreen = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).setup();
        HomeActivity logged = loggedScreen.get();
        // Logged in, drawer row 2 opens the password change form.
        drawerClick(logged, 2);
        type(logged, R.id.old_password, "wrong1");
        type(logged, R.id.new_password, "pass2");
        type(logged, R.id.confirm_new_password, "pass2");
        logged.findViewById(R.id.change_password_button).performClick();
        waitUntil("refused", () -> logged.findViewById(R.id.change_password_error).getVisibility() == View.VISIBLE);
        // A wrong old password shows the server's message.
        assertEquals("Incorrect password.", text(logged, R.id.change_password_error));

        type(logged, R.id.old_password, "pass1");
        // Empties the queue so that the home screen the change starts is the next intent.
        while (nextActivity() != null) {
            // earlier starts
        }
        logged.findViewById(R.id.change_password_button).performClick();
        waitUntil("changed", () -> app.getString(R.string.password_changed).equals(ShadowToast.getTextOfLatestToast()));

        // The home screen that the change reopens is created before the old one is destroyed.
        ActivityController<HomeActivity> reopened = Robolectric.buildActivity(HomeActivity.class, nextActivity()).create();
        loggedScreen.pause().stop().destroy();
        // Only now is the reopened screen taken through start, resume and visible.
        HomeActivity again = reopened.start().resume().visible().get();
        waitUntil("the reopened screen's categories", () -> categories(again).getAdapter().getCount() > 0);
    }

    @Test
    public void logoutIsRefusedWhileABookDownloadsAndOtherwiseEndsTheSession() {
        login(startOnline(), "reader@example.com", "secret1");
        HomeActivity logged = startOnline();
        // Set in try and cleared in finally, so a failed assertion leaves no download flag for a
        // later test.
        BooksAdapter.isBookDownloading.set(true);
        try {
            drawerClick(logged, 1);
            // While a book downloads, the logout row only shows cant_logout and the session stays.
            assertEquals(app.getString(R.string.cant_logout), ShadowToast.getTextOfLatestToast());
            assertTrue(CSA.getInstance().mSessionManager.isLoggedIn());
        } finally {
            BooksAdapter.isBookDownloading.set(false);
        }
        // Pops the books screen the login opened, so the restart below is the next intent.
        nextActivity(); // the books screen the login opened
        drawerClick(logged, 1);
        assertFalse(CSA.getInstance().mSessionManager.isLoggedIn());
        // Logging out stops SyncService and clears the drawer's email.
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", text(logged, R.id.user_mail));
        Intent restart = nextActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // The app restarts at HomeActivity with CATEGORY_HOME.
        assertTrue(restart.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void languageSwitchesToFrenchAndBack() {
        HomeActivity home = startOnline();
        drawerClick(home, 3);
        ListView drawer = home.findViewById(R.id.drawer);
        // getView builds a new row for position 3 from the adapter, which is how the test reaches
        // the language sub-items the click expanded.
        View row = drawer.getAdapter().getView(3, null, drawer);
        assertEquals(View.VISIBLE, row.findViewById(R.id.sub_items).getVisibility());
        row.findViewById(R.id.french_language).performClick();
        // French is stored as "fr", English below as "en-US".
        assertEquals("fr", CSA.getInstance().mSessionManager.getLanguage());

        // Each language switch starts a new home screen, which shows the strings of the chosen
        // language.
        HomeActivity french = start(nextActivity());
        assertEquals("Lecteur CSA", text(french, R.id.home_actionbar_title));
        ListView frenchDrawer = french.findViewById(R.id.drawer);
        assertEquals("Connexion", frenchDrawer.getItemAtPosition(1).toString());

        frenchDrawer.getAdapter().getView(3, null, frenchDrawer).findViewById(R.id.english_language).performClick();
        assertEquals("en-US", CSA.getInstance().mSessionManager.getLanguage());
        HomeActivity english = start(nextActivity());
        assertEquals("CSA Reader", text(english, R.id.home_actionbar_title));
    }

    @Test
    public void helpAboutUsCommunityAndContactUs() throws Exception {
        // As on a device, the public folders (Download) are inside the external storage directory.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        HomeActivity home = startOnline();
        drawerClick(home, 4);
        // Drawer row 4 first asks for write access to external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request was queued as a started activity, so it is popped here.
        nextActivity(); // the permission request
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission granted, the same row starts the viewer intent.
        drawerClick(home, 4);
        Intent help = nextActivity();
        // What a device does for the app's target: file URIs may leave the app below SDK 24, and
        // the public Download folder is in reach below SDK 29.
        if (app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            // On a device this setting is on from SDK 24, so prepareToLeaveProcess throws if a
            // file URI would leave the app; finally turns it off again so other tests are
            // unaffected.
            StrictMode.enableDeathOnFileUriExposure();
        }
        try {
            help.prepareToLeaveProcess(home);
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        // The app targets below SDK 29, where the public Download folder is in reach.
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.Q);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("application/pdf", help.getType());
        // The copy is the bundled help document, a PDF, that the viewer may read through the app's provider.
        assertTrue((help.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The FileProvider is created from the ProviderInfo that the URI's authority resolves to,
        // so the content resolver below can open it.
        Robolectric.buildContentProvider(FileProvider.class).create(
                app.getPackageManager().resolveContentProvider(help.getData().getAuthority(), 0));
        byte[] pdf = Okio.buffer(Okio.source(app.getContentResolver().openInputStream(help.getData()))).readByteArray();
        // The first five bytes are the PDF header.
        assertEquals("%PDF-", new String(pdf, 0, 5, StandardCharsets.US_ASCII));
        // The copy matches the bundled Android_help.pdf asset byte for byte.
        assertArrayEquals(Okio.buffer(Okio.source(app.getAssets().open("Android_help.pdf"))).readByteArray(), pdf);

        drawerClick(home, 5);
        assertEquals(app.getString(R.string.slide_about_us), text(home, R.id.home_actionbar_title));
        // About us shows the home icon and the about_us_text somewhere in the main content.
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_icon).getVisibility());
        assertNotNull(findText(home.findViewById(R.id.main_content), app.getString(R.string.about_us_text)));

        drawerClick(home, 6);
        Intent community = nextActivity();
        assertEquals(Intent.ACTION_VIEW, community.getAction());
        // Community opens the browser on the publisher's community site.
        assertTrue(community.getDataString().startsWith("https://community.publisher.example/"));

        drawerClick(home, 7);
        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Contact us wraps an ACTION_SEND email in a chooser, and its first recipient is checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("training@publisher.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    static TextView findText(View view, String text) {
        // Searches depth first, the view before its children, returning the first TextView whose
        // whole text equals the string, or null when none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
