/*
 * Shows one book page, or a single image, taken from the PopupWindowModel held by the CSA
 * singleton, inside a BridgeWebView, and lets the user mark up the selection. onCreate builds a
 * ChapterDataForPopupView, with CSS resolved against the book's stored stylesheets, and hands it
 * to the page when the page calls bridgeInitialized. Reads and saves then run as RxJava Singles on
 * the io scheduler and answer on the main thread. Highlight, history and delete writes go as
 * Messages to a BridgeCallHandler on a background looper. Flags such as highlightCalledFrom,
 * highlightClicked, initNoteFromEdit and initNoteFromAnnotate carry state between the toolbar, the
 * color picker and the note dialog.
 */
package ca.dalviro.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import ca.dalviro.android.async.GetBookmarkById;
import ca.dalviro.android.async.SaveBookmark;
import ca.dalviro.android.async.SaveNote;
import ca.dalviro.android.async.UpdateNote;
import ca.dalviro.android.bridge.BridgeHandler;
import ca.dalviro.android.bridge.BridgeWebView;
import ca.dalviro.android.bridge.CallBackFunction;
import ca.dalviro.android.bridge.DefaultHandler;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.BookStyleSheets;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.BridgeHandlerModel;
import ca.dalviro.android.model.ChapterDataForPopupView;
import ca.dalviro.android.model.CopyModel;
import ca.dalviro.android.model.EditNoteDictionary;
import ca.dalviro.android.model.HighlightDictionary;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.NoteDictionary;
import ca.dalviro.android.model.PopupWindowModel;
import ca.dalviro.android.utils.BridgeCallHandler;
import ca.dalviro.android.utils.HtmlParser;
import ca.dalviro.android.utils.LanguageUtils;
import ca.dalviro.android.utils.ShareIntentAdapter;
import ca.dalviro.android.view.PopupDialog;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

/**
 * Listens for clicks on the seven tool icons through onClick. The page-side JavaScript drives most
 * of its work by calling the handlers registered in onCreate and in showNotePopup.
 */
