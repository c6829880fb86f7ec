/*
 * Shows one book in a bridge web view: onCreate rebuilds the open book, its prepared model and its
 * file list from JSON held by the session manager, finishes at once if the book or the model is
 * missing, and then loads the bundled Reader.html. From there the page drives the work through
 * four registered handlers. bridgeInitialized leads to showBook. getChapter and openPopup build
 * their data on an io thread and act on it on the main thread. addUserHistoryActivity is queued to
 * a BridgeCallHandler on a background HandlerThread. Every subscription goes into one
 * CompositeDisposable, which onDestroy clears before quitting that thread. onResume either shows a
 * global search result that was clicked or, after a visit to settings, reapplies the rotation lock
 * and resends the book.
 */
package ca.dalviro.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.HandlerThread;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;

import ca.dalviro.android.async.ChapterDataForPopupView;
import ca.dalviro.android.async.GetChapterDataAsync;
import ca.dalviro.android.async.ShowBookWithHtmlPageAsync;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.BridgeHandlerModel;
import ca.dalviro.android.model.FileNamesWraper;
import ca.dalviro.android.model.PopupWindowModel;
import ca.dalviro.android.model.PrepareBookModel;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.Settings;
import ca.dalviro.android.model.ShowBookWithHtmlPage;
import ca.dalviro.android.utils.BridgeCallHandler;
import ca.dalviro.android.utils.LanguageUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The reader. It shows the book that BooksPresenter.openBook left in the session (open_book,
 * model_book, fileNamesWraper, BookFolderPath) in the page www/Reader.html. The page asks for the
 * book (bridgeInitialized, answered by initBook) and for chapters (getChapter), opens non-linear
 * pages in PopupViewActivity (openPopup) and reports the chapter read (addUserHistoryActivity).
 */
public class TinyMCEActivity extends BaseActivity {

    /**
     * Set by GlobalSearchActivity when a search result is clicked; the result's chapter
     * (GlobalSearchActivity.clickedContent) is shown when the reader is back in front.
     */
    public static SearchViewModel searchViewModel;

    private final Gson gson = new Gson();
    /**
     * Holds every reader subscription; onDestroy clears it, so results that arrive after that are
     * dropped instead of reaching the web view.
     */
    private CompositeDisposable compositeDisposable;
    /**
     * Runs on handlerThread's looper, so history messages are handled off the main thread, in the
     * order they were sent.
     */
    private BridgeCallHandler mServiceHandler;
    private HandlerThread handlerThread;
    private BridgeWebView readerWebView;
    private Books openBook;
    private PrepareBookModel bookModel;
    private List<FileNamesWraper> fileNames;
    private String bookFolderPath;
    /**
     * The book folder as a file URL, handed to every chapter and page builder below.
     */
    private String userUrl;
    private boolean oldVersion;
    /**
     * Set when the settings item starts SettingsActivity; the next onResume that shows no search
     * result consumes it once.
     */
    private boolean settingsOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.setLocalization();
        setContentView(R.layout.activity_tinymce);
        compositeDisposable = new CompositeDisposable();
        oldVersion = getIntent().getBooleanExtra("old_version", false);

        // A missing session value gives null here. Only the book and the model are checked below;
        // fileNames is passed on as it is.
        openBook = gson.fromJson(CSA.getInstance().mSessionManager.getOpenBook(), Books.class);
        bookModel = gson.fromJson(CSA.getInstance().mSessionManager.getBookModel(), PrepareBookModel.class);
        fileNames = gson.fromJson(CSA.getInstance().mSessionManager.getFileNamesWrapper(),
                new TypeToken<List<FileNamesWraper>>() {
                }.getType());
        bookFolderPath = CSA.getInstance().mSessionManager.getBookFolderPath();
        userUrl = "file://" + bookFolderPath;
        // Without a book or a model there is nothing to show. onResume then finds readerWebView
        // null and returns, and onDestroy skips the thread, which was never started.
        if (openBook == null || bookModel == null) {
            finish();
            return;
        }
        setTitle(openBook.getTitle());
        applyRotationLock();

