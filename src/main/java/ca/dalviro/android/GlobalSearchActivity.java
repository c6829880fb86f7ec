package ca.dalviro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ca.dalviro.android.bridge.BridgeHandler;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.bridge.CallBackFunction;
import ca.dalviro.android.bridge.DefaultHandler;
import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.LinearSearchItems;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.Position;
import ca.dalviro.android.model.SearchDictionary;
import ca.dalviro.android.model.SearchNoteDictionary;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.search.ContentSearchManager;
import ca.dalviro.android.search.ContentSearchOperations;
import ca.dalviro.android.search.ContentSearchProvider;
import ca.dalviro.android.search.FindIndexesManager;
import ca.dalviro.android.search.PrepareSearchResultsManager;
import ca.dalviro.android.search.PrepareSearchResultsProvider;
import ca.dalviro.android.utils.LanguageUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GlobalSearchActivity extends BaseActivity implements

        ContentSearchManager.SearchResultsCallback,
        PrepareSearchResultsManager.AllSearchResultsCallback,
        FindIndexesManager.AllIndexesCallback {


    /**
     * Holds every Rx subscription of this screen, including the ones the search providers are
     * built with, so clearing it in onDestroy stops all pending work at once.
     */
    private CompositeDisposable compositeDisposable;
    public EditText searchView;
    private Spinner spinnerChapters;
    private BridgeWebView searchWebView;
    private ProgressBar mLoading;
    private Button searchBtn;
    private ImageView close;
    private ContentSearchManager contentSearchManager;
    private PrepareSearchResultsProvider prepareSearchResultsManager;

    /**
     * Spinner labels: index 0 is the "search all" label and index p (p >= 1) is the title of
     * treeItems.get(p - 1), indented by depth.
     */
    private ArrayList<String> spinnerValues = new ArrayList<>();
    /**
     * Spinner position chosen by the user; stays -1 until the first selection, and single-chapter
     * code reads the chapter at selectedItem - 1.
     */
    private int selectedItem = -1;
    private boolean notesIncluded = false;
    /**
     * JSON of the last hit the user tapped in the page; static so it outlives this activity after
     * finish(), and reset to null on each create.
     */
    public static String clickedContent;
    /**
     * After loadChapters this is the same list instance as treeItems, so indexOf on it gives the
     * chapter's TOC position.
     */
    private ArrayList<TreeItem> arrTOC = new ArrayList<>();
    private int bookID;
    private List<Markings> notesFetched = new ArrayList<>();
    /**
     * Queue of pending matches; its first ten entries (or fewer) are the batch currently being
     * rendered and are removed once the page has received it.
     */
    private ArrayList<SearchResult> allResults = new ArrayList<>();
    private ArrayList<TreeItem> treeItems = new ArrayList<>();
    private SearchViewModel searchViewModel;
    private static final String BRIDGE_KEY = "android";
    /**
     * Static guard read by Rx callbacks so they do not touch views after onDestroy has set it to
     * false.
     */
    private static boolean isActivityActive;
    private List<BookHtmlPages> fetchedBookHtmlPages = new ArrayList<>();
    /**
     * Word of the running search; written on the background thread in getSearchJsonObject and
     * reused by every later batch request.
     */
    private String searchWord;
    /**
     * Static flag set when the user leaves by back or home, reset to false on each create.
     */
    public static boolean backClicked;
    /**
     * Keeps setupWebView from adding the search box listeners more than once, since it runs again
     * on every reset.
     */
    private boolean searchListenersAdded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Localization is applied before the layout is inflated so its strings come out in the
        // chosen language.
        LanguageUtils.setLocalization();
        compositeDisposable = new CompositeDisposable();

        isActivityActive = true;

        setContentView(R.layout.search_activity);
        Timber.d("clearSearchedObjects  onCreate");

        // The action bar uses a custom view holding a title and a back label instead of the
        // default title.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_title);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        TextView tv = getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        tv.setText(getResources().getString(R.string.search_text));

        TextView backText = getSupportActionBar().getCustomView().findViewById(R.id.back_text);
        backText.setText(getResources().getString(R.string.back));

        // The back label stops both providers before finishing so no batch callback runs against a
        // closed screen, and clears the search stored in the session.
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClicked = true;
                stopContentSearch();
                stopPrepareSearchManager();
                clearSearchedObjects();
                finish();
            }
        });

        // Statics carry over from an earlier instance, so they are reset here before any search
        // starts.
        clickedContent = null;
        backClicked = false;
        searchView = findViewById(R.id.search_box);
        spinnerChapters = findViewById(R.id.chapter_spinner);
        CheckBox notes = findViewById(R.id.include_notes);
        searchWebView = findViewById(R.id.searchWebView);
        mLoading = findViewById(R.id.search_loading);
        searchBtn = findViewById(R.id.search_btn);
        close = findViewById(R.id.close_search);


        // Must run after the views are found, because setupWebView also attaches listeners to
        // searchView, close and searchBtn.
        setupWebView();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The open book comes from the session as JSON; when it is missing the search setup is
        // skipped and a dialog is shown instead.
        Books book = new Gson().fromJson(CSA.getInstance().mSessionManager.getOpenBook(), Books.class);
        if (book != null) {

            searchViewModel = new SearchViewModel();
            searchViewModel.setOpenBook(book);
            // Links passed in by the caller under "nonLinear" are kept on the view model that
            // travels with every batch request.
            ArrayList<String> nonLinearLinks = getIntent().getStringArrayListExtra("nonLinear");
            searchViewModel.setNonLinearLinks(nonLinearLinks);

            // bookID and searchViewModel must be set before loadChapters, which reads the TOC for
            // this id and stores it on the view model.
            bookID = book.getBooksId();
            loadChapters();
            // Registers the page-to-native handlers; the page can call them only once these
            // registrations are done.
            getChapterInDiffView();
            getBookmarkById();

            spinnerChapters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                // The chosen position is also saved in the session, and a new choice re-enables
                // the search button.
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedItem = position;
                    searchBtn.setEnabled(true);
                    CSA.getInstance().mSessionManager.setSearchChapterSpinner(selectedItem);

                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Queries shorter than three characters only show a toast and start
                        // nothing.
                        if (searchView.getText().toString().length() < 3) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.three_letters), Toast.LENGTH_LONG).show();
                        } else {

                            // Any running search is stopped first, then fresh providers are built
                            // before searchWord so getSearchJsonObject finds non-null managers to
                            // hand pages and batches to.
                            stopContentSearch();
                            stopPrepareSearchManager();

                            contentSearchManager = new ContentSearchProvider(compositeDisposable);
                            prepareSearchResultsManager = new PrepareSearchResultsProvider(compositeDisposable);
                            searchWord(searchView.getText().toString());
                            // hide virtual keyboard
                            View focusedView = getCurrentFocus();
                            if (focusedView != null) {
                                InputMethodManager inputManager = (InputMethodManager) getSystemService(GlobalSearchActivity.this.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                            }
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                }
            });


            notes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Changing the notes option re-enables the button so the same word can be
                    // searched again with the new setting.
                    searchBtn.setEnabled(true);
                    notesIncluded = b;
                }
            });


            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emptying the text also fires afterTextChanged, which runs the same reset
                    // steps of stopping the providers, reloading the page and clearing the session
                    // search.
                    searchView.setText("");
                    stopContentSearch();
                    stopPrepareSearchManager();
                    setupWebView();
                    clearSearchedObjects();
                    searchBtn.setEnabled(true);
                }
            });
        } else {
            // Without an open book, OK opens BooksActivity as a new task and Cancel dismisses the
            // dialog and disables the search box for the rest of this screen's life.
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.search_not_available))
                    .setMessage(getResources().getString(R.string.something_wrong) + " " + getResources().getString(R.string.reopen_book))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(GlobalSearchActivity.this, BooksActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            searchView.setEnabled(false);
                        }
                    })
                    .show();
        }

    }

    /**
     * Setting the field to null is what makes later batch steps stop: onSearchResultsFinished and
     * the load callbacks only request more while contentSearchManager is non-null.
     */
    private void stopContentSearch() {
        if (contentSearchManager != null) {
            contentSearchManager.forceStopSearching();
            contentSearchManager = null;
        }
    }

    /**
     * Shows the loading bar and runs getSearchJsonObject on an IO thread with the spinner's
     * current label, delivering the result on the main thread.
     */
    public void searchWord(String wordToSearch) throws InterruptedException {

        mLoading.setVisibility(View.VISIBLE);
        searchView.clearFocus();

        compositeDisposable.add(getSearchJsonObject(wordToSearch, spinnerChapters.getSelectedItem().toString())

                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<String>() {
                    @Override
                    public void onSuccess(String json) {

                        // The Single may finish after the screen is gone, so the page is only
                        // updated while the activity is active.
                        if (isActivityActive) {

                            // An empty string means matches go out through the providers in
                            // batches, and onSearchResultsFinished hides the loading bar; only the
                            // notes-only JSON is sent from here.
                            if (!json.equals("")) {
                                searchWebView.callHandler("searchResults", json, new CallBackFunction() {
                                    @Override
                                    public void onCallBack(String data) {
                                        Log.d("searchResults", data);
                                        mLoading.setVisibility(View.GONE);
                                    }
                                });

                            }

                        }
                    }


                    @Override
                    public void onError(Throwable e) {
                        // On failure the message is logged and the loading bar hidden so the
                        // screen does not stay busy.
                        String msg = e != null && e.getMessage() != null ? e.getMessage() : "failed to get message";
                        Timber.e(msg);

                        if (isActivityActive) {
                            mLoading.setVisibility(View.GONE);
                        }
                    }
                }));
    }


    /**
     * Runs on the IO thread and sets up the whole search: it resets the result state, fetches
     * pages, selects notes, then starts batching or builds the notes-only JSON.
     */
    private Single<String> getSearchJsonObject(String searchWord, String selectedChapter) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {

                // Old matches and pages from an earlier search are dropped before any new result
                // is added.
                allResults.clear();
                if (fetchedBookHtmlPages != null)
                    fetchedBookHtmlPages.clear();


                GlobalSearchActivity.this.searchWord = searchWord;


                // Returns null when no page matched, which sends the code past the page branch to
                // the notes step.
                fetchedBookHtmlPages = fetchBookHtmlPagesByBookID(searchViewModel.getOpenBook().getBooksId(), searchWord, spinnerValues);

                ArrayList<LinearSearchItems> popupItems = new ArrayList<>();
                ArrayList<LinearSearchItems> bodyContent = new ArrayList<>();
                ArrayList<SearchNoteDictionary> nds = new ArrayList<>();

                // For "search all" every matching note of the book for this user is kept; for one
                // chapter the same query is filtered down to that chapter.
                if (selectedChapter.equals(getResources().getString(R.string.search_all))) {
                    notesFetched.clear();
                    notesFetched = DatabaseHelper.getInstance(getApplicationContext()).getNotesForBook(searchViewModel.getOpenBook().getBooksId(), CSA.getInstance().mSessionManager.getUserId(), 4, searchWord);
                } else {
                    notesFetched.clear();
                    List<Markings> bookNotes = DatabaseHelper.getInstance(getApplicationContext()).getNotesForBook(searchViewModel.getOpenBook().getBooksId(), CSA.getInstance().mSessionManager.getUserId(), 4, searchWord);
                    // spinner position 0 is "search all", so chapters are shifted by one
                    String hrefValue = treeItems.get(selectedItem - 1).getHrefValue();
                    // The fragment after "#" is cut from the chapter href, e.g. "ch03.xhtml#sec2"
                    // becomes "ch03.xhtml", so notes anywhere in that file match.
                    if (hrefValue.contains("#")) {
                        int hashIndex = hrefValue.indexOf("#");

                        hrefValue = hrefValue.substring(0, hashIndex);
                    }

                    for (Markings mm : bookNotes) {
                        String chapterName = mm.getChapter();
                        if (chapterName.contains("#")) {

                            int indHref = chapterName.indexOf("#");
                            chapterName = chapterName.substring(0, indHref);
                        }

                        // A note is kept when the href contains its chapter id or its own chapter
                        // name without fragment equals the href, e.g. "ch03.xhtml#p5" trims to
                        // "ch03.xhtml" and matches.
                        if ((hrefValue.contains(mm.getChapterId())) || (chapterName.equals(hrefValue))) {
                            notesFetched.add(mm);
                        }
                    }
                }


                if (fetchedBookHtmlPages != null && fetchedBookHtmlPages.size() > 0) {
                    // With one chapter, each page goes to the prepare provider with the TOC and
                    // spinner position; its results come back through onAllSearchObjectsLoaded,
                    // which appends them and starts batching.
                    if (!selectedChapter.equals(getResources().getString(R.string.search_all))) {
                        for (BookHtmlPages bhp : fetchedBookHtmlPages) {

                            if ((prepareSearchResultsManager != null)) {
                                prepareSearchResultsManager.loadAllResults(GlobalSearchActivity.this, bhp, searchWord, searchViewModel, treeItems, selectedItem);
                            }
                        }
                    }
                    else{
                        // With all chapters, the match indexes are found here, and each occurrence
                        // becomes one SearchResult tied to its page.
                        for(BookHtmlPages bhp:fetchedBookHtmlPages){

                            ArrayList<Integer> arr = ContentSearchOperations.findIndexes(searchWord,bhp.getBodyContentWithout());

                            for(Integer i:arr){
                                SearchResult sr = new SearchResult();
                                sr.setBhp(bhp);
                                sr.setIndex(i);
                                allResults.add(sr);
                            }

                        }

                        // Only the first ten go out now, e.g. with 23 matches items 0 to 9; the
                        // rest wait in allResults for onSearchResultsFinished.
                        if (allResults.size() > 10) {
                            ArrayList<SearchResult> batch = new ArrayList<>();
                            for (int i = 0; i < 10; i++) {
                                batch.add(allResults.get(i));
                            }

                            if (contentSearchManager != null)
                                contentSearchManager.loadSearchResults(GlobalSearchActivity.this, searchWord, notesIncluded, batch, searchViewModel, notesFetched);
                        } else {
                            if (contentSearchManager != null)
                                contentSearchManager.loadSearchResults(GlobalSearchActivity.this, searchWord, notesIncluded, allResults, searchViewModel, notesFetched);
                        }
                    }
                    // When pages matched, the notes-only JSON below is not built; notesFetched
                    // goes to the provider with each batch instead.
                    return "";
                }

                // Note snippets are built only when notes are included and no page matched.
                if (notesIncluded && notesFetched != null && notesFetched.size() > 0) {
                    for (Markings mm : notesFetched) {
                        String note = mm.getNote();
                        for (Integer index : ContentSearchOperations.findIndexes(searchWord, note)) {
                            int position = index;
                            // snippet starts up to 50 characters before the match
                            int start = position - 50;
                            if (start < 0) {
                                start = 0;
                            }
                            // The snippet spans up to 100 characters beyond the word, cut at the
                            // note's end: for a 120-character note and "grace" at index 100, start
                            // is 50, length 105 becomes 70, and the match sits at offset 50.
                            int length = searchWord.length() + 100;
                            SearchNoteDictionary snd = new SearchNoteDictionary();
                            try {
                                if (start + length > note.length()) {
                                    length = note.length() - start;
                                }
                                snd.setStringText(ContentSearchOperations.surroundingTextWithSpanNotes(note.substring(start, start + length), searchWord, mm.getChapterId(), position - start, mm.getSyncGuid()));
                                snd.setSyncGuid(mm.getSyncGuid());
                                snd.setChapterName(mm.getChapter());
                                nds.add(snd);
                            } catch (IndexOutOfBoundsException e) {
                                e.fillInStackTrace();
                            }
                        }
                    }
                }

                // In this path the popup and page arrays stay empty, so the page receives only
                // note snippets plus the notes flag and language.
                SearchDictionary sd = new SearchDictionary();
                sd.setPopupArray(popupItems);
                sd.setNotes(nds);
                sd.setBookHtmlPages(bodyContent);
                sd.setIncludeNotes(notesIncluded);


                String lang = CSA.getInstance().mSessionManager.getLanguage();

                // Language code sent to the page: 0 for "en-US", 1 for any other session language.
                int language = 1;
                if (lang.equals("en-US"))
                    language = 0;

                sd.setCurrentLanguage(language);

                return new Gson().toJson(sd);


            }
        });


    }

    /**
     * Turns a stored marking into the Position JSON the page expects, replacing a null note, color
     * or parent HTML with "" and leaving the book name and content-to-update empty.
     */
    public String getHighlightsOrBookmarksById(Markings m) {
        Position position = new Position();
        position.setMarkingsId(m.getMarkingsId());
        position.setSyncGuid(m.getSyncGuid());
        position.setAccountID(m.getAccountId());
        position.setBookID(m.getBookId());
        position.setBookName("");
        position.setVersion(String.valueOf(m.getProductVersion()));
        position.setContent(m.getContent());

        position.setChapter(m.getChapter());
        position.setChapterId(m.getChapterId());
        position.setSection(m.getSection());
        position.setSubSection1(m.getSubsection1());
        position.setSubSection2(m.getSubsection2());

        position.setNote(m.getNote() == null ? "" : m.getNote());
        position.setColor(m.getColor() == null ? "" : m.getColor());

        position.setStartIndex(m.getCharIndexStart());
        position.setEndIndex(m.getCharIndexEnd());
        position.setType(m.getType());
        position.setActionType(0);
        position.setTextLength(m.getTextLength());
        position.setSelectionOuterHtml(m.getSectionOuterHtml());
        position.setSelectionParentOuterHtml(m.getSectionParentOuterHtml() == null ? "" : m.getSectionParentOuterHtml());
        position.setSelectionInnerHtml(m.getSectionInnerHtml());
        position.setContentToUpdate("");

        // Timestamps are read with this pattern in the US locale; if parsing fails the stack trace
        // is printed and the timestamp stays null.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.US);

        Date date = null;
        try {
            date = df.parse(m.getTimeStamp());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        position.setTimestamp(date);
        // The removed flag is true for any stored value other than exactly "false", e.g. "FALSE"
        // counts as removed.
        position.setSyncIsRemoved(!m.getSyncIsRemoved().equals("false"));

        return new Gson().toJson(position);
    }


    /**
     * Chooses a query by scope: one chapter's page, all matching pages of the book, or a by-book
     * query when both the id is 0 and the spinner list is empty; any other combination leaves the
     * list empty.
     */
    public List<BookHtmlPages> fetchBookHtmlPagesByBookID(int bookID, String searchWord, ArrayList<String> spinnerValues) {

        List<BookHtmlPages> bookHtmlPagesList = new ArrayList<>();
        if (bookID > 0 && spinnerValues.size() > 0) {
            if (!spinnerChapters.getSelectedItem().toString().equals(getResources().getString(R.string.search_all))) {
                // trim() strips the tab-and-space indentation that loadChapters puts in front of
                // nested titles, so "\t   Part" compares equal to the TOC title "Part".
                String selectedChapter = spinnerChapters.getSelectedItem().toString().trim();

                String fullFileName = "";
                String chapterName = "";
                for (TreeItem item : arrTOC) {
                    if (item.getTitle().equals(selectedChapter)) {
                        // Both the title and the TOC position must match, so of two chapters with
                        // the same title only the one at the selected spinner row is used; with no
                        // match the file name stays "".
                        if (arrTOC.indexOf(item) == selectedItem - 1) {
                            fullFileName = item.getHrefValue();
                            break;
                        }
                    }
                }
                chapterName = fullFileName;

                // The database lookup uses the file name without its fragment, while the full href
                // with fragment is kept on the page object.
                if (fullFileName.contains("#")) {

                    int index = fullFileName.indexOf("#");
                    chapterName = fullFileName.substring(0, index);

                }

                BookHtmlPages bhp = DatabaseHelper.getInstance(getApplicationContext()).fetchBookHtmlPagesByBookIdAndChapterName(bookID, searchWord, chapterName);
                Log.d("FILE_NAME", chapterName);
                bhp.setFullFileName(fullFileName);
                bookHtmlPagesList.add(bhp);
            } else {
                List<BookHtmlPages> bhpl = DatabaseHelper.getInstance(getApplicationContext()).fetchBookHtmlPagesByBookIdAndChapters(bookID, searchWord);

                for (BookHtmlPages bhp : bhpl) {
                    bookHtmlPagesList.add(bhp);
                }

            }

        } else if (bookID == 0 && spinnerValues.size() == 0) {
            bookHtmlPagesList = DatabaseHelper.getInstance(getApplicationContext()).fetchBookHtmlPagesByBookId(bookID, searchWord);
        }


        // Callers test for null, not for an empty list, to learn that nothing matched.
        if (bookHtmlPagesList == null || bookHtmlPagesList.size() == 0) {
            return null;
        }

        return bookHtmlPagesList;
    }


    /**
     * Called on create and on every reset of the search; each call reloads the results page, while
     * the search box listeners are added only on the first call.
     */
    public void setupWebView() {
        searchWebView.setDefaultHandler(new DefaultHandler());

        searchWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            }
        });

        searchWebView.evaluateJavascript("file:///android_asset/www/SearchResults.html", null);

        // This client replaces the one set above, so JavaScript prompts reach onJsPrompt and the
        // bridge commands get handled.
        searchWebView.setWebChromeClient(new BridgeWCClient());

        WebSettings settings = searchWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        searchWebView.getSettings().setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // no cross domain access from file URLs
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The results page is read from assets on a computation thread, then loaded with the www
        // asset folder as base URL so its relative script and style paths resolve there.
        final AssetManager mgr = getBaseContext().getAssets();
        compositeDisposable.add(streamToStringSingle(mgr, "www/SearchResults.html")
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<String>() {
                    @Override
                    public void onSuccess(String js) {

                        // The asset read can finish after onDestroy, so the page is only loaded
                        // while the activity is active.
                        if (isActivityActive)
                            GlobalSearchActivity.this.searchWebView.loadDataWithBaseURL("file:///android_asset/www/", js, "text/html", "utf-8", null);

                    }

                    @Override
                    public void onError(Throwable e) {
                        String msg = e != null && e.getMessage() != null ? e.getMessage() : "failed to get message";
                        Timber.e(msg);
                    }
                }));

        // The search box listeners are added on the first setup only; later setups reload the page.
        if (searchListenersAdded) {
            return;
        }
        searchListenersAdded = true;
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The clear button is shown as soon as any text is typed; it is not hidden again
                // here when the text shrinks.
                if (charSequence.length() > 0)
                    close.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Deleting all text resets the screen the same way as the close button.
                if (editable.toString().equals("")) {
                    stopContentSearch();
                    stopPrepareSearchManager();
                    setupWebView();
                    clearSearchedObjects();
                    searchBtn.setEnabled(true);


                }

            }
        });

        searchView.setFocusableInTouchMode(true);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's search action runs the same start sequence as the search button,
                // but hides the keyboard even when the query is too short.
                if (id == EditorInfo.IME_ACTION_SEARCH) {

                    try {
                        if (searchView.getText().length() < 3) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.three_letters), Toast.LENGTH_LONG).show();
                        } else {
                            stopContentSearch();
                            stopPrepareSearchManager();


                            contentSearchManager = new ContentSearchProvider(compositeDisposable);
                            prepareSearchResultsManager = new PrepareSearchResultsProvider(compositeDisposable);
                            searchWord(searchView.getText().toString());
                        }
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    View focusedView = getCurrentFocus();
                    if (focusedView != null) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(GlobalSearchActivity.this.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }

                    // Returning true consumes the search action; any other editor action is left
                    // to default handling.
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Opens the asset only when subscribed, so the read happens on whatever thread subscribeOn
     * picks.
     */
    private Single<String> streamToStringSingle(AssetManager mgr, String fileName) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                InputStream is = mgr.open(fileName, AssetManager.ACCESS_BUFFER);
                String out = StreamToString(is);
                is.close();
                return out;
            }
        });
    }

    /**
     * Loads the TOC, shares it with the view model and builds the spinner: "search all" first,
     * then one indented title per TOC item.
     */
    public void loadChapters() {
        treeItems.clear();
        treeItems = DatabaseHelper.getInstance(this).getTOC(bookID);

        arrTOC.clear();
        spinnerValues.clear();
        // arrTOC and treeItems become the same list, so later lookups through either see the same
        // order.
        arrTOC = treeItems;
        searchViewModel.setTocArray(arrTOC);


        spinnerValues.add(getResources().getString(R.string.search_all));
        for (TreeItem t : treeItems) {
            String title = t.getTitle();
            int indentation = t.getDepth();

            // Each depth level adds one "\t   " prefix, e.g. a depth-2 item "Notes" is shown as
            // "\t   \t   Notes".
            if (indentation != 0) {
                for (int ii = 0; ii < indentation; ii++) {
                    title = "\t   " + title;
                }
            }
            spinnerValues.add(title);
        }

        ArrayAdapter arrayAdapter = new ArrayAdapter(this,

                android.R.layout.simple_list_item_1, spinnerValues) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View mView = super.getDropDownView(position, null, parent);
                {
                    // In the drop-down the row at the selected position is painted blue and every
                    // other row white.
                    mView.setBackgroundColor(position == selectedItem ? Color
                            .BLUE : Color.WHITE);
                }
                return mView;
            }
        };

        arrayAdapter.setDropDownViewResource(R.layout.search_spinner_item);
        spinnerChapters.setAdapter(arrayAdapter);
    }

    /**
     * Receives the JSON of one rendered batch; it is ignored once the search was stopped, since
     * stopping sets contentSearchManager to null.
     */
    @Override
    public void onSearchResultsFinished(String json) {
        Timber.d("onSearchResultsFinished");

        if (contentSearchManager != null) {
            searchWebView.callHandler("searchResults", json, new CallBackFunction() {
                @Override
                public void onCallBack(String data) {

                    Timber.d("allResults %s", allResults.size());
                    // drop the batch that has just been shown
                    if (allResults.size() > 10) {
                        for (int i = 0; i < 10; i++) {
                            try {
                                allResults.remove(0);
                            } catch (IndexOutOfBoundsException a) {
                                a.printStackTrace();
                            }

                        }
                    } else {
                        allResults.clear();
                    }


                    // Trace with 23 matches: after the first batch 13 remain and items 10 to 19
                    // are sent; after that 3 remain and all go; after that the list is cleared and
                    // no request follows.
                    if (allResults.size() > 10) {
                        ArrayList<SearchResult> batch = new ArrayList<>();
                        for (int i = 0; i < 10; i++) {
                            batch.add(allResults.get(i));
                        }
                        Timber.i("callback allResults.size() > 10");
                        if (contentSearchManager != null)
                            contentSearchManager.loadSearchResults(GlobalSearchActivity.this, searchWord, notesIncluded, batch,
                                    searchViewModel, notesFetched);


                    } else if ((allResults.size() > 0) && (allResults.size() <= 10)) {
                        Timber.i("callback allResults.size() > 0 && allResults.size() <= 10");
                        if (contentSearchManager != null)
                            contentSearchManager.loadSearchResults(GlobalSearchActivity.this, searchWord, notesIncluded, allResults,
                                    searchViewModel, notesFetched);
                    }

                }
            });

            // The loading bar is hidden once the batch is handed to the page, without waiting for
            // the page's reply.
            mLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Registers the page handler for a tapped hit: the hit's JSON is saved in the static field and
     * in the "searchClickedContent" preference, the view model is handed to TinyMCEActivity, the
     * activity finishes and the JSON is echoed back to the page.
     */
    public void getChapterInDiffView() {
        this.searchWebView.registerHandler("getChapterInDiffWebView", new BridgeHandler() {
            public void handler(String json, CallBackFunction function) {
                Timber.d("getChapterInDiffWebView %s", json);
                clickedContent = json;

                StringPreference clickedContent = new StringPreference(PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()), "searchClickedContent");
                clickedContent.set(GlobalSearchActivity.clickedContent);


                finish();
                TinyMCEActivity.searchViewModel = searchViewModel;
                finish();
                function.onCallBack(json);
            }
        });


    }

    /**
     * Registers the page handler that looks up a note by the "noteId" sync guid, for this book and
     * user, and answers with its Position JSON.
     */
    public void getBookmarkById() {
        this.searchWebView.registerHandler("getBookmarkById", new BridgeHandler() {
            public void handler(String json, CallBackFunction function) {
                Timber.d("getBookmarkById %s", json);
                JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
                String id = jsonObject.get("noteId").getAsString();
                Markings m = DatabaseHelper.getInstance(getApplicationContext()).getMarkingBySyncGuid(id, bookID, CSA.getInstance().mSessionManager.getUserId());


                function.onCallBack(getHighlightsOrBookmarksById(m));
            }
        });


    }


    /**
     * Called once per page in single-chapter mode; results are appended, and a batch is requested
     * from the head of the queue each time.
     */
    @Override
    public void onAllSearchObjectsLoaded(ArrayList<SearchResult> searchResults) {

        allResults.addAll(searchResults);
        Timber.d("ALL_RES %s", allResults.size());

        if (allResults.size() > 10) {
            ArrayList<SearchResult> batch = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                batch.add(allResults.get(i));
            }

            if (contentSearchManager != null)
                contentSearchManager.loadSearchResults(this, searchWord, notesIncluded, batch, searchViewModel, notesFetched);

        } else {

            if (contentSearchManager != null)
                contentSearchManager.loadSearchResults(this, searchWord, notesIncluded, allResults, searchViewModel, notesFetched);
        }


    }

    /**
     * Unlike onAllSearchObjectsLoaded, this replaces the whole queue with the given list before
     * requesting the first batch of up to ten.
     */
    @Override
    public void onAllIndexesLoaded(ArrayList<SearchResult> allResults) {
        this.allResults = allResults;
        Timber.d("ALL_RESS %s", this.allResults.size());


        if (this.allResults.size() > 10) {
            ArrayList<SearchResult> batch = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                batch.add(this.allResults.get(i));
            }

            if (contentSearchManager != null)
                contentSearchManager.loadSearchResults(this, searchWord, notesIncluded, batch, searchViewModel, notesFetched);

        } else {

            if (contentSearchManager != null)
                contentSearchManager.loadSearchResults(this, searchWord, notesIncluded, allResults, searchViewModel, notesFetched);
        }
    }


    /**
     * Prompts whose message is "android" carry a JSON bridge command in their default value;
     * others return false and get the WebView's normal prompt handling.
     */
    private class BridgeWCClient extends WebChromeClient {

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            if (message.equals(BRIDGE_KEY)) {
                // Process the Bridge command
                try {
                    JSONObject json = new JSONObject(defaultValue);
                    processCommand(json);
                } catch (JSONException je) {
                    Log.e("INVALID", "Invalid JSON: " + je.getMessage());
                    // The prompt is confirmed even on bad JSON, so no prompt dialog is shown to
                    // the user.
                    result.confirm(); // prevent further propagation to alert dialogs
                    return true;
                }
                result.confirm(); // prevent further propagation to alert dialogs
                return true;
            }
            return false;
        }

    }


    /**
     * Only the "save" method is handled: state 0 shows the loading bar, state 1 hides it and tells
     * the page the save succeeded; any other method or state is ignored.
     */
    private void processCommand(JSONObject cmd) throws JSONException {

        String action = cmd.getString("method");


        if ("save".equals(action)) {

            int state = cmd.getInt("state");
            if (state == 0) {
                // show progress while the page saves
                runOnUiThread(new Runnable() {
                    public void run() {
                        mLoading.setVisibility(View.VISIBLE);


                    }
                });
            } else if (state == 1) {
                // hide progress and confirm the save to the page
                runOnUiThread(new Runnable() {
                    public void run() {

                        mLoading.setVisibility(View.GONE);
                        GlobalSearchActivity.this.searchWebView.evaluateJavascript("javascript:Bridge.callBack({success:true, message:\"saved\"})", null);


                    }
                });
            }
        }
    }


    /**
     * Reads a stream as UTF-8 text.
     *
     * @param is InputStream of a document from the web or a local file.
     * @return String of the read characters, or an empty string for a null stream
     * @throws IOException if reading fails
     */
    public static String StreamToString(InputStream is) throws IOException {
        // Copies the text in 1024-character chunks until read returns -1; try-with-resources
        // closes the reader, and with it the stream.
        if (is != null) {
            Writer writer = new StringWriter();

            try (final Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                char[] buffer = new char[1024];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            }

            return writer.toString();
        } else {
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The home button leaves the same way as the back label: stop both providers, clear
            // the stored search, finish.
            case android.R.id.home:
                backClicked = true;
                stopContentSearch();
                stopPrepareSearchManager();
                clearSearchedObjects();
                finish();
                return true;


        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties the searched object and query kept in the session so another screen does not pick up
     * this search.
     */
    private void clearSearchedObjects() {
        CSA.getInstance().mSessionManager.setSearchedObject("");
        CSA.getInstance().mSessionManager.setSearchQuery("");

    }

    /**
     * Setting the field to null also keeps getSearchJsonObject from handing pages to a stopped
     * provider.
     */
    private void stopPrepareSearchManager() {
        if (prepareSearchResultsManager != null) {
            prepareSearchResultsManager.forceStopSearching();
            prepareSearchResultsManager = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the disposables stops the pending searches and asset reads, and the flag then
        // keeps late callbacks away from the views.
        if (compositeDisposable != null)
            compositeDisposable.clear();
        isActivityActive = false;

    }
}