public class PopupViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the last Y value that convertPixelsToDp produced, from contextMenuPopup or
     * getHighlightColor. It is used both as the top margin of the tools bar and as the base Y for
     * placing the color picker from the toolbar buttons.
     */
    public float screenPosition;
    private LinearLayout toolsLayout;
    private PopupWindowModel popupWindow;
    /**
     * Set to true by parser when the page markup mentions scripts or video. Nothing in this class
     * sets it back to false. onCreate reads it after getChapterDataForPopUpView to allow touch
     * focus and zoom.
     */
    private boolean hasScripts = false;
    /**
     * Stylesheet hrefs that parser appends and getCssContent resolves. Their order here is the
     * order in which the CSS text is joined.
     */
    private ArrayList<String> styleNodes = new ArrayList<>();
    /**
     * Folder prefix of the page file name, ending with its slash. For example,
     * "OEBPS/Text/ch1.xhtml" gives "OEBPS/Text/", and a name with no slash gives "". getCssContent
     * puts it in front of relative stylesheet hrefs.
     */
    private String folderPathToFile;
    private BridgeWebView popupWebView;
    private ProgressBar mLoading;
    /**
     * Message text that BridgeWCClient treats as a native command in a JavaScript prompt. Prompts
     * with any other message fall through to default handling.
     */
    private static final String BRIDGE_KEY = "android";
    /**
     * Points at the WebView of the most recent note dialog. showNotePopup assigns it, and
     * initNoteObject calls "initNoteObject" on it, so showNotePopup must run before any
     * initNoteObject call.
     */
    private BridgeWebView noteWebView;
    /**
     * Bound to the looper of the "marking" HandlerThread. Messages posted to it run one after
     * another off the main thread, in the order they were sent.
     */
    private BridgeCallHandler mServiceHandler;

    /**
     * The color picker opened most recently by showHighlightPopup. highlightClicked dismisses it
     * before it answers the page.
     */
    private PopupWindow highlightPopup;

    /**
     * "highlightsTool" makes showHighlightPopup attach the highlight listeners, and "" makes it
     * attach the annotate listeners. prepareInitNoteSingle also copies CharIndexEnd only while
     * this is not empty.
     */
    private String highlightCalledFrom = "";
    /**
     * Stays null until the page asks for markings through getMarkings, which stores its data here.
     * Bookmark, note and highlight writes all pass this value along.
     */
    private String chapterId;
    /**
     * 0 until an annotate color is picked, after which it holds 6 to 13. noteSave turns it back
     * into a highlight color, or asks for highlight removal while it is still 0.
     */
    private int previousAnnotateWithHighlightColor = 0;
    /**
     * The list most recently loaded by getMarkings, removed entries included. It is handed
     * unchanged to each queued highlight or underline write.
     */
    private List<Markings> allMarkings;
    /**
     * These strings hold the page JSON for a new note, an annotate note and an edited note. They
     * are kept until the note page fires "bridgesInitialized", when showNotePopup's handler passes
     * the matching one to initNoteObject.
     */
    private String dataFromBridge = "";
    private String dataFromAnnotate = "";
    /**
     * With initNoteFromAnnotate, picks the data and arguments that showNotePopup wires to the note
     * page. The edit flag wins in showNotePopup, while initNoteObject only takes its edit branch
     * when the annotate flag is false.
     */
    private boolean initNoteFromEdit = false;
    private boolean initNoteFromAnnotate = false;
    private String dataForNoteEdit = "";

    /**
     * Keeps the first support action mode. Because the field is only assigned while it is still
     * null, only that first mode has its menu cleared here.
     */
    private ActionMode mActionMode = null;
    private Activity activity;

    private Books openBook;
    private Context context;

    /**
     * Color code that the highlight tool button applies at once before opening the picker. Each
     * pick in the highlight branch of showHighlightPopup replaces it.
     */
    private String previousHighlightColor = "1";
    /**
     * Link target taken from an edited note's content. If a later note has no "<a href", the value
     * left from an earlier note stays in place.
     */
    private String hrefLink = "";
    private PopupWindow popupDialog = null;
    /**
     * Last copied selection as HTML, set by the copy tool and by the note page's copytoClipboard
     * handler. getCopiedText returns it to the note page.
     */
    public String copyTextHtml;

    private CompositeDisposable compositeDisposable;
    /**
     * Read from the "old_version" intent extra, defaulting to false. It is passed to every
     * bookmark, note and highlight save.
     */
    private boolean oldVersion = false;

    /**
     * Static, so it keeps its value across instances. It is set to true before the custom back
     * text and the home button call onBackPressed.
     */
    public static boolean backClicked;

    /**
     * Static, so all instances share it: onCreate sets it to true and onDestroy sets it to false.
     * Async success callbacks check it before calling back into a WebView.
     */
    private static boolean isActivityActive;

    /**
     * Becomes true when the page itself asks for a color through getHighlightColor. The picker
     * then answers through the stored callback instead of calling the Highlight handler, and
     * highlightClicked resets it.
     */
    private boolean highlightClicked = false;
    private CallBackFunction highlightClickedFunction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageUtils.setLocalization();
        // Created before the BridgeCallHandler because that handler receives it, and onDestroy
        // clears it.
        compositeDisposable = new CompositeDisposable();

        setContentView(R.layout.popup_view_activity);
        isActivityActive = true;

        activity = this;
        context = this;

        // Background-priority thread whose looper feeds mServiceHandler. It is started before
        // getLooper so the looper exists, and onDestroy quits it.
        HandlerThread handlerThread = new HandlerThread("marking",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        Looper looper = handlerThread.getLooper();
        mServiceHandler = new BridgeCallHandler(looper, compositeDisposable);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.popup_view_actionbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View decorView = getSupportActionBar().getCustomView();
        // The custom back text marks backClicked before handing over to the usual back handling.
        TextView back = (TextView) decorView.findViewById(R.id.back_text_);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked = true;
                onBackPressed();
            }
        });

        if (getIntent().getExtras() != null) {
            oldVersion = getIntent().getBooleanExtra("old_version", false);
        }
            toolsLayout = (LinearLayout) findViewById(R.id.tools_popup_window);
            popupWebView = (BridgeWebView) findViewById(R.id.popupWebView);
            mLoading = (ProgressBar) findViewById(R.id.loading);

            ImageView highlightTool = (ImageView) findViewById(R.id.highlight_tool);
            ImageView noteTool = (ImageView) findViewById(R.id.note_tool);
            ImageView annotateTool = (ImageView) findViewById(R.id.annotate_tool);
            ImageView underlineTool = (ImageView) findViewById(R.id.underline_tool);
            ImageView webSearchTool = (ImageView) findViewById(R.id.web_search_tool);
            ImageView copyTool = (ImageView) findViewById(R.id.copy_tool);
            ImageView shareTool = (ImageView) findViewById(R.id.share_tool);

            highlightTool.setOnClickListener(this);
            noteTool.setOnClickListener(this);
            annotateTool.setOnClickListener(this);
            underlineTool.setOnClickListener(this);
            webSearchTool.setOnClickListener(this);
            copyTool.setOnClickListener(this);
            shareTool.setOnClickListener(this);

            // The tools bar starts hidden and only shows when contextMenuPopup reports shouldShow
            // as true.
            if (!activity.isFinishing()) {
                toolsLayout.setVisibility(View.GONE);
            }
            // Without a model there is nothing to show. handleBack finishes the activity and the
            // return skips all WebView setup.
            popupWindow = CSA.getInstance().getPopupWindowModel();
            if (popupWindow == null) {
                onBackPressed();
                return;
            }
            try {
                openBook = popupWindow.getOpenedBook();
            } catch (Exception e) {
                onBackPressed();
            }
            // The asset page starts loading here. getChapterDataForPopUpView must run before the
            // hasScripts check below, because parser inside it is what sets that flag.
            setupPopupWebView();
            // Built once and kept as a final local, so the bridgeInitialized handler can add the
            // user name and language to it when the page reports it is ready.
            final ChapterDataForPopupView popupChapterData = getChapterDataForPopUpView();
            if (hasScripts) {
                popupWebView.setFocusableInTouchMode(true);
                popupWebView.getSettings().setBuiltInZoomControls(true);
                popupWebView.getSettings().setDisplayZoomControls(false);
            }

            // The page calls this when its bridge is ready. The account JSON from the session
            // supplies a name such as "First Last (email)", and the language becomes 0 for "en-US"
            // and 1 for any other value. The chapter is pushed through getChapterByIdFromDb4, and
            // "1" is answered right away without waiting for that call.
            popupWebView.registerHandler("bridgeInitialized", new BridgeHandler() {
                @Override
                public void handler(String data, final CallBackFunction function) {
                    Gson gson = new Gson();
                    Accounts acc = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
                    popupChapterData.setUserName(acc.getFirstName() + " " + acc.getLastName() + " (" + acc.getEmail() + ")");
                    int language = (CSA.getInstance().mSessionManager.getLanguage().equals("en-US")) ? 0 : 1;
                    popupChapterData.setCurrentLanguage(language);
                    String chapterData = gson.toJson(popupChapterData);

                    popupWebView.callHandler("getChapterByIdFromDb4", chapterData, new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                            Log.d("getChapterByIdFromDb4", data);
                        }
                    });
                    function.onCallBack("1");
                }
            });

            // The page passes the chapter id. It is stored for later writes, and the chapter's
            // markings are read on the io thread. After observeOn, the flatMap runs on the main
            // thread, so allMarkings is assigned there and getMarkingsJsonObject runs there as
            // well, since that Single has no subscribeOn of its own. A null id gets no answer at
            // all.
            popupWebView.registerHandler("getMarkings", new BridgeHandler() {
                @Override
                public void handler(String data, final CallBackFunction function) {
                    // data is chapterId
                    if (data != null) {
                        chapterId = data;
                        compositeDisposable.add(getMarkingsSingle(openBook.getBooksId(), data).subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread()).flatMap(new Function<List<Markings>, Single<JsonObject>>() {
                                    @Override
                                    public Single<JsonObject> apply(List<Markings> markings) throws Exception {
                                        allMarkings = markings;
                                        return getMarkingsJsonObject(markings);
                                    }
                                }).subscribeWith(new DisposableSingleObserver<JsonObject>() {
                                    @Override
                                    public void onSuccess(JsonObject topic) {
                                        if (isActivityActive) {
                                            function.onCallBack(topic.toString());
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                    }
                                }));
                    }
                }
            });

            // The data is a JSON array whose first element is the sync guid to look up. Any
            // further elements are ignored, and an empty array answers "".
            popupWebView.registerHandler("getBookmarkById", new BridgeHandler() {
                @Override
                public void handler(final String data, CallBackFunction function) {
                    compositeDisposable.add(getBookMarkByIdSingle(data, openBook.getBooksId()).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<String>() {
                                @Override
                                public void onSuccess(String json) {
                                    if (isActivityActive) {
                                        function.onCallBack(json);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                }
                            }));
                }
            });

            // The write is queued on the marking thread with the current allMarkings and
            // chapterId. The page gets "1" right away, before the write has run, so this reply
            // does not confirm that it succeeded.
            popupWebView.registerHandler("addHighLightOrUnderline", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("addHighLightOrUnder_:", data);
                    BridgeHandlerModel model = new BridgeHandlerModel();
                    model.setData(data);
                    model.setAllMarkings(allMarkings);
                    model.setBookId(openBook.getBooksId());
                    model.setChapterId(chapterId);
                    model.setOldVersion(oldVersion);
                    Message msg = mServiceHandler.obtainMessage(BridgeCallHandler.ADD_HIGHLIGHT_OR_UNDERLINE, model);
                    mServiceHandler.sendMessage(msg);
                    function.onCallBack("1");
                }
            });

            // Queued like the other writes, and the page is answered "1" at once, before the write
            // runs.
            popupWebView.registerHandler("addUserHistoryActivity", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("addUserHistoryActivity:", data);
                    BridgeHandlerModel model = new BridgeHandlerModel();
                    model.setData(data);
                    model.setBookId(openBook.getBooksId());
                    Message msg = mServiceHandler.obtainMessage(BridgeCallHandler.ADD_USER_HISTORY_ACTIVITY, model);
                    mServiceHandler.sendMessage(msg);
                    function.onCallBack("1");
                }
            });

            // Queued on the marking thread, and the page is answered "good" before the delete has
            // run.
            popupWebView.registerHandler("deleteAllHighLightsAndUnderlines", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("delAllHighLightAndUnder", data);
                    BridgeHandlerModel model = new BridgeHandlerModel();
                    model.setData(data);
                    model.setBookId(openBook.getBooksId());
                    Message msg = mServiceHandler.obtainMessage(BridgeCallHandler.DELETE_HIGHLIGHTS_AND_UNDERLINES, model);
                    mServiceHandler.sendMessage(msg);
                    function.onCallBack("good");
                }
            });

            // Queued on the marking thread, and the page is answered "true" before the delete has
            // run.
            popupWebView.registerHandler("deleteBookmark", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("deleteBookmark:", data);
                    BridgeHandlerModel model = new BridgeHandlerModel();
                    model.setData(data);
                    model.setBookId(openBook.getBooksId());
                    Message msg = mServiceHandler.obtainMessage(BridgeCallHandler.DELETE_BOOKMARK, model);
                    mServiceHandler.sendMessage(msg);
                    function.onCallBack("true");
                }
            });

            // Unlike the queued writes, the page only hears back after SaveBookmark returns, and
            // it receives that string as the answer. Errors are logged and leave the page without
            // a reply.
            popupWebView.registerHandler("saveBookmark", new BridgeHandler() {
                @Override
                public void handler(String data, final CallBackFunction function) {
                    compositeDisposable.add(saveBookMark(data, openBook.getBooksId(), chapterId, oldVersion)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<String>() {
                                @Override
                                public void onSuccess(String markingsJson) {
                                    if (isActivityActive) {
                                        function.onCallBack(markingsJson);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                                }
                            }));
                }
            });

        // Parses the note on the main thread through getEditNoteData, which throws if a required
        // key is missing. It keeps the raw JSON in dataForNoteEdit so the Edit button can seed the
        // note dialog from it. No answer is sent back.
        popupWebView.registerHandler("showExistingNotePopup", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d("updateNote", data);
                EditNoteDictionary noteData = getEditNoteData(data);
                dataForNoteEdit = data;
                showEditNotePopup(activity, noteData);
            }
        });

            // Expects "shouldShow" and "positionTop". For example, positionTop 135 at densityDpi
            // 320 gives (135 - 35) * 2 = 200, so the tools bar is placed 200 pixels down, or
            // hidden when shouldShow is false.
            popupWebView.registerHandler("contextMenuPopup", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("contextMenu:", data);
                    JsonParser parser = new JsonParser();
                    JsonObject jsonData = parser.parse(data).getAsJsonObject();
                    boolean isShowTools = jsonData.get("shouldShow").getAsBoolean();
                    int actualPos = jsonData.get("positionTop").getAsInt();
                    screenPosition = convertPixelsToDp(actualPos - 35, getApplicationContext());
                    if (isShowTools) {
                        if (!activity.isFinishing()) {
                            toolsLayout.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            );
                            layoutParams.topMargin = (int) screenPosition;
                            toolsLayout.setLayoutParams(layoutParams);
                        }
                    } else {
                        if (!activity.isFinishing()) {
                            toolsLayout.setVisibility(View.GONE);
                        }
                    }
                    function.onCallBack("1");
                }
            });

            // A page-started color request. The callback is stored and answered later by
            // highlightClicked when a color is picked. For example, Y = 80 at densityDpi 160 gives
            // 100. A phone then places the picker at (X, 150) and a tablet at (20, 70), before
            // showHighlightPopup adds its own offsets.
            popupWebView.registerHandler("getHighlightColor", new BridgeHandler() {
                @Override
                public void handler(String data, CallBackFunction function) {
                    Log.d("getHighlightColor:", data);
                    highlightCalledFrom = "highlightsTool";
                    highlightClicked = true;
                    highlightClickedFunction = function;
                    JsonParser parser = new JsonParser();
                    int pos = parser.parse(data).getAsJsonObject().get("Y").getAsInt();
                    int xPos = parser.parse(data).getAsJsonObject().get("X").getAsInt();
                    screenPosition = convertPixelsToDp(pos + 20, context);
                    if (!isTablet(activity)) {
                        showHighlightPopup(activity, new Point(xPos, (int) screenPosition + 50));
                    }
                    else {
                        showHighlightPopup(activity, new Point(20, (int) screenPosition - 30));
                    }
                }
            });
    }

    /**
     * Looks up the marking by sync guid for the current user and book. GetBookmarkById turns it
     * into the string returned to the page.
     */
    private Single<String> getBookMarkByIdSingle(final String data, final int bookId) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                JsonParser parser = new JsonParser();
                JsonArray jsonData = parser.parse(data).getAsJsonArray();
                if (jsonData.size() > 0) {
                    String syncGuid = jsonData.get(0).getAsString();
                    return GetBookmarkById.getHighlightsOrBookmarksById(DatabaseHelper.getInstance(CSA.getInstance())
                            .getMarkingBySyncGuid(syncGuid, bookId, CSA.getInstance().mSessionManager.getUserId()));
                }

                return "";
            }
        });
    }

    private Single<String> saveBookMark(final String data, final int bookId, final String chapterId, final boolean isOldVersion) {
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
               return SaveBookmark.saveBookmark(data, bookId, chapterId, isOldVersion);
            }
        });

    }

    /**
     * Clears the menu of the first support action mode, which suppresses its default
     * text-selection items. Later modes keep their menus because mActionMode is never set back to
     * null.
     */
    @Override
    public void onSupportActionModeStarted(ActionMode actionMode) {
        if (mActionMode == null) {
            mActionMode = actionMode;
            Menu menu = actionMode.getMenu();
            menu.clear();
        }
        super.onSupportActionModeStarted(actionMode);
    }

    @Override
    public void onActionModeStarted(android.view.ActionMode mode) {
        super.onActionModeStarted(mode);
        Menu menu = mode.getMenu();
        menu.clear();
    }

    /**
     * Multiplies by densityDpi / 160, so the result grows on denser screens. For example, 100 at
     * 480 dpi gives 300, and 100 at 160 dpi stays 100.
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px * (metrics.densityDpi / 160f);
    }

    /**
     * Returns one of two payloads. For an image file name it wraps the image in an img tag.
     * Otherwise it gathers the page HTML, the resolved CSS, search data and paths from
     * popupWindow.
     */
    public ChapterDataForPopupView getChapterDataForPopUpView() {
        String newHtml;
        String cssContent;

        String pageHtml = popupWindow.getBookHtmlPage().getContent();
        // Turns every apostrophe into the &apos; entity, so "it's" becomes "it&apos;s". parser and
        // the stylesheet lookup still work on the untouched pageHtml.
        if (pageHtml.contains("'")) {
            newHtml = pageHtml.replaceAll("'", "&apos;");
        } else {
            newHtml = pageHtml;
        }
        ChapterDataForPopupView chapterDataForPopupView;

        String fileExtension = popupWindow.getXhtmlFileName();
        // Takes the text from the last dot onward, so "images/p1.png" gives ".png". A name with no
        // dot makes lastIndexOf return -1, and substring then throws.
        fileExtension = fileExtension.substring(fileExtension.lastIndexOf("."));
        // The test is case-sensitive, so ".JPG" or ".PNG" falls through to the HTML branch. Any
        // extension containing "jpeg", such as ".jpeg", counts as an image.
        if (fileExtension.contains("jpeg") || fileExtension.equals(".jpg") || fileExtension.equals(".png") || fileExtension.equals(".gif")) {
            String nodeName = popupWindow.getXhtmlFileName();
            // Image path is built as the opened book path, then the content.opf folder, then the
            // file name, joined with "/".
            String imageSource = popupWindow.getOpenedBookPath() + "/" +  popupWindow.getOpenedBook().getContentOpfPath() + "/" + popupWindow.getXhtmlFileName();
            newHtml = "<img src='" + imageSource + "' />";
            chapterDataForPopupView = new ChapterDataForPopupView();
            chapterDataForPopupView.setNewHtml(newHtml);
            chapterDataForPopupView.setNameOfFile(nodeName);
            chapterDataForPopupView.setNewFileName(popupWindow.getXhtmlFileName());
            chapterDataForPopupView.setHasScripts(popupWindow.getHasScripts());
            chapterDataForPopupView.setHidetinyMceView("1");
            return chapterDataForPopupView;
        }else {
            // Reset on each call so that a page name without a slash ("ch1.xhtml") leaves an empty
            // prefix instead of an older one.
            folderPathToFile = "";
            if (popupWindow.getBookHtmlPage().getFileName().contains("/")) {
                int lastSlashLocation = popupWindow.getBookHtmlPage().getFileName().lastIndexOf("/") + 1;
                folderPathToFile = popupWindow.getBookHtmlPage().getFileName().substring(0, lastSlashLocation);
            }
            parser(pageHtml);

            cssContent = getCssContent(styleNodes);

            // Looks for the attribute text with backslash-escaped quotes. When found, it appends a
            // script before every "</body>" that calls init after 500 ms.
            if (newHtml.contains("onload=\\\"init();\\\"") || (newHtml.contains("onload=\\\"init()\\\""))) {
                newHtml = newHtml.replace("</body>", "<script>(function(){setTimeout(init,500);}());</script></body>");
            }

            chapterDataForPopupView = new ChapterDataForPopupView();
            chapterDataForPopupView.setNewHtml(newHtml);
            chapterDataForPopupView.setCssContent(cssContent);
            chapterDataForPopupView.setHasScripts((hasScripts == false) ? "0" : "1");
            chapterDataForPopupView.setFirstElementText("");
            chapterDataForPopupView.setNewFileName(popupWindow.getBookHtmlPage().getFileName());
            chapterDataForPopupView.setSearchWord(popupWindow.getSearchWord());
            chapterDataForPopupView.setSearchData(popupWindow.getSearch());
            chapterDataForPopupView.setIndexOnPage(popupWindow.getIndexOnPage());
            chapterDataForPopupView.setStyleNodes(styleNodes);
            // Keeps everything up to and including the last slash. For example, "a/b/c.xhtml"
            // gives "a/b/", and a path without a slash gives "".
            chapterDataForPopupView.setUserUrl(popupWindow.getPath().substring(0, popupWindow.getPath().lastIndexOf("/") + 1));
            chapterDataForPopupView.setUserUrlForScripts(popupWindow.getPathForAnimations().substring(0, popupWindow.getPathForAnimations().lastIndexOf("/") + 1));
            chapterDataForPopupView.setBookId(popupWindow.getOpenedBook().getBooksId());
            chapterDataForPopupView.setUserStyleSettings(popupWindow.getUserSettings());
            chapterDataForPopupView.setActiveTocLink(popupWindow.getActiveTocLink());
            return chapterDataForPopupView;
        }
    }

    /**
     * Resolves each href to a stored stylesheet in three steps and joins the matched CSS in href
     * order. Step one prefixes folderPathToFile to the href, as is, with ".." removed, or with
     * "../" removed. Step two applies only to hrefs with "../" and looks one folder up. Step three
     * compares the bare href variants with no prefix. Hrefs that match nothing are skipped, and a
     * repeated href adds its CSS again.
     */
    public String getCssContent(ArrayList<String> cssArray) {
        String cssContent = "";
        BookStyleSheets styleSheets = null;
        ArrayList<BookStyleSheets> cssContentArray = new ArrayList<>();
        List<BookStyleSheets> bookStyleSheets = DatabaseHelper.getInstance(getApplicationContext()).getAllStyleSheetsForBook(popupWindow.getOpenedBook().getBooksId());
        for (final String cssHref : cssArray) {
            BookStyleSheets foundSheet = null;
            styleSheets = null;
            for (BookStyleSheets cssItem : bookStyleSheets) {
                if (cssItem.getTitle().equals(folderPathToFile + cssHref) || cssItem.getTitle().equals(folderPathToFile + cssHref.replace("..", "")) || cssItem.getTitle().equals(folderPathToFile + cssHref.replace("../", ""))) {
                    foundSheet = cssItem;
                    break;
                }
            }
            if (foundSheet == null && cssHref.contains("../")) {
                String cssItemName = cssHref.replace("../", "");

                // resolve the relative path one folder up
                String parentFolderPath = folderPathToFile;
                int ind = parentFolderPath.lastIndexOf("/");
                // Goes up one level only when the prefix ends with a slash and has another slash
                // inside it. For example, "OEBPS/Text/" and "../Styles/a.css" give
                // "OEBPS/Styles/a.css". With "Text/" there is no inner slash, so the folder stays
                // "Text/", and an empty prefix stays "".
                if (ind > 0 && ind == parentFolderPath.length() - 1) {
                    String trimmedPath = parentFolderPath.substring(0, parentFolderPath.length() - 1);
                    ind = trimmedPath.lastIndexOf("/");
                    if (ind > 0) {
                        trimmedPath = trimmedPath.substring(0, ind);
                    }
                    parentFolderPath = trimmedPath + "/";
                }
                for (BookStyleSheets cssItem : bookStyleSheets) {
                    if (cssItem.getTitle().equals(parentFolderPath + cssItemName)) {
                        foundSheet = cssItem;
                        break;
                    }

                }
            }
            if (foundSheet == null) {
                for (BookStyleSheets cssItem : bookStyleSheets) {
                    if (cssItem.getTitle().equals(cssHref) || cssItem.getTitle().equals(cssHref.replace("..", "")) || cssItem.getTitle().equals(cssHref.replace("../", ""))) {
                        styleSheets = cssItem;
                        break;
                    }
                }
            } else {
                styleSheets = foundSheet;
            }
            if (styleSheets != null) {
                cssContentArray.add(styleSheets);
            }
        }
        for (BookStyleSheets item : cssContentArray) {
            // A stored modified version of a stylesheet takes precedence over its original
            // content.
            if (item.getModifiedContent() == null) {
                cssContent += item.getOriginalContent();
            } else {
                cssContent += item.getModifiedContent();
            }

        }
        // Wraps the joined CSS in one style element and renames every "#csa-book-content" selector
        // to "#popupContent", the container id used in the popup page.
        cssContent = "<style type=\"text/css\">" + cssContent + "</style>";
        cssContent = cssContent.replace("#csa-book-content", "#popupContent");

        return cssContent;
    }

    /**
     * Reads stylesheet hrefs by parsing the markup as XML with the DOM parser, so the page must be
     * well-formed. A parse failure is caught and printed, and that page then contributes no
     * stylesheets.
     */
    public void parser(String str) {
        Matcher m;

        if (str.contains("<link")) {
            String input = "<link";

            Pattern p = Pattern.compile(input);
            m = p.matcher(str);
            while (m.find()) {
                try {

                    InputStream stream = new ByteArrayInputStream(str.getBytes());
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(stream);
                    doc.getDocumentElement().normalize();
                    NodeList links = doc.getElementsByTagName("link");
                    for (int i = 0; i < links.getLength(); i++) {
                        Node current_link = links.item(i);
                        if (current_link.getNodeType() == Node.ELEMENT_NODE) {
                            Element link_elt = (Element) current_link;
                            String node_type = link_elt.getAttribute("type");
                            String node_href = link_elt.getAttribute("href");

                            // Only links whose type attribute is exactly "text/css" are kept. A
                            // link with rel="stylesheet" but no type attribute is skipped.
                            if (node_type.equals("text/css") && node_href != null) {
                                styleNodes.add(node_href);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        // Plain substring test on the whole markup, so the letters "script" or "video" anywhere,
        // including in text or attribute values, set the flag.
        if (str.contains("script") || str.contains("video")) {
            hasScripts = true;
        }
    }

    /**
     * Prepares popupWebView and loads the bundled ImageClickPopUpView.html from assets as a
     * string. Its base URL is the asset www folder, so relative links in the page resolve there.
     * BridgeWCClient is the chrome client left in place. File URLs may not read other file URLs or
     * other origins here, unlike the note WebViews.
     */
    public void setupPopupWebView() {
        popupWebView.setDefaultHandler(new DefaultHandler());
        popupWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String
                    capture) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                openFileChooser(uploadMsg);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            }
        });

        popupWebView.evaluateJavascript("file:///android_asset/www/ImageClickPopUpView.html", null);

        popupWebView.setWebChromeClient(new BridgeWCClient());
        WebSettings settings = popupWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        popupWebView.getSettings().setBuiltInZoomControls(true);
        popupWebView.getSettings().setDisplayZoomControls(false);
        AssetManager am = getBaseContext().getAssets();
        InputStream is = null;
        try {
            is = am.open("www/ImageClickPopUpView.html", AssetManager.ACCESS_BUFFER);
            String page = StreamToString(is);
            is.close();
            // An IOException while reading the asset leaves the WebView empty, so
            // bridgeInitialized never fires and no chapter is sent.
            popupWebView.loadDataWithBaseURL("file:///android_asset/www/", page, "text/html", "utf-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Masks the size bits of screenLayout and compares them, so large and xlarge screens count as
     * tablets while small and normal do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout       & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Applies the last used color at once, then opens the picker so the user can change
            // it. Phones place it at screenPosition + 250 and tablets at + 35, before the picker's
            // own offsets.
            case R.id.highlight_tool:
                highlightCalledFrom = "highlightsTool";
                callHighlightBridge(previousHighlightColor);
                if (!isTablet(this)) {
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 250));
                } else {
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 35));
                }
                break;
            // Hides the tools bar and asks the page for a new note object. The note dialog opens
            // only after the page answers.
            case R.id.note_tool:
                if (!activity.isFinishing()) {
                    toolsLayout.setVisibility(View.GONE);
                    showNotesView(activity);
                }
                break;
            // Clearing highlightCalledFrom makes the picker attach the annotate listeners, which
            // open the note dialog after a color is chosen.
            case R.id.annotate_tool:
                highlightCalledFrom = "";
                if (!isTablet(this)) {
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 250));
                } else {
                    showHighlightPopup(this, new Point(20, (int) screenPosition + 35));
                }
                break;
            case R.id.underline_tool:
                popupWebView.callHandler("Underline", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String s) {
                        Log.d("Underline", s);
                    }
                });
                break;
            case R.id.web_search_tool:
                // The page answers with a search URL, which is opened with ACTION_VIEW in whatever
                // app handles it.
                popupWebView.callHandler("WebSearch", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String url) {
                        Log.d("WebSearch url:", url);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
                break;
            case R.id.copy_tool:
                // An empty answer means nothing is selected and is ignored. Otherwise the plain
                // text goes to the clipboard, and the HTML is kept in copyModel and copyTextHtml
                // so a note can paste it later through getCopiedText.
                popupWebView.callHandler("copytoClipboard", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String result) {
                        Log.d("copytoClipboard url:", result);
                        if (!result.equals("")) {
                            JsonParser parser = new JsonParser();
                            JsonObject jsonData = parser.parse(result).getAsJsonObject();
                            String text = jsonData.get("plainText").getAsString();
                            String textHtml = jsonData.get("textHtml").getAsString();
                            copyModel = new CopyModel();
                            copyModel.setPlainText(text);
                            copyModel.setHtmlText(textHtml);
                            copyTextHtml = textHtml;
                            clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("data", text);
                            clipboardManager.setPrimaryClip(clip);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.clipboard), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                break;
            case R.id.share_tool:
                toolsLayout.setVisibility(View.GONE);
                // The page answers with the text to share, which callShareIntent offers to the
                // apps that accept plain-text sends.
                popupWebView.callHandler("shareGooglePlus", "//", new CallBackFunction() {
                    @Override
                    public void onCallBack(String data) {
                        Log.d("shareGooglePlus", data);
                        callShareIntent(data);
                    }
                });
                break;
        }
    }

    /**
     * Filled by the copy tool with both the plain and the HTML form of the selection.
     */
    public CopyModel copyModel;
    public ClipboardManager clipboardManager;

    /**
     * Lists every activity that accepts a plain-text ACTION_SEND in a "Share via" dialog. A
     * package whose name contains "facebook" is routed to shareOnFB. Any other choice gets an
     * explicit intent to that activity, with the text plus a fair-use line.
     */
    public void callShareIntent(final String data) {
        Gson gson = new Gson();
        Accounts accounts = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentDate = df.format(new Date());
        String firstName = accounts.getFirstName();
        if (firstName.contains("\"")) {
            firstName = firstName.substring(1, firstName.length() - 1);
        }
        String lastName = accounts.getLastName();
        if (lastName.contains("\"")) {
            lastName = lastName.substring(1, lastName.length() - 1);
        }
        String email = accounts.getEmail();
        if (email.contains("\"")) {
            email = email.substring(1, email.length() - 1);
        }

        String sharedText = data + "\n\n~Fair use license only";
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Flags 0 returns all matching activities, not only default ones. Their order is the order
        // of the dialog rows, and the click index selects from it.
        final List<ResolveInfo> listActivities = getPackageManager().queryIntentActivities(sendIntent, 0);

        final ShareIntentAdapter adapter = new ShareIntentAdapter(this, listActivities.toArray());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share via");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo info = (ResolveInfo) adapter.getItem(which);
                if (info != null) {
                    if (info.activityInfo.packageName.contains("facebook")){
                        shareOnFB(data);
                    }else{
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        startActivity(shareIntent);
                    }
                }
            }

        });


        final AlertDialog shareDialog = builder.create();

        // Windows are shown or dismissed only while the activity is not finishing, which avoids
        // showing a window whose activity token is being torn down. The same guard appears before
        // every popup show or dismiss in this class.
        if (!isFinishing()) {
            shareDialog.show();
        }


    }

    /**
     * Shares through the Facebook ShareDialog, placing the selected text in the quote field of a
     * link share. It is shown only if the activity is not finishing.
     */
    public void shareOnFB(String data)
    {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle("Example Publisher")
                .setContentDescription("~Fair use license only")
                .setContentUrl(Uri.parse("http://facebook.com"))
                .setQuote(data)
                .build();
        if (!isFinishing()) {
            ShareDialog.show(this, content);
        }
    }

    /**
     * Asks the note page to be seeded with the selection. A null answer opens nothing. Otherwise
     * the JSON is stored in dataFromBridge before showNotePopup, whose ready handler reads it.
     */
    public void showNotesView(final Activity context) {
        popupWebView.callHandler("popUPcreateNoteObject", "", new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (data != null) {
                    Log.d("onCallbackNote", data);
                    dataFromBridge = data;
                    showNotePopup(context);
                }
            }
        });
    }

    /**
     * Creates a new picker window on each call and places it at p shifted by -20 in x and +95 in
     * y. For example, p = (120, 150) shows it at (100, 245). The listeners attached depend on
     * highlightCalledFrom at the time of the call.
     */
    private void showHighlightPopup(final Activity context, Point p) {
        // Inflate the highlights_dialog.xml
        RelativeLayout root = (RelativeLayout) context.findViewById(R.id.popup_);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.highlights_dialog, root);

        // Creating the PopupWindow
        highlightPopup = new PopupWindow(context);

        highlightPopup.setContentView(layout);
        highlightPopup.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        highlightPopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        highlightPopup.setFocusable(true);

        // Clear the default translucent background
        highlightPopup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.
        if (!context.isFinishing()) {
            highlightPopup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x - 20, p.y + 95);
        }


        ImageView yellow = (ImageView) layout.findViewById(R.id.light_yellow);
        ImageView green = (ImageView) layout.findViewById(R.id.bright_green);
        ImageView turquoise = (ImageView) layout.findViewById(R.id.light_turquoise);
        ImageView blue = (ImageView) layout.findViewById(R.id.light_blue);
        ImageView red = (ImageView) layout.findViewById(R.id.light_red);
        ImageView pink = (ImageView) layout.findViewById(R.id.light_pink);
        ImageView purple = (ImageView) layout.findViewById(R.id.light_purple);
        ImageView orange = (ImageView) layout.findViewById(R.id.light_orange);
        ImageView highlightRemove = (ImageView) layout.findViewById(R.id.remove_highlight);

        // Highlight branch: the eight swatches map to codes "1" to "8". Each pick becomes
        // previousHighlightColor and is either sent to the Highlight handler or, for a
        // page-started request, returned through highlightClickedFunction.
        if (highlightCalledFrom.equals("highlightsTool")) {
            yellow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "1";
                    if (!highlightClicked) {
                        callHighlightBridge("1");
                    }
                    else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            green.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "2";
                    if (!highlightClicked) {
                        callHighlightBridge("2");
                    }
                    else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            turquoise.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "3";
                    if (!highlightClicked) {
                        callHighlightBridge("3");
                    }
                    else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            blue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "4";
                    if (!highlightClicked) {
                        callHighlightBridge("4");
                    }
                    else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            red.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "5";
                    if (!highlightClicked) {
                        callHighlightBridge("5");
                    }
                    else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            pink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "6";
                    if (!highlightClicked) {
                        callHighlightBridge("6");
                    }
                    else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            purple.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "7";
                    if (!highlightClicked) {
                        callHighlightBridge("7");
                    }
                    else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            orange.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousHighlightColor = "8";
                    if (!highlightClicked) {
                        callHighlightBridge("8");
                    }
                    else {
                        highlightClicked(previousHighlightColor, highlightClickedFunction);
                    }
                }
            });
            // For a page-started request, removal is answered with code "9" through the stored
            // callback. Otherwise the page's removeHighlight handler is called directly.
            highlightRemove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!highlightClicked) {
                        popupWebView.callHandler("removeHighlight", "//", new CallBackFunction() {
                            @Override
                            public void onCallBack(String data) {
                                Log.d("removeHighlight", data);
                            }
                        });
                    }
                    else {
                        highlightClicked("9", highlightClickedFunction);
                    }
                    dismissView(context, highlightPopup);
                }
            });
        } else {
            // Annotate branch: the swatches map to codes "6" to "13". initNoteFromAnnotate is set
            // before the bridge call so the note dialog opened from its answer is seeded from
            // dataFromAnnotate.
            yellow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 6;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("6", context);
                }
            });
            green.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 7;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("7", context);
                }
            });
            turquoise.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 8;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("8", context);
                }
            });
            blue.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 9;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("9", context);
                }
            });
            red.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 10;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("10", context);
                }
            });
            pink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 11;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("11", context);
                }
            });
            purple.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 12;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("12", context);
                }
            });
            orange.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismissView(context, highlightPopup);
                    previousAnnotateWithHighlightColor = 13;
                    initNoteFromAnnotate = true;
                    callAnnotateWithHighlightBridge("13", context);
                }
            });
            // Asks the page to strip the annotate highlight and marks the annotate flow.
            // previousAnnotateWithHighlightColor is left as it was, and no note dialog is opened
            // from here.
            highlightRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWebView.callHandler("removeHighlightFromAnnotate", "", new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                            Log.d("removeHighlightAnnotate", data);
                        }
                    });
                    dismissView(context, highlightPopup);
                    initNoteFromAnnotate = true;
                }
            });
        }
    }

    /**
     * Dismisses the given window unless the activity is finishing, which keeps a window from being
     * torn down out of turn.
     */
    private void dismissView(Activity context, PopupWindow pW) {
        if (!context.isFinishing()) {
            pW.dismiss();
        }
    }

    /**
     * Sends a color code ("1" to "8") to the page's Highlight handler. The answer is only logged.
     */
    public void callHighlightBridge(String highlightColor) {
        popupWebView.callHandler("Highlight", highlightColor, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                Log.d("Highlight**", data);
            }
        });
    }

    /**
     * The page answers with the annotate note object. It is stored for the note page's ready
     * handler, the dialog is opened, and initNoteObject is also called here at once with the same
     * data.
     */
    public void callAnnotateWithHighlightBridge(String highlightColor, final Activity context) {
        popupWebView.callHandler("popUPcreateAnnotateWithNoteObject", highlightColor, new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                Log.d("onCallbackAnnotate", data);
                dataFromAnnotate = data;
                showNotePopup(context);
                initNoteObject(data, true, false);
            }
        });
    }

    /**
     * Shows an existing note read-only in a centered window, with a local WebView rather than the
     * noteWebView field. Its buttons are Edit, which opens the editable note dialog, Remove, which
     * soft-deletes the marking, and Cancel.
     */
    public void showEditNotePopup(final Activity context, final EditNoteDictionary noteDict) {

        // Inflate the edit_note_popup.xml
        RelativeLayout root = (RelativeLayout) context.findViewById(R.id.edit_note_frame);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.edit_note_popup, root);

        // Creating the PopupWindow
        final PopupWindow notePopup = new PopupWindow(context);
        notePopup.setContentView(layout);
        notePopup.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        notePopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        notePopup.setFocusable(true);

        // Clear the default translucent background
        notePopup.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup in the center
        if(!context.isFinishing()) {
            notePopup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        }


        BridgeWebView noteWebView = (BridgeWebView) layout.findViewById(R.id.noteWebView);
        noteWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The "http" prefix also matches "https". Such links open in an outside viewer and
                // are never loaded inside the note view.
                if (url.startsWith("http"))
                {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(i);


                    return true;
                }else if(url.startsWith("htttp"))
                {
                    String noteContent = noteDict.getNote();
                    if (noteContent.contains("<a href")) {
                        HtmlParser hrefContent = new HtmlParser();
                        hrefLink = hrefContent.hrefValue(noteContent, "a", "href");
                    }
                    dismissView(context, notePopup);
                    popupWebView.callHandler("getChapterFromPopupLink", hrefLink, new CallBackFunction() {
                        @Override
                        public void onCallBack(String data) {
                            Log.d("getChapterFromPopupLink", data);
                        }
                    });
                }
                // Return false means the WebView handle the url , return true means the
                // webView can't handle this url.
                return true;
            }

        });
        WebSettings settings = noteWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Load page from string
        noteWebView.loadDataWithBaseURL(null, noteDict.getNote(), "text/html", "utf-8", null);

        Button cancel = (Button) layout.findViewById(R.id.note_cancel);
        Button remove = (Button) layout.findViewById(R.id.edit_remove);
        Button edit = (Button) layout.findViewById(R.id.edit_note);

        // initNoteFromEdit is set before showNotePopup, because showNotePopup reads it to seed the
        // editor from dataForNoteEdit.
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initNoteFromEdit = true;
                dismissView(context, notePopup);
                showNotePopup(context);
            }
        });

        // Marks the marking removed in the database on the io thread. Only then does it tell the
        // page to drop the note by its sync guid and close the window. If that write fails, the
        // error is only logged and the note stays on the page.
        remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                noteDict.setSyncIsRemoved("true");
                compositeDisposable.add(markingForDeletionSingle(noteDict, openBook.getBooksId())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<Boolean>() {
                            @Override
                            public void onSuccess(Boolean success) {
                                if (isActivityActive) {
                                    popupWebView.callHandler("removeAnnotateWithNote", noteDict.getSyncGuid(), new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String data) {
                                            Log.d("onCallbackRemoveNote", data);
                                        }
                                    });
                                    dismissView(context, notePopup);
                                    initNoteFromEdit = false;
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                            }
                        }));
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissView(context, notePopup);
            }
        });
    }

    /**
     * Stamps the deletion with the current UTC time in ISO-like form with milliseconds and no zone
     * suffix. It returns true unless the database update throws, in which case the error reaches
     * onError.
     */
    private Single<Boolean> markingForDeletionSingle(final EditNoteDictionary noteDict, final int bookId) {
        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                String currentDate = df.format(new Date());
                DatabaseHelper.getInstance(CSA.getInstance()).updateMarkingForDeletion(CSA.getInstance().mSessionManager.getUserId(), bookId, noteDict.getSyncGuid(), currentDate, "true");
                return true;
            }
        });
    }

    /**
     * Each call builds a new dialog and points the noteWebView field at its WebView before loading
     * NoteView.html from assets. The "bridgesInitialized" handler chosen here reads the flags at
     * registration time, not when the page fires. When it fires, it replies "1" and then calls
     * initNoteObject with the stored JSON.
     */
    public void showNotePopup(final Activity context) {
        final PopupDialog noteDialog = new PopupDialog(context,R.style.AppTheme);
        noteDialog.setContentView(R.layout.notes_dialog);
        noteWebView = (BridgeWebView) noteDialog.findViewById(R.id.notesMCEWebView);
        noteWebView.setWebChromeClient(new BridgeWCClient());
        WebSettings settings = noteWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }


        AssetManager am = getBaseContext().getAssets();
        InputStream is = null;
        try {
            is = am.open("www/NoteView.html", AssetManager.ACCESS_BUFFER);
            String page = StreamToString(is);
            is.close();
            noteWebView.loadDataWithBaseURL("file:///android_asset/www/", page, "text/html", "utf-8", null);
        } catch (IOException e) {
            e.printStackTrace();
        }


        if(!context.isFinishing()) {
            noteDialog.showAtLocation(0,0);
        }

        // initNoteFromEdit selects dataForNoteEdit with isNew false and isNote true. Otherwise
        // initNoteFromAnnotate selects dataFromAnnotate with true and false, and the default uses
        // dataFromBridge with true and true.
        if (!initNoteFromEdit) {
            if (initNoteFromAnnotate) {
                noteWebView.registerHandler("bridgesInitialized", new BridgeHandler() {
                            @Override
                            public void handler(String data, CallBackFunction function) {
                                function.onCallBack("1");
                                initNoteObject(dataFromAnnotate, true, false);
                            }
                        });
            } else {
                noteWebView.registerHandler("bridgesInitialized", new BridgeHandler() {
                            @Override
                            public void handler(String data, CallBackFunction function) {
                                function.onCallBack("1");
                                initNoteObject(dataFromBridge, true, true);
                            }
                        });
            }
        } else {
            noteWebView.registerHandler("bridgesInitialized", new BridgeHandler() {
                        @Override
                        public void handler(String data, CallBackFunction function) {
                            function.onCallBack("1");
                            initNoteObject(dataForNoteEdit, false, true);
                        }
                    });
        }

        // The note page sends the text itself, and it is placed on the clipboard as plain text. It
        // also replaces copyTextHtml, so a later paste returns this text.
        noteWebView.registerHandler("copytoClipboard", new BridgeHandler() {
            @Override
            public void handler(String result, CallBackFunction function) throws ParseException {
                Log.d("copytoClipboard", result);
                copyTextHtml = result;
                ClipboardManager clipboard = (ClipboardManager) getSystemService(getApplicationContext().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text",result);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(getApplicationContext(),getResources().getString(R.string.clipboard),Toast.LENGTH_LONG).show();
            }
        });

        // Clears both flags so the next dialog starts as a plain new note.
        noteWebView.registerHandler("noteCancel", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                initNoteFromEdit = false;
                initNoteFromAnnotate = false;

                if (!context.isFinishing()) {
                    noteDialog.dismiss();
                }
            }
        });

        // Updates the note through UpdateNote on the io thread. When that succeeds it answers the
        // sync guid, closes the dialog and asks the main page to redraw the marking.
        // initNoteFromEdit was already cleared by initNoteObject, and this handler clears
        // initNoteFromAnnotate.
        noteWebView.registerHandler("noteUpdate", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                compositeDisposable.add(updateNoteSingle(oldVersion, data, openBook.getBooksId(), chapterId)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<HighlightDictionary>() {
                    @Override
                    public void onSuccess(HighlightDictionary updatedHd) {
                        if (isActivityActive) {
                            if (updatedHd.getType() != 10) {
                                if (updatedHd.getType() == 4) {
                                    if (!context.isFinishing()) {
                                        noteDialog.dismiss();
                                    }
                                }
                            }

                            String hdJson = new Gson().toJson(updatedHd);
                            // The page gets the marking color and, under contentTxt, the whole
                            // HighlightDictionary as a JSON string nested inside this object.
                            JsonObject jsonData = new JsonObject();
                            jsonData.addProperty("color", updatedHd.getColor());
                            jsonData.addProperty("contentTxt", hdJson);
                            function.onCallBack(updatedHd.getSyncGuid());
                            if (!context.isFinishing()) {
                                noteDialog.dismiss();
                            }
                            popupWebView.callHandler("refreshPageAfterNoteEdit", jsonData.toString(), new CallBackFunction() {
                                @Override
                                public void onCallBack(String data) {
                                }
                            });
                            initNoteFromAnnotate = false;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                    }
                }));
            }
        });

        // Hides the keyboard, saves through SaveNote on the io thread, answers the sync guid and
        // closes the dialog. For a plain note the page adds the note marker with addNoteOnPage.
        // For an annotate note it instead draws the highlight in the matching color, or removes it
        // when no annotate color was picked.
        noteWebView.registerHandler("noteSave", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                compositeDisposable.add(saveNoteSingle(oldVersion, data, openBook.getBooksId(), chapterId)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<HighlightDictionary>() {
                    @Override
                    public void onSuccess(HighlightDictionary hd) {
                        if (isActivityActive) {
                            function.onCallBack(hd.getSyncGuid());
                            if (!context.isFinishing()) {
                                noteDialog.dismiss();
                            }
                            String hdJson = new Gson().toJson(hd);
                            if (!initNoteFromAnnotate) {
                                popupWebView.callHandler("addNoteOnPage", hdJson, new CallBackFunction() {
                                    @Override
                                    public void onCallBack(String data) {
                                    }
                                });
                            } else {
                                String highlightColorString = "";

                                // 0 is the starting value, so it means no annotate color has been
                                // picked since the activity was created.
                                if (previousAnnotateWithHighlightColor != 0) {
                                    // annotate colors 6..13 map to highlight colors 1..8
                                    int newValue = previousAnnotateWithHighlightColor - 5;
                                    // For example, purple 12 gives 7. hColor is set to "7" before
                                    // serializing, so AnnotateHighlight_new receives the highlight
                                    // color and not the annotate code.
                                    highlightColorString = String.valueOf(newValue);
                                    hd.sethColor(highlightColorString);
                                    String highlightJson = new Gson().toJson(hd);
                                    Timber.d("AnnotateHighlight_new");
                                    popupWebView.callHandler("AnnotateHighlight_new", highlightJson, new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String result) {
                                            Timber.d("AnnotateHighlight_new %s", result);
                                        }
                                    });
                                } else {
                                    Timber.d("removeHighlight");
                                    popupWebView.callHandler("removeHighlight", "//", new CallBackFunction() {
                                        public void onCallBack(String data) {
                                        }
                                    });
                                }
                                initNoteFromAnnotate = false;
                                getWindow().setSoftInputMode(
                                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                    }
                }));
            }
        });

        // Returns the last copied HTML as a JSON-encoded string, with inline full width added to
        // img tags. When nothing has been copied, no answer is sent.
        noteWebView.registerHandler("getCopiedText", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d("getCopiedText***: ", data);
                Gson gson = new Gson();
                String jsonData = "";
                if(copyTextHtml != null && copyTextHtml.length() > 0) {
                    if (copyTextHtml.contains("<img")) {
                        copyTextHtml = copyTextHtml.replace("<img", "<img style=\"width: 100% !important;\"");
                    }
                    jsonData = gson.toJson(copyTextHtml);
                    function.onCallBack(jsonData);
                }
            }
        });
    }

    /**
     * Wraps SaveNote so the save and its parsing run on the scheduler given at subscription.
     */
    private Single<HighlightDictionary> saveNoteSingle(final boolean isOldVersion, final String data, final int book, final String chapterId) {
        return Single.fromCallable(new Callable<HighlightDictionary>() {
            @Override
            public HighlightDictionary call() throws Exception {
                return SaveNote.getHighLightDictionary(isOldVersion, data, book, chapterId);
            }
        });
    }

    /**
     * Wraps UpdateNote the same way for edits of an existing note.
     */
    private Single<HighlightDictionary> updateNoteSingle(final boolean isOldVersion, final String data, final int book, final String chapterId) {
        return Single.fromCallable(new Callable<HighlightDictionary>() {
            @Override
            public HighlightDictionary call() throws Exception {
                return UpdateNote.getHighlightDictionary(isOldVersion, data, book, chapterId);
            }
        });
    }

    /**
     * Sends the note page its seed data. The payload carries isNew, isNote, the note as a JSON
     * string under contentTxt, the user name, and CurrentLanguage (0 for "en-US", otherwise 1).
     * The edit branch needs initNoteFromEdit set and initNoteFromAnnotate clear, and it parses
     * strictly through getEditNoteData. Any other case uses the lenient prepareInitNoteSingle.
     */
    public void initNoteObject(final String data, final boolean isNew, final boolean isNote) {
        if (initNoteFromEdit && !initNoteFromAnnotate) {
            if (data != null) {
                compositeDisposable.add(getEditNoteSingle(data).subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .map(new Function<EditNoteDictionary, JsonObject>() {
                            @Override
                            public JsonObject apply(EditNoteDictionary editNoteDictionary) throws Exception {
                                Gson gson = new Gson();
                                String jsonData = gson.toJson(editNoteDictionary);
                                JsonObject result = new JsonObject();
                                result.addProperty("isNew", isNew);
                                result.addProperty("isNote", isNote);
                                result.addProperty("contentTxt", jsonData);

                                Accounts acc = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
                                String userName = acc.getFirstName() + " " + acc.getLastName() + " (" + acc.getEmail() + ")";
                                result.addProperty("userName", userName);
                                int language = (CSA.getInstance().mSessionManager.getLanguage().equals("en-US")) ? 0 : 1;
                                result.addProperty("CurrentLanguage", language);

                                return result;
                            }
                        }).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<JsonObject>() {
                            @Override
                            public void onSuccess(JsonObject jsonObject) {
                                if (isActivityActive) {
                                    noteWebView.callHandler("initNoteObject", jsonObject.toString(), new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String data) {
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                            }
                        }));
            }
            // Cleared synchronously, before the async parse finishes, so a later dialog starts
            // from the new or annotate paths again.
            initNoteFromEdit = false;
        } else {
            if (data != null) {
                compositeDisposable.add(prepareInitNoteSingle(data, isNew, isNote).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<JsonObject>() {
                            @Override
                            public void onSuccess(JsonObject jsonObject) {
                                if (isActivityActive) {
                                    noteWebView.callHandler("initNoteObject", jsonObject.toString(), new CallBackFunction() {
                                        @Override
                                        public void onCallBack(String data) {
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get error message");
                            }
                        }));
            }
        }
    }

    private Single<EditNoteDictionary> getEditNoteSingle(final String data) {
        return Single.fromCallable(new Callable<EditNoteDictionary>() {
            @Override
            public EditNoteDictionary call() throws Exception {
                return getEditNoteData(data);
            }
        });
    }

    /**
     * Strict parse: required keys such as accountID, markingsId, syncGuid and bookName throw when
     * missing. section, color, subSection1, subSection2 and note become "" when absent or JSON
     * null, while content becomes "" only when absent.
     */
    private static EditNoteDictionary getEditNoteData(final String data) {
        JsonParser parser = new JsonParser();
        JsonObject jsonData = parser.parse(data).getAsJsonObject();
        EditNoteDictionary noteDictionary = new EditNoteDictionary();
        noteDictionary.setAccountID(jsonData.get("accountID").getAsInt());
        noteDictionary.setMarkingsId(jsonData.get("markingsId").getAsInt());
        noteDictionary.setStartIndex(jsonData.get("startIndex").getAsInt());
        noteDictionary.setTextLength(jsonData.get("textLength").getAsInt());
        noteDictionary.setContentToUpdate(jsonData.get("contentToUpdate").getAsString());
        noteDictionary.setActionType(jsonData.get("actionType").getAsInt());
        noteDictionary.setBookID(jsonData.get("bookID").getAsInt());
        noteDictionary.setEndIndex(jsonData.get("endIndex").getAsInt());
        noteDictionary.setSelectionParentOuterHtml(jsonData.get("selectionParentOuterHtml").getAsString());
        noteDictionary.setType(jsonData.get("type").getAsInt());
        noteDictionary.setSection((jsonData.has("section") && !jsonData.get("section").isJsonNull()) ? jsonData.get("section").getAsString() : "");
        noteDictionary.setVersion(jsonData.get("version").getAsString());
        noteDictionary.setContent((jsonData.has("content")) ? jsonData.get("content").getAsString() : "");
        noteDictionary.setSelectionOuterHtml(jsonData.get("selectionOuterHtml").getAsString());
        noteDictionary.setChapterId(jsonData.get("chapterId").getAsString());
        noteDictionary.setColor((jsonData.has("color") && !jsonData.get("color").isJsonNull()) ? jsonData.get("color").getAsString() : "");
        noteDictionary.setSelectionInnerHtml(jsonData.get("selectionInnerHtml").getAsString());
        noteDictionary.setSubSection1((jsonData.has("subSection1") && !jsonData.get("subSection1").isJsonNull()) ? jsonData.get("subSection1").getAsString() : "");
        noteDictionary.setSubSection2((jsonData.has("subSection2") && !jsonData.get("subSection2").isJsonNull()) ? jsonData.get("subSection2").getAsString() : "");
        noteDictionary.setSyncGuid(jsonData.get("syncGuid").getAsString());
        noteDictionary.setSyncIsRemoved(jsonData.get("syncIsRemoved").getAsString());
        noteDictionary.setNote((jsonData.has("note") && !jsonData.get("note").isJsonNull()) ? jsonData.get("note").getAsString() : "");
        noteDictionary.setBookName(jsonData.get("bookName").getAsString());

        return noteDictionary;
    }

    /**
     * Lenient parse: each field is copied only when present, and a JSON null section or
     * sub-section becomes null. CharIndexEnd is kept only when highlightCalledFrom is not empty,
     * so annotate notes leave it at its default.
     */
    private Single<JsonObject> prepareInitNoteSingle(final String data, final boolean isNew, final boolean isNote) {
        return Single.fromCallable(new Callable<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                JsonParser parser = new JsonParser();
                JsonObject jsonData = parser.parse(data).getAsJsonObject();
                NoteDictionary noteDictionary = new NoteDictionary();
                if (!highlightCalledFrom.equals("") && jsonData.has("CharIndexEnd"))
                    noteDictionary.setCharIndexEnd(jsonData.get("CharIndexEnd").getAsInt());
                if (jsonData.has("CharIndexStart"))
                    noteDictionary.setCharIndexStart(jsonData.get("CharIndexStart").getAsInt());
                if (jsonData.has("bookId"))
                    noteDictionary.setBookId(jsonData.get("bookId").getAsInt());
                if (jsonData.has("chapter"))
                    noteDictionary.setChapter(jsonData.get("chapter").getAsString());
                if (jsonData.has("chapterId"))
                    noteDictionary.setChapterId(jsonData.get("chapterId").getAsString());
                if (jsonData.has("color"))
                    noteDictionary.setColor(jsonData.get("color").getAsString());
                if (jsonData.has("content"))
                    noteDictionary.setContent(jsonData.get("content").getAsString());
                if (jsonData.has("note"))
                    noteDictionary.setNote(jsonData.get("note").getAsString());
                if (jsonData.has("section"))
                    noteDictionary.setSection((jsonData.get("section").isJsonNull()) ? null : jsonData.get("section").getAsString());
                if (jsonData.has("selectionInnerHtml"))
                    noteDictionary.setSelectionInnerHtml(jsonData.get("selectionInnerHtml").getAsString());
                if (jsonData.has("selectionOuterHtml"))
                    noteDictionary.setSelectionOuterHtml(jsonData.get("selectionOuterHtml").getAsString());
                if (jsonData.has("subSection1"))
                    noteDictionary.setSubSection1((jsonData.get("subSection1").isJsonNull()) ? null : jsonData.get("subSection1").getAsString());
                if (jsonData.has("subSection2"))
                    noteDictionary.setSubSection2((!jsonData.get("subSection2").isJsonNull()) ? jsonData.get("subSection2").getAsString() : null);
                if (jsonData.has("type"))
                    noteDictionary.setType(jsonData.get("type").getAsInt());

                Gson gson = new Gson();
                String gsonData = gson.toJson(noteDictionary);
                JsonObject result = new JsonObject();
                result.addProperty("isNew", isNew);
                result.addProperty("isNote", isNote);
                result.addProperty("contentTxt", gsonData);

                Accounts acc = gson.fromJson(CSA.getInstance().mSessionManager.getAccount(), Accounts.class);
                String userName = acc.getFirstName() + " " + acc.getLastName() + " (" + acc.getEmail() + ")";
                result.addProperty("userName", userName);
                int language = (CSA.getInstance().mSessionManager.getLanguage().equals("en-US")) ? 0 : 1;
                result.addProperty("CurrentLanguage", language);

                return result;
            }
        });

    }


    /**
     * Only the "save" method is handled. State 0 shows the spinner, and state 1 hides it and calls
     * Bridge.callBack in the page with a success object. Other states are ignored, and a missing
     * key throws JSONException to the caller.
     */
    private void processCommand(JSONObject command) throws JSONException {
        if ("save".equals(command.getString("method"))) {
            int state = command.getInt("state");
            if (state == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.setVisibility(View.VISIBLE);
                    }
                });
            } else if (state == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoading.setVisibility(View.GONE);
                        popupWebView.loadUrl("javascript:Bridge.callBack({success:true, message:\"saved\"})");
                    }
                });
            }
        }
    }
    /**
     * Decodes the stream as UTF-8 in 1024-character chunks and returns "" for a null stream. It
     * does not close the stream, so callers close it themselves.
     */
    public static String StreamToString(InputStream stream) throws IOException {
        String result = "";
        if (stream != null) {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            result = writer.toString();
        }
        return result;
    }

    /**
     * Used as a command channel: a JavaScript prompt whose message equals BRIDGE_KEY carries a
     * JSON command in its default value. The prompt is confirmed and true is returned, so no
     * dialog appears even when the JSON is bad. Any other prompt returns false and gets the
     * WebView's normal handling.
     */
    private class BridgeWCClient extends WebChromeClient {

        @Override
        public boolean onJsPrompt(final WebView view, final String origUrl, final String message, final String defaultValue, final JsPromptResult result) {

            if (message.equals(BRIDGE_KEY)) {
                try {
                    JSONObject command = new JSONObject(defaultValue);
                    processCommand(command);
                } catch (JSONException e) {
                    // Unrelated, ignore
                    result.confirm();
                    return true;
                }
                result.confirm();

                return true;
            }
            return false;
        }
    }
    /**
     * The home button marks backClicked and closes the screen, the same as the custom back text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backClicked = true;
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads every marking for this book, the current user and the given chapter id, including
     * removed ones.
     */
    private Single<List<Markings>> getMarkingsSingle(final int bookId, final String data) {
        return Single.fromCallable(new Callable<List<Markings>>() {
            @Override
            public List<Markings> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).getMarkingsByChapterId(bookId, CSA.getInstance().mSessionManager.getUserId(), data);
            }
        });
    }

    /**
     * Keeps markings whose syncIsRemoved is exactly the string "false". For example, three
     * markings with one removed give {"result":[two items],"success":true}. When none remain, the
     * result is an empty object with no success key.
     */
    private Single<JsonObject> getMarkingsJsonObject(final List<Markings> markings) {
        return Single.fromCallable(new Callable<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                List<Markings> markingsList = new ArrayList<>();
                if (markings.size() > 0) {
                    for (Markings marking : markings) {
                        if (marking.getSyncIsRemoved().equals("false")) {
                            markingsList.add(marking);
                        }
                    }
                }
                JsonObject result = new JsonObject();
                if (markingsList.size() > 0) {
                    Gson gson = new Gson();
                    JsonElement element = gson.toJsonTree(markingsList, new TypeToken<List<Markings>>() {
                    }.getType());

                    if (element.isJsonArray()) {
                        JsonArray jsonArray = element.getAsJsonArray();
                        result.add("result", jsonArray);
                        result.addProperty("success", true);
                    }
                }

                return result;
            }
        });
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * First closes popupDialog if it is showing. Otherwise it clears the window's views and
     * finishes.
     */
    public void handleBack() {
        if (popupDialog != null && popupDialog.isShowing() && !activity.isFinishing()) {
            popupDialog.dismiss();
            popupDialog = null;
        } else {
            ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            decor.removeAllViews();
            finish();
        }
    }


    /**
     * Clearing the disposables drops pending database results so their callbacks never run. The
     * marking looper is then quit, and the static flag is lowered last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
        // ends the "marking" thread once the messages already queued are handled
        mServiceHandler.getLooper().quitSafely();

        isActivityActive = false;
    }

    /**
     * Completes a page-started color request. It closes the picker, answers the stored callback
     * with the color code, and resets highlightClicked so later picks go through the Highlight
     * handler.
     */
    public void highlightClicked(String color, CallBackFunction function) {
        if (!isFinishing()) {
            highlightPopup.dismiss();
        }
        function.onCallBack(color);

        highlightClicked = false;
    }

    private Single<Accounts> getAccount() {
        return Single.fromCallable(new Callable<Accounts>() {
            @Override
            public Accounts call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).fetchAccountById(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }
}