        // Background priority keeps history writes from competing with the UI thread.
        handlerThread = new HandlerThread("reader", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mServiceHandler = new BridgeCallHandler(handlerThread.getLooper(), compositeDisposable);

        readerWebView = findViewById(R.id.readerWebView);
        WebSettings settings = readerWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // Pages may load local files, but scripts running from file URLs get neither cross-file
        // nor universal access.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // showBook works asynchronously, so the page gets its "1" before initBook is sent.
        readerWebView.registerHandler("bridgeInitialized", (data, function) -> {
            showBook();
            function.onCallBack("1");
        });
        // The data the page sends is the chapter's file name. The page's callback receives the
        // chapter JSON; on failure the error is only logged and the page gets no answer.
        readerWebView.registerHandler("getChapter", (fileName, function) ->
                compositeDisposable.add(chapterSingle(fileName, null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(function::onCallBack, Timber::e)));
        // The acknowledgement is sent at once; PopupViewActivity starts later, once the popup
        // model has been built.
        readerWebView.registerHandler("openPopup", (data, function) -> {
            compositeDisposable.add(popupSingle(data)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::openPopupView, Timber::e));
            function.onCallBack("1");
        });
        // The book id is added so the handler knows which book the history entry belongs to.
        readerWebView.registerHandler("addUserHistoryActivity", (data, function) -> {
            BridgeHandlerModel model = new BridgeHandlerModel();
            model.setData(data);
            model.setBookId(openBook.getBooksId());
            mServiceHandler.sendMessage(mServiceHandler.obtainMessage(BridgeCallHandler.ADD_USER_HISTORY_ACTIVITY, model));
            function.onCallBack("1");
        });

        AssetManager am = getAssets();
        try (InputStream is = am.open("www/Reader.html", AssetManager.ACCESS_BUFFER)) {
            // The asset www folder is the base URL, so relative scripts and styles in Reader.html
            // resolve there.
            readerWebView.loadDataWithBaseURL("file:///android_asset/www/", PopupViewActivity.StreamToString(is),
                    "text/html", "utf-8", null);
        } catch (IOException e) {
            // If the asset cannot be read, no page loads and none of the handlers above will ever
            // fire.
            Timber.e(e);
        }
    }

    /**
     * Applies the user's saved rotation lock (SettingsActivity's LockScreen): 10, 11, 12, 13 lock
     * the screen to the orientation of the display rotation 0, 90, 180, 270 it was saved in,
     * counted from the display's natural orientation (landscape on most tablets); 0 unlocks it.
     */
    private void applyRotationLock() {
        Settings saved = DatabaseHelper.getInstance(this).getSetting(CSA.getInstance().mSessionManager.getUserId());
        // Saved values 10..13 become 0..3. Anything else, including 0 or missing settings (-1),
        // falls outside 0..3 and leaves the orientation unspecified.
        int lock = saved != null ? saved.getLockScreen() - 10 : -1;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Even rotations (0, 180) keep the natural orientation. For example, rotation 1 (90
        // degrees) while the configuration is portrait gives false != true, so the natural
        // orientation is landscape; rotation 0 in portrait gives true != true, so it is portrait.
        boolean naturalLandscape = (rotation % 2 == 0)
                != (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        int[] orientations = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE};
        // A landscape-natural display shifts the index by one. For example, lock 13 on a tablet
        // gives (3+1)%4 = 0, so PORTRAIT; lock 11 on a phone gives 1, so LANDSCAPE.
        setRequestedOrientation(lock >= 0 && lock <= 3 ? orientations[(lock + (naturalLandscape ? 1 : 0)) % 4]
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /** Sends the book with its start chapter and the user's display settings to the page. */
    private void showBook() {
        // The account lookup and the page building run on an io thread. The finished JSON goes to
        // the page's initBook with no callback.
        compositeDisposable.add(Single.fromCallable(() -> {
            Accounts account = DatabaseHelper.getInstance(CSA.getInstance())
                    .fetchAccountById(CSA.getInstance().mSessionManager.getUserId());
            ShowBookWithHtmlPage book = ShowBookWithHtmlPageAsync.getShowBookWithHtmlPage(fileNames,
                    bookModel.getFileName().getBookHtmlPage(), userUrl, bookModel.getSections(), openBook,
                    bookModel.getOpfPath(), bookModel.getTOCHtmlString(), bookModel.getActiveChapterId(),
                    bookModel.getLatestActivityHistory(), account);
            // The start chapter is always the model's xhtml file, whatever the builder set.
            book.setCurrentChapterId(bookModel.getFileName().getXhtmlFileName());
            return gson.toJson(book);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> readerWebView.callHandler("initBook", json, null), Timber::e));
    }

    /** The chapter of fileName as GetChapterDataAsync builds it, with the words to mark in it. */
    private Single<String> chapterSingle(final String fileName, final JsonObject searchWord) {
        // Lazy: nothing is read until the Single is subscribed, and each subscription builds the
        // chapter again.
        return Single.fromCallable(() -> {
            JsonObject chapter = GetChapterDataAsync.didFinishGetCssContent(GetChapterDataAsync.getChapterDataBridge(
                    fileName, userUrl, bookFolderPath, bookModel.getSections(), openBook, fileNames));
            // Only search results pass a searchWord; chapters the page asks for get none.
            if (searchWord != null) {
                chapter.add("searchWord", searchWord);
            }
            return chapter.toString();
        });
    }

    /**
     * data: {fileName, userStyleSettings {BackgroundColor, FontColor, FontSize}, activeTocLink};
     * the page's file is looked for under the book's folder and its opf folder.
     */
    private Single<PopupWindowModel> popupSingle(final String data) {
        return Single.fromCallable(() -> {
            // Only fileName is read here; the whole data string goes on to
            // ChapterDataForPopupView. Malformed data fails the Single, and the failure is only
            // logged.
            String fileName = new JsonParser().parse(data).getAsJsonObject().get("fileName").getAsString();
            String bookPath = CSA.getInstance().getExternalFilesDir(null) + "/"
                    + BooksOperations.titleModification(openBook.getTitle());
            return ChapterDataForPopupView.getObject(openBook, bookModel.getSections(),
                    GetChapterDataAsync.getChapterDataBridge(fileName, userUrl, bookFolderPath,
                            bookModel.getSections(), openBook, fileNames),
                    data, bookPath, bookModel.getOpfPath());
        });
    }

    private void openPopupView(PopupWindowModel popupWindowModel) {
        // The model goes through the CSA instance, not through intent extras.
        CSA.getInstance().setPopupWindowModel(popupWindowModel);
        Intent intent = new Intent(this, PopupViewActivity.class);
        intent.putExtra("old_version", oldVersion);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (readerWebView == null) {
            return;
        }
        String clicked = GlobalSearchActivity.clickedContent;
        // Both values must be set. They are cleared before anything is parsed, so the same result
        // is never shown on a later resume.
        if (searchViewModel != null && clicked != null) {
            // {fileName, searchWord {search, searchWord, indexOnPage}} from SearchResults.html
            searchViewModel = null;
            GlobalSearchActivity.clickedContent = null;
            JsonObject result = new JsonParser().parse(clicked).getAsJsonObject();
            // A searchWord that is missing or not an object opens the chapter without marks.
            JsonObject searchWord = result.has("searchWord") && result.get("searchWord").isJsonObject()
                    ? result.getAsJsonObject("searchWord") : null;
            compositeDisposable.add(chapterSingle(result.get("fileName").getAsString(), searchWord)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(json -> readerWebView.callHandler("showChapter", json, null), Timber::e));
        } else if (settingsOpened) {
            settingsOpened = false;
            // Settings may have changed both the lock and the display settings that showBook
            // sends.
            applyRotationLock();
            showBook();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.reader_search) {
            Intent intent = new Intent(this, GlobalSearchActivity.class);
            // Hands the book's non-linear page names to the search screen.
            intent.putStringArrayListExtra("nonLinear", new ArrayList<>(bookModel.getSections().get("nonLinearLinks")));
            startActivity(intent);
            return true;
        } else if (id == R.id.reader_settings) {
            settingsOpened = true;
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Pending chapter and popup work is disposed. quitSafely lets messages that are already
        // due, such as history writes, finish before the looper stops.
        super.onDestroy();
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }
}
