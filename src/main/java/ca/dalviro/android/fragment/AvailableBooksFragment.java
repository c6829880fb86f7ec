/*
 * Shows books in a RecyclerView, filled from the app's API client and joined with the signed-in
 * user's account books from the local database, with title, latest and oldest sorting, text
 * search, a category view and a featured-book view. Each load is an RxJava Single that works on
 * background schedulers and touches views on the main thread only while isActivityActive holds;
 * every subscription goes into one CompositeDisposable that onDestroy clears. onCreate,
 * onViewCreated and onActivityCreated must run in that order; the last builds the adapter in
 * setupViews, which picks a flow from saved state, intent extras or a stored home search.
 */
package ca.dalviro.android.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;
import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.data.IntegerPreference;
import ca.dalviro.android.data.StringPreference;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.model.AccountBooks;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.model.Download;
import ca.dalviro.android.model.RedeemBookParcelable;
import ca.dalviro.android.model.RefreshDataEvent;
import ca.dalviro.android.utils.AdapterUtils;
import ca.dalviro.android.utils.Utils;
import ca.dalviro.android.utils.callbacks.ShowMyBooksListener;
import ca.dalviro.android.utils.interfaces.Listener;
import ca.dalviro.android.view.RedeemCodeDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Acts as the click listener for the three sort headers, which onViewCreated wires to it and the
 * category branch of setupViews later replaces, and as the delete listener passed to every
 * BooksAdapter it creates.
 */
public class AvailableBooksFragment extends Fragment implements View.OnClickListener, BooksAdapter.BookDeleteListener {


    /**
     * Shared-preference key holding one book id whose download should start after the next
     * non-empty list load; setupViews writes it from several intent flows and orderBooks reads and
     * deletes it.
     */
    private static final String DOWNLOAD_LOGIN_KEY = "downloadBookFromLoginKey";
    /**
     * Limit for the null-body retries in the three network chains. RxJava hands the retry
     * predicate a count that starts at 1, so with 3 a null body is retried after the first and
     * second failures and the third failure reaches onError.
     */
    public static final int RETRY_COUNT = 3;

    /**
     * Public no-argument constructor lets the framework recreate the fragment; arguments are
     * supplied through newInstance.
     */
    public AvailableBooksFragment() {
    }

    private RecyclerView availableBooks;
    private TextView searchResultMessage, orderByTitle, orderByLatest, orderByOldest, emptyCategory;
    /**
     * Initially empty backing list handed to the first BooksAdapter; later loads change the rows
     * through adapter.updateList.
     */
    private ArrayList<Books> booksList = new ArrayList<>();
    private EditText searchEdit;
    private BooksAdapter adapter;
    /**
     * Created only by showFeaturedBook; download progress events are forwarded to it as well as to
     * the main adapter.
     */
    private BooksAdapter featuredAdapter;
    private Button closeSearch;
    private ProgressBar progressBar;
    private CompositeDisposable compositeDisposable;
    /**
     * Category sort key, one of "title_", "latest_" or "oldest_", read by the category refresh and
     * close-search handlers. Search mode sets it to the empty string, which matches none of those
     * cases.
     */
    private String orderByCategory = "title_";
    /**
     * Set once a search result arrives; while it is set, the shared sort handler onClick reruns
     * the search instead of loading the full list. Only closeSearchResults clears it.
     */
    private boolean searched = false;
    /**
     * Sort key for the main list, one of "title_available", "latest_available" or
     * "oldest_available". orderBookSwitch and getSearchedBooksSwitch map it to request parameters,
     * and onSaveInstanceState stores it under "searchAvailable".
     */
    private String sortAvailable = "title_available";
    /**
     * Indicator views under the three sort headers; the setColorOrderBy helpers recolor them to
     * mark the active sort.
     */
    private View titleSelected;
    private View latestSelected;
    private View oldestSelected;
    /**
     * Set from the orientation in onViewCreated and read by setupViews to choose the column count.
     */
    private boolean landscapeMode = false;
    private SwipeRefreshLayout swipeContainer;
    private ImageView clearSearch;
    private LinearLayout orderLayout;
    /**
     * Replaced by setupViews and again by showFeaturedBook when the featured book is first shown.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private RelativeLayout mainContent, searchLayout, noInternetConnection;
    /**
     * Host activity as cast in onAttach and cleared in onDetach; used to report a missing internet
     * connection.
     */
    private Listener listener;
    /**
     * Set by setupViews when the intent asks for a category; the no-extras branch skips the
     * full-list load while it is set.
     */
    private boolean showCategoryResults = false;
    /**
     * Featured book shown by showFeaturedBook; onSaveInstanceState hands it back to the app
     * singleton.
     */
    private Books featuredBook;
    private Category selectedCategory;
    /**
     * Book id taken from the "bookID" intent extra in the login and featured flows; -1 until then.
     */
    public int bookId = -1;
    /**
     * Text of the last search, set from the keyboard action, restored state or a type-1
     * RefreshDataEvent; refresh handlers rerun searches with it.
     */
    private String searchedText;

    /**
     * Booleans for when we are displaying featured book and when in search mode
     */
    public static boolean inFeatured = false;
    /**
     * Being static, both values outlive this instance and are seen by every instance; setupViews
     * resets inSearchMode on a fresh start without search text.
     */
    public static boolean inSearchMode = false;

    /**
     * True from onCreate until onDestroy; async results are only applied while it is set
     */
    private boolean isActivityActive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.available_books_fragment, container, false);
    }

    /**
     * Stores message under "msg"; orderBooks keeps only owned books when it equals "myBooks".
     */
    public static AvailableBooksFragment newInstance(String message) {
        AvailableBooksFragment fragment = new AvailableBooksFragment();
        Bundle bundle = new Bundle();
        bundle.putString("msg", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any load starts so the callbacks of later loads pass their isActivityActive
        // check.
        isActivityActive = true;
        // Created here, and every load method skips its work while it is null, so loads requested
        // before onCreate do nothing.
        compositeDisposable = new CompositeDisposable();

        // Replays a stored search only when this instance already holds non-empty search text and
        // static search mode is on.
        if (searchedText != null && !Objects.equals(searchedText, "")){
            if (inSearchMode) {
                orderByCategory = "";
                searchEdit.setText(searchedText);
                searchEdit.setFocusable(true);
                clearSearch.setVisibility(View.VISIBLE);
                mainContent.requestFocus();
                getSearchedBooksSwitch(searchedText);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement Listener.
        listener = (Listener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so nothing reaches a detached activity; setupViews tests listener for null
        // before using it.
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared before disposing so results still in flight are ignored by their
        // isActivityActive checks.
        isActivityActive = false;
        if (compositeDisposable != null) {
            // clear disposes every pending subscription but, unlike dispose, leaves the container
            // able to accept new ones.
            compositeDisposable.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Rebinds every row each time the fragment returns to the foreground, so values read
            // during binding are current.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In landscape the activity window also goes fullscreen; landscapeMode later selects the
        // column count.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landscapeMode = true;
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            landscapeMode = false;
        }
        searchLayout = view.findViewById(R.id.search_layout);
        availableBooks = view.findViewById(R.id.available_books_list);
        orderLayout = view.findViewById(R.id.order_layout);
        closeSearch = view.findViewById(R.id.cancel_search_results);
        searchEdit = view.findViewById(R.id.search_box);
        searchResultMessage = view.findViewById(R.id.search_message);
        noInternetConnection = view.findViewById(R.id.no_internet_connection);
        orderByTitle = view.findViewById(R.id.order_by_title);
        orderByLatest = view.findViewById(R.id.order_by_latest);
        orderByOldest = view.findViewById(R.id.order_by_oldest);
        titleSelected = view.findViewById(R.id.title_selected);
        latestSelected = view.findViewById(R.id.latest_selected);
        oldestSelected = view.findViewById(R.id.oldest_selected);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        progressBar = view.findViewById(R.id.progress_);
        mainContent = view.findViewById(R.id.main_content);
        clearSearch = view.findViewById(R.id.close_search);
        emptyCategory = view.findViewById(R.id.empty_category);
        // The three sort headers share onClick until a category view replaces their listeners.
        orderByTitle.setOnClickListener(this);
        orderByLatest.setOnClickListener(this);
        orderByOldest.setOnClickListener(this);
        // The spinner stays until the first load's callback hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the current user's active account books only when subscribed, so the database query
     * runs on whichever scheduler the caller picks.
     */
    private static Single<List<AccountBooks>> getAllAccountBooksArray() {
        return Single.fromCallable(new Callable<List<AccountBooks>>() {
            @Override
            public List<AccountBooks> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance())
                        .getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Login state is read once here on the main thread and passed to the adapter that
        // setupViews builds.
        final boolean isLogged = CSA.getInstance().mSessionManager.isLoggedIn();
        // The active book ids are read off the main thread before any view is configured;
        // setupViews runs only after this query succeeds, and a failure is only logged, leaving
        // the adapter unset.
        compositeDisposable.add(getActiveAccountBookIds()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<Integer>>() {
                    @Override
                    public void onSuccess(List<Integer> activeAccountBookIds) {
                        // The query can finish after onDestroy, in which case the views are left
                        // untouched.
                        if (isActivityActive) {
                            setupViews(savedInstanceState, isLogged, activeAccountBookIds);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                    }
                }));

    }

    /**
     * Builds the adapter and layout manager, then decides what to load: saved state restores the
     * list and sort, intent extras choose the register, redeem, login, featured, category or
     * search flows, and a home search stored in preferences runs once. It ends by installing the
     * search box listeners.
     */
    private void setupViews(Bundle savedInstanceState, boolean isLogged,
                            List<Integer> activeAccountBookIds) {
        // The shared adapter starts on the empty booksList; each load replaces its rows through
        // updateList.
        adapter = new BooksAdapter(booksList, getActivity(), 1, isLogged, this);
        // Columns: phone portrait 1 (linear), phone landscape 2, tablet portrait 2, tablet
        // landscape 3, where isTablet decides from the screen-size bits of the configuration.
        if (!isTablet(CSA.getInstance())) {
            if (!landscapeMode) {
                mLayoutManager = new LinearLayoutManager(getActivity());
                availableBooks.setLayoutManager(mLayoutManager);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                availableBooks.setLayoutManager(mLayoutManager);
            }
        } else {
            if (!landscapeMode) {
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                availableBooks.setLayoutManager(mLayoutManager);
            } else {
                mLayoutManager = new GridLayoutManager(getActivity(), 3);
                availableBooks.setLayoutManager(mLayoutManager);
            }
        }
        availableBooks.setItemAnimator(new DefaultItemAnimator());
        availableBooks.setAdapter(adapter);
        // Restoring after recreation: onSaveInstanceState writes only flags and strings to the
        // bundle, while the rows themselves live in the app singleton.
        if (savedInstanceState != null) {
            String listState = savedInstanceState.getString("listBooks");
            inFeatured = savedInstanceState.getBoolean("inFeatured");
            inSearchMode = savedInstanceState.getBoolean("inSearch");
            // onSaveInstanceState always writes "saved", so a restore takes the singleton list and
            // reloads from the API only when that list is null or empty.
            if (listState != null && listState.equals("saved")) {
                List<Books> list = CSA.getInstance().getList();
                if (list != null && list.size() > 0) {
                    adapter.updateList(list);
                } else {
                    orderBookSwitch();
                }
            }
            // May be null when the bundle lacks the key; then no header is highlighted and the
            // search replay below is skipped.
            sortAvailable = savedInstanceState.getString("searchAvailable");
            if (sortAvailable != null) {
                switch (sortAvailable) {
                    case "title_available":
                        setColorOrderByTitle();
                        break;
                    case "latest_available":
                        setColorOrderByLatest();
                        break;
                    case "oldest_available":
                        setColorOrderByOldest();
                        break;
                }
            }
            // The box always shows the restored text, but the search runs again only if search
            // mode was saved as on.
            searchedText = savedInstanceState.getString("searchedText");
            searchEdit.setText(searchedText);
            if (searchedText != null) {
                if (inSearchMode && sortAvailable != null) {
                    getSearchedBooksSwitch(searchedText);
                }
            }
        } else {
            if (searchedText == null) {
                // Static search mode can outlive a previous instance. A fresh start without search
                // text clears it and loads the normal list, unless a home search will fill it.
                if (inSearchMode) {
                    inSearchMode = false;
                    if (!new StringPreference(PreferenceManager.getDefaultSharedPreferences(
                            CSA.getInstance()), "homeSearchText").isSet()) {
                        orderBookSwitch();
                    }
                }
            }
        }

        // Each extra is checked in turn, so one intent can start several of the flows below and
        // more than one load.
        if (getActivity().getIntent().getExtras() != null) {
            if (getActivity().getIntent().getBooleanExtra("register", false)) {
                orderBookSwitch();
            }
            // The selected book arrives as a sticky EventBus event; removeStickyEvent returns it
            // and removes it, so it is consumed only once.
            if (getActivity().getIntent().getBooleanExtra("show redeem", false)) {
                Books selectedBook = EventBus.getDefault().removeStickyEvent(Books.class);
                orderBookSwitch();
                if (selectedBook != null) {
                    // A book not yet in the user's account opens the redeem dialog; one already in
                    // the account posts ShowMyBooksListener to switch to My Books.
                    if (!DatabaseHelper.getInstance(getActivity().getApplicationContext()).
                            checkIfBookExistsInAccount(selectedBook.getBooksId(),
                                    CSA.getInstance().mSessionManager.getUserId())) {
                        Bundle bundle = new Bundle();
                        // Status 2 sets the paid flag passed to the dialog.
                        boolean isPaid = selectedBook.getStatus() == 2;
                        Integer productId = DatabaseHelper.getInstance(getActivity()
                                .getApplicationContext()).getProductIdForBookId(selectedBook.getBooksId());
                        if (productId == null) {
                            // The local table holds only the account's books; the listed book
                            // carries its own product id.
                            productId = selectedBook.getProductId();
                        }
                        try {
                            // A null account code id is passed as 0. Any failure while building or
                            // showing the dialog is only logged.
                            bundle.putParcelable("redeem_book", new RedeemBookParcelable(selectedBook.getTitle(), selectedBook.getFileSize(),
                                    selectedBook.getAccountCodeId() != null ? selectedBook.getAccountCodeId() : 0, selectedBook.getBooksId(),
                                    isPaid, productId));
                            DialogFragment customDialog = new RedeemCodeDialog();
                            customDialog.setArguments(bundle);
                            customDialog.show(getActivity().getFragmentManager(), "customDialogFragment");
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    } else {
                        EventBus.getDefault().post(new ShowMyBooksListener());
                    }
                }
            }
            if (getActivity().getIntent().getBooleanExtra("valid_redeem", false)) {
                Books selectedBook = EventBus.getDefault().removeStickyEvent(Books.class);
                if (selectedBook != null) {
                    // Any nonzero result from checkIfIsDownloaded is taken as downloaded, and only
                    // then is the book queued.
                    boolean isDownloaded = DatabaseHelper.getInstance(CSA.getInstance()).
                            checkIfIsDownloaded(selectedBook.getBooksId(), CSA.getInstance().mSessionManager.getUserId()) != 0;
                    if (isDownloaded) {
                        // Queues the redeemed book's id under DOWNLOAD_LOGIN_KEY.
                        // orderBooks starts that download after the next non-empty list load.
                        IntegerPreference integerPreference = new IntegerPreference(
                                PreferenceManager.getDefaultSharedPreferences(getActivity()),
                                DOWNLOAD_LOGIN_KEY);
                        integerPreference.set(selectedBook.getBooksId());
                    }
                }
            }

            if (getActivity().getIntent().getBooleanExtra("logged", false)
                    || getActivity().getIntent().getBooleanExtra("show feature", false)) {
                // A missing extra yields 0, which is looked up like any other id.
                bookId = getActivity().getIntent().getIntExtra("bookID", 0);
                boolean isDownloaded = DatabaseHelper.getInstance(CSA.getInstance()).
                        checkIfIsDownloaded(bookId, CSA.getInstance().mSessionManager.getUserId()) != 0;
                if (isDownloaded) {
                    IntegerPreference integerPreference = new IntegerPreference(
                            PreferenceManager.getDefaultSharedPreferences(getActivity()),
                            DOWNLOAD_LOGIN_KEY);
                    integerPreference.set(bookId);
                }
            }

            // Featured mode shows the stored featured book and makes swipe-to-refresh show it
            // again.
            if (getActivity().getIntent().getBooleanExtra("featured_book", false)) {
                inFeatured = true;
                showFeaturedBook();
                swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        showFeaturedBook();
                    }
                });
                swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);
            }
            // After login the full list loads sorted by title ascending, regardless of
            // sortAvailable.
            if (getActivity().getIntent().getBooleanExtra("logged", false)) {
                orderBooks("name", "Ascending");
            }
            // Opening this fragment directly loads the list unless a search is active; refresh
            // either reloads or reruns searchedText, chosen by the mode at refresh time.
            if (getActivity().getIntent().getStringExtra("open_fragment") != null) {
                if (!inSearchMode) {
                    orderBookSwitch();
                }
                swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!inSearchMode) {
                            orderBookSwitch();
                        } else {
                            getSearchedBooksSwitch(searchedText);
                        }
                    }
                });
            }
            if (getActivity().getIntent().getBooleanExtra("call", false)) {
                orderBookSwitch();
            }
            // Category mode needs the "category" extra: it hides the search bar, loads the
            // category by title and replaces the three sort listeners so sorting stays within the
            // category.
            if (getActivity().getIntent().getBooleanExtra("selected_category", false)) {
                searchLayout.setVisibility(View.GONE);
                showCategoryResults = true;
                selectedCategory = getActivity().getIntent().getParcelableExtra("category");
                orderByCategory = "title_"; //Set the default sort to title
                orderBooksInCategory("name", "Ascending", selectedCategory.getId());

                // Each category sort listener shows the spinner, hides the list, records both sort
                // keys, reloads the category with its own API order and highlights its header.
                orderByTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        availableBooks.setVisibility(View.INVISIBLE);
                        orderByCategory = "title_";
                        sortAvailable = "title_available";
                        orderBooksInCategory("name", "Ascending", selectedCategory.getId());
                        setColorOrderByTitle();
                    }
                });

                orderByLatest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        availableBooks.setVisibility(View.INVISIBLE);
                        orderByCategory = "latest_";
                        sortAvailable = "latest_available";
                        orderBooksInCategory("date", "Descending", selectedCategory.getId());
                        setColorOrderByLatest();
                    }
                });

                orderByOldest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        availableBooks.setVisibility(View.INVISIBLE);
                        orderByCategory = "oldest_";
                        sortAvailable = "oldest_available";
                        orderBooksInCategory("date", "Ascending", selectedCategory.getId());
                        setColorOrderByOldest();
                    }
                });

                // Refresh reloads the category with the last chosen orderByCategory key; any other
                // value, such as the empty search key, starts no load.
                swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        switch (orderByCategory) {
                            case "title_":
                                orderBooksInCategory("name", "Ascending", selectedCategory.getId());
                                break;
                            case "latest_":
                                orderBooksInCategory("date", "Descending", selectedCategory.getId());
                                break;
                            case "oldest_":
                                orderBooksInCategory("date", "Ascending", selectedCategory.getId());
                                break;
                        }
                    }
                });

                swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);
            } else {
                showCategoryResults = false;
            }


            // A search text stored under "homeSearchText" runs once here and is then deleted,
            // putting the fragment into search mode.
            StringPreference stringPreference = new StringPreference(
                    PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()),
                    "homeSearchText");

            if (stringPreference.isSet()) {
                inSearchMode = true;
                // The empty key matches no category case, so the category refresh and close
                // handlers start no load while searching.
                orderByCategory = "";
                searchEdit.setText(stringPreference.get());
                searchEdit.setFocusable(true);
                clearSearch.setVisibility(View.VISIBLE);
                mainContent.requestFocus();
                getSearchedBooksSwitch(stringPreference.get());
                stringPreference.delete();

                // Refresh reruns whatever text is in the box at that moment, not searchedText.
                swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getSearchedBooksSwitch(searchEdit.getText().toString());
                    }
                });

                // Closing this search restarts HomeActivity rather than restoring the list in
                // place.
                closeSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        inSearchMode = false;
                        searchedText = null;
                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        startActivity(intent);
                    }
                });

                swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                        android.R.color.holo_green_light,
                        android.R.color.holo_orange_light,
                        android.R.color.holo_red_light);
            } else {
                // Without a home search, closing the search restores the list and, when a category
                // was chosen, reloads it with its current sort.
                closeSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeSearchResults();
                        orderLayout.setVisibility(View.VISIBLE);
                        searchEdit.setText("");
                        if (selectedCategory != null) {
                            switch (orderByCategory) {
                                case "title_":
                                    orderBooksInCategory("name", "Ascending", selectedCategory.getId());
                                    break;
                                case "latest_":
                                    orderBooksInCategory("date", "Descending", selectedCategory.getId());
                                    break;
                                case "oldest_":
                                    orderBooksInCategory("date", "Ascending", selectedCategory.getId());
                                    break;
                            }
                        }
                    }
                });

            }
        } else {

            // No extras: load the main list unless search mode, category mode or a pending home
            // search will fill it.
            StringPreference stringPreference = new StringPreference(
                    PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()),
                    "homeSearchText");
            if (!inSearchMode && !showCategoryResults && !stringPreference.isSet()) {
                orderBookSwitch();
            }
            // Offline, the host is told, the sort bar hidden and the no-connection layout shown;
            // any load started above still runs.
            if (!CheckInternetConnection.isConnectedToInternet(getActivity())) {
                if (listener != null) {
                    listener.onNoInternetConnection();
                }
                orderLayout.setVisibility(View.GONE);
                noInternetConnection.setVisibility(View.VISIBLE);
            }
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The refresh spinner stops at once here, before the search result arrives;
                    // getSearchedBooks also stops it in its callbacks.
                    if (inSearchMode && searchedText != null && !Objects.equals(searchedText, "")){
                        getSearchedBooksSwitch(searchedText);
                        swipeContainer.setRefreshing(false);
                    } else {
                        orderBookSwitch();
                    }
                }
            });
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            closeSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeSearchResults();
                }
            });
        }

        // The keyboard's search action runs a search with the current sort; empty text only shows
        // a toast. Returning true consumes the action, any other action is left to the default
        // handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchEdit.getText().length() > 0) {
                        inSearchMode = true;
                        getSearchedBooksSwitch(searchEdit.getText().toString());
                        // Recorded after the request starts; refresh handlers reuse this text.
                        searchedText = searchEdit.getText().toString();
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.three_letters),
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only shows the clear icon; hiding it again is left to closeSearchResults.
                if (s.length() > 0) {
                    clearSearch.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the text; search mode and the shown results stay as they are.
                searchEdit.setText("");
            }
        });
    }

    public void getSearchedBooksSwitch(String search) {
        // Maps the list sort keys to the search filter names. Any other value falls back to
        // "name". Search results are sorted locally by the adapter using this filter.
        switch (sortAvailable) {
            case "title_available":
                getSearchedBooks("name", search);
                break;
            case "latest_available":
                getSearchedBooks("latest", search);
                break;
            case "oldest_available":
                getSearchedBooks("oldest", search);
                break;
            default:
                getSearchedBooks("name", search);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // "listBooks" is always "saved"; the rows themselves go to the app singleton below, where
        // setupViews reads them back.
        icicle.putString("listBooks", "saved");
        // Saves the box contents, which can differ from searchedText when the box was edited
        // without submitting.
        icicle.putString("searchedText", searchEdit.getText().toString());
        icicle.putString("searchAvailable", sortAvailable);
        icicle.putBoolean("inFeatured", inFeatured);
        icicle.putBoolean("inSearch", inSearchMode);
        // The featured book and the current rows are kept in the app singleton rather than in the
        // bundle.
        if (featuredBook != null) {
            CSA.getInstance().setFeaturedBook(featuredBook);
        }
        if (adapter != null) {
            CSA.getInstance().setList(adapter.getList());
        }
        super.onSaveInstanceState(icicle);
    }


    /**
     * Loads the full list in two requests: the first reads "totalCount", which is passed with
     * orderBy and orderWay to the sort request. Rows are built with local download state, merged
     * with account books on the computation scheduler and shown on the main thread; an empty
     * result leaves the current rows in place.
     */
    public void orderBooks(final String orderBy, final String orderWay) {
        if (compositeDisposable != null) {
            compositeDisposable.add(
                    CSA.getInstance().mApiClient.getBooksSingle()
                            .subscribeOn(Schedulers.io())
                            .flatMap(new Function<JsonObject, Single<JsonObject>>() {
                                @Override
                                public Single<JsonObject> apply(JsonObject jsonObject) throws Exception {
                                    int totalCount = jsonObject.get("totalCount").getAsInt();
                                    return CSA.getInstance().mApiClient.sortAvailableBooksSingle(totalCount, orderBy, orderWay);
                                }
                            })
                            .flatMap(new Function<JsonObject, Single<List<Books>>>() {
                                @Override
                                public Single<List<Books>> apply(JsonObject jsonObject) throws Exception {
                                    // checkForErrors yields the inner object or null; null becomes
                                    // the "Response body is null" error that the retry below
                                    // matches by its message.
                                    JsonObject innerObject = Utils.checkForErrors(jsonObject);
                                    if (innerObject != null) {
                                        JsonArray result = innerObject.getAsJsonArray("books");
                                        if (result != null) {
                                            return getDownloadedList(result);
                                        } else {
                                            throw new IllegalStateException("Book list is empty");
                                        }
                                    } else {
                                        throw new IllegalStateException("Response body is null");
                                    }
                                }
                            })
                            // Retry on timeouts, and up to RETRY_COUNT times when the response body is null
                            .retry(new BiPredicate<Integer, Throwable>() {
                                @Override
                                public boolean test(Integer integer, Throwable throwable) throws Exception {
                                    // Retrying resubscribes the whole chain above, so both
                                    // requests are sent again. Timeouts retry with no limit; a
                                    // null body retries at counts 1 and 2 and reaches onError at
                                    // 3, and a missing "books" array never retries.
                                    return (throwable instanceof SocketTimeoutException) ||
                                            (throwable.getMessage().equals("Response body is null") &&
                                                    integer < RETRY_COUNT);
                                }
                            })
                            .observeOn(Schedulers.computation())
                            .flatMap(new Function<List<Books>, Single<List<Books>>>() {
                                @Override
                                public Single<List<Books>> apply(List<Books> books) throws Exception {
                                    // The remaining-days label strings are read here off the main
                                    // thread; getString needs the fragment to still be attached.
                                    return AdapterUtils.mergeWithAccountBooks(books, getString(R.string.starts),
                                                    getString(R.string.day_remaining),
                                                    getString(R.string.days_remaining));
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                                @Override
                                public void onSuccess(List<Books> books) {
                                    if (isActivityActive) {
                                        // The "msg" argument comes from newInstance; in the
                                        // "myBooks" screen only books the adapter reports as owned
                                        // are kept.
                                        if ("myBooks".equals(getArguments().getString("msg"))) {
                                            // My books keeps only the books in the user's account.
                                            List<Books> myBooks = new ArrayList<>();
                                            for (Books book : books) {
                                                if (BooksAdapter.isOwned(book)) {
                                                    myBooks.add(book);
                                                }
                                            }
                                            books = myBooks;
                                        }
                                        // An empty result skips the update, so earlier rows stay
                                        // visible, and the queued download waits for a non-empty
                                        // load.
                                        if (books.size() > 0) {
                                            adapter.updateList(books);
                                            IntegerPreference integerPreference = new IntegerPreference(
                                                    PreferenceManager.getDefaultSharedPreferences(CSA.getInstance()),
                                                            DOWNLOAD_LOGIN_KEY
                                            );
                                            // The queued download starts once and the key is then
                                            // deleted.
                                            if (integerPreference.isSet()) {
                                                adapter.downloadBook(integerPreference.get());
                                                integerPreference.delete();
                                            }
                                        }
                                        availableBooks.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        swipeContainer.setRefreshing(false);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e);
                                    // The list and spinners are restored before the
                                    // isActivityActive check; only the toast depends on it.
                                    availableBooks.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                    swipeContainer.setRefreshing(false);
                                    if (isActivityActive) {
                                        Toast.makeText(getActivity(), "An error has occurred, Please swipe down to refresh.",
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            })
            );
        }
    }

    /**
     * Builds Books from the API array once the active account books are read. Elements without a
     * "booksBookID" key are dropped; a JSON-null id gives -1 and skips the download lookups.
     * Downloaded and on-device flags come from the database, and hasNewVersion compares each book
     * with the account books. Runs on the subscribing thread.
     */
    public static Single<List<Books>> getDownloadedList(final JsonArray books) {
        return getAllAccountBooksArray()
                .flatMap(new Function<List<AccountBooks>, Single<List<Books>>>() {
                    @Override
                    public Single<List<Books>> apply(final List<AccountBooks> allAccBooksArray) throws Exception {
                        return Single.fromCallable(new Callable<List<Books>>() {
                            @Override
                            public List<Books> call() throws Exception {
                                List<Books> booksArrayList = new ArrayList<>();
                                for (int i = 0; i < books.size(); i++) {
                                    Books book = new Books();
                                    if (books.get(i).getAsJsonObject().has("booksBookID")) {
                                        if (!books.get(i).getAsJsonObject().get("booksBookID").isJsonNull()) {
                                            book.setBooksId(books.get(i).getAsJsonObject().get("booksBookID").getAsInt());
                                            book.setIsDownloaded(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(books.get(i)
                                                    .getAsJsonObject().get("booksBookID")
                                                    .getAsInt(), CSA.getInstance().mSessionManager.getUserId()));
                                            book.setDownloadedOnDevice(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloadedOnDevice(books.get(i)
                                                    .getAsJsonObject().get("booksBookID")
                                                    .getAsInt()));
                                        } else {
                                            book.setBooksId(-1);
                                        }
                                        book.setTitle(books.get(i).getAsJsonObject().get("title").getAsString());
                                        book.setDescriptionBook(books.get(i).getAsJsonObject().get("description").getAsString());
                                        // The cover keeps its JSON text form, so a string value
                                        // keeps its surrounding quotes.
                                        book.setCover(books.get(i).getAsJsonObject().get("cover").toString());
                                        book.setProductId(books.get(i).getAsJsonObject().get("ProductId").getAsInt());
                                        book.setLocked(books.get(i).getAsJsonObject().get("locked").getAsBoolean());
                                        book.setInMyBooks(books.get(i).getAsJsonObject().get("isInMyBooks").getAsBoolean());
                                        book.setAuthor(books.get(i).getAsJsonObject().get("author").getAsString());
                                        book.setVersion(books.get(i).getAsJsonObject().get("version").getAsString());
                                        book.setPublisher(books.get(i).getAsJsonObject().get("publisher").getAsString());
                                        book.setParent(books.get(i).getAsJsonObject().get("parent").getAsString());
                                        book.setBookVersion(books.get(i).getAsJsonObject().get("bookVersion").getAsString());
                                        // An absent fileSize leaves the Books default; a JSON null
                                        // becomes 0.
                                        if (books.get(i).getAsJsonObject().get("fileSize") != null) {
                                            book.setFileSize(books.get(i).getAsJsonObject().get("fileSize").isJsonNull() ? 0 : books.get(i).getAsJsonObject().get("fileSize").getAsLong());
                                        }
                                        // With no account books there is nothing to compare
                                        // against, so hasNewVersion is false.
                                        if (allAccBooksArray.size() > 0) {
                                            book.setHasNewVersion(BooksOperations.isNewVersion(book, allAccBooksArray));
                                        } else {
                                            book.setHasNewVersion(false);
                                        }
                                        booksArrayList.add(book);
                                    }
                                }
                                return booksArrayList;
                            }
                        });
                    }
                });
}

    /**
     * Shows only the featured book stored in the app singleton and hides the search and sort bars.
     * With no stored book nothing is loaded and the spinner keeps its state. Otherwise the book is
     * merged with account data, the active ids are then read, and only after both does the
     * featured adapter get created or updated on the main thread.
     */
    public void showFeaturedBook() {
        searchLayout.setVisibility(View.GONE);
        orderLayout.setVisibility(View.GONE);
        featuredBook = CSA.getInstance().getFeaturedBook();
        final List<Books> list = new ArrayList<>();
        if (featuredBook != null) {
            list.add(featuredBook);
        }
        if (list.size() > 0) {
            //If there is a featured book
            compositeDisposable.add(
                    AdapterUtils.mergeWithAccountBooks(list, getString(R.string.starts),
                                    getString(R.string.day_remaining),
                                    getString(R.string.days_remaining))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                        @Override
                        public void onSuccess(List<Books> books) {
                            final boolean isLogged = CSA.getInstance().mSessionManager.isLoggedIn();
                            // The nested load goes into the same container, so onDestroy disposes
                            // it too.
                            compositeDisposable.add(
                                    getActiveAccountBookIds()
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeWith(new DisposableSingleObserver<List<Integer>>() {
                                                @Override
                                                public void onSuccess(List<Integer> activeAccountBookIds) {
                                                    if (isActivityActive) {
                                                        // The first call swaps the RecyclerView to a
                                                        // one-column layout with its own adapter; later
                                                        // calls, such as a refresh, only update it. The
                                                        // adapter gets the local one-element list built
                                                        // above.
                                                        if (featuredAdapter == null) {
                                                            featuredAdapter = new BooksAdapter(list, getActivity(), 1,
                                                                    isLogged, AvailableBooksFragment.this);
                                                            mLayoutManager = new LinearLayoutManager(getActivity());
                                                            availableBooks.setLayoutManager(mLayoutManager);
                                                            availableBooks.setItemAnimator(new DefaultItemAnimator());
                                                            availableBooks.setAdapter(featuredAdapter);
                                                            featuredAdapter.notifyDataSetChanged();
                                                        } else {
                                                            featuredAdapter.updateList(list);
                                                        }
                                                        progressBar.setVisibility(View.INVISIBLE);
                                                        availableBooks.setVisibility(View.VISIBLE);
                                                        swipeContainer.setRefreshing(false);
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    Timber.e(e);
                                                    progressBar.setVisibility(View.INVISIBLE);
                                                    availableBooks.setVisibility(View.VISIBLE);
                                                    swipeContainer.setRefreshing(false);
                                                }
                                            })
                            );
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e);
                            progressBar.setVisibility(View.INVISIBLE);
                            availableBooks.setVisibility(View.VISIBLE);
                            swipeContainer.setRefreshing(false);
                        }
                    })
            );
        }
    }

    /**
     * Maps the current user's active account books to their book ids, read when subscribed.
     */
    public static Single<List<Integer>> getActiveAccountBookIds() {
        return Single.fromCallable(new Callable<List<Integer>>() {
            @Override
            public List<Integer> call() throws Exception {
                List<Integer> ids = new ArrayList<>();
                List<AccountBooks> accountBooksArrayList =
                        DatabaseHelper.getInstance(CSA.getInstance())
                                .getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
                for (AccountBooks b : accountBooksArrayList) {
                    ids.add(b.getBook());
                }
                return ids;
            }
        });
    }

    /**
     * Runs the same database query as getAllAccountBooksArray, but is public; the query runs when
     * subscribed.
     */
    public static Single<List<AccountBooks>> getAccountBooks() {
        return Single.fromCallable(new Callable<List<AccountBooks>>() {
            @Override
            public List<AccountBooks> call() throws Exception {
                return DatabaseHelper.getInstance(CSA.getInstance()).
                                getActiveAccountBooks(CSA.getInstance().mSessionManager.getUserId());
            }
        });
    }



    /**
     * Loads one category's books. The API response and the active account books are fetched
     * together with zip, built into Books, merged with account data on io and shown on the main
     * thread; an empty result shows the empty-category message.
     */
    public void orderBooksInCategory(final String orderBy, final String orderWay, final int categoryId) {
        Single<JsonArray> jsonArraySingle = CSA.getInstance().mApiClient.sortBooksInCategorySingle(orderBy, orderWay, categoryId)
                .map(new Function<JsonObject, JsonArray>() {
                    @Override
                    public JsonArray apply(JsonObject jsonObject) throws Exception {
                        JsonObject innerObject = Utils.checkForErrors(jsonObject);
                        if (innerObject != null) {
                            JsonArray result = innerObject.getAsJsonArray("books");
                            if (result != null) {
                                return result;
                            } else {
                                // This message does not match the retry predicate, so a missing
                                // "books" array fails at once.
                                throw new IllegalStateException("JsonArray is empty");
                            }
                        } else {
                            throw new IllegalStateException("Response body is null");
                        }
                    }
                })
                // Retry on timeouts, and up to RETRY_COUNT times when the response body is null
                .retry(new BiPredicate<Integer, Throwable>() {
                    @Override
                    public boolean test(Integer integer, Throwable throwable) throws Exception {
                        // Only the network part retries; the local account query inside the zip is
                        // not repeated.
                        return (throwable instanceof SocketTimeoutException) ||
                                (throwable.getMessage().equals("Response body is null") &&
                                        integer < RETRY_COUNT);
                    }
                });

        Single<List<AccountBooks>> accountBooksArray = getAllAccountBooksArray();
        if (compositeDisposable != null) {
            compositeDisposable.add(
                    Single.zip(jsonArraySingle, accountBooksArray,
                           new BiFunction<JsonArray, List<AccountBooks>, List<Books>>() {
                                @Override
                                public List<Books> apply(JsonArray jsonElements,
                                                         List<AccountBooks> accountBooks) throws Exception {
                                    List<Books> books = new ArrayList<>();
                                    for (int i = 0; i < jsonElements.size(); i++) {
                                        Books book = new Books();
                                        if (jsonElements.get(i).getAsJsonObject().has("booksBookID")) {
                                            if (!jsonElements.get(i).getAsJsonObject().get("booksBookID").isJsonNull()) {
                                                book.setBooksId(jsonElements.get(i).getAsJsonObject().get("booksBookID").getAsInt());
                                                book.setIsDownloaded(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(jsonElements.get(i)
                                                        .getAsJsonObject().get("booksBookID").getAsInt(), CSA.getInstance().mSessionManager.getUserId()));
                                                book.setDownloadedOnDevice(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloadedOnDevice(jsonElements.get(i)
                                                        .getAsJsonObject().get("booksBookID").getAsInt()));
                                            } else {
                                                book.setBooksId(-1);
                                            }
                                            book.setTitle(jsonElements.get(i).getAsJsonObject().get("title").getAsString());
                                            book.setDescriptionBook(jsonElements.get(i).getAsJsonObject().get("description").getAsString());
                                            book.setCover(jsonElements.get(i).getAsJsonObject().get("cover").toString());
                                            book.setProductId(jsonElements.get(i).getAsJsonObject().get("ProductId").getAsInt());
                                            book.setLocked(jsonElements.get(i).getAsJsonObject().get("locked").getAsBoolean());
                                            book.setInMyBooks(jsonElements.get(i).getAsJsonObject().get("isInMyBooks").getAsBoolean());
                                            book.setAuthor(jsonElements.get(i).getAsJsonObject().get("author").getAsString());
                                            book.setVersion(jsonElements.get(i).getAsJsonObject().get("version").getAsString());
                                            book.setPublisher(jsonElements.get(i).getAsJsonObject().get("publisher").getAsString());
                                            book.setParent(jsonElements.get(i).getAsJsonObject().get("parent").getAsString());
                                            book.setBookVersion(jsonElements.get(i).getAsJsonObject().get("bookVersion").getAsString());
                                            if (jsonElements.get(i).getAsJsonObject().get("fileSize") != null) {
                                                book.setFileSize(jsonElements.get(i).getAsJsonObject().get("fileSize").isJsonNull() ? 0 : jsonElements.get(i).getAsJsonObject().get("fileSize").getAsLong());
                                            }
                                            if (accountBooks.size() > 0) {
                                                book.setHasNewVersion(BooksOperations.isNewVersion(book, accountBooks));
                                            } else {
                                                book.setHasNewVersion(false);
                                            }
                                            books.add(book);
                                        }
                                    }
                                    return books;
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .flatMap(new Function<List<Books>, Single<List<Books>>>() {
                                @Override
                                public Single<List<Books>> apply(List<Books> books) throws Exception {
                                    return AdapterUtils.mergeWithAccountBooks(books, getString(R.string.starts),
                                            getString(R.string.day_remaining),
                                            getString(R.string.days_remaining));
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                                @Override
                                public void onSuccess(List<Books> books) {
                                    if (isActivityActive) {
                                        // Unlike orderBooks, an empty result still replaces the
                                        // rows and so clears the list.
                                        adapter.updateList(books);
                                        progressBar.setVisibility(View.GONE);
                                        emptyCategory.setVisibility(books.isEmpty() ? View.VISIBLE : View.GONE);
                                        availableBooks.setVisibility(View.VISIBLE);
                                        swipeContainer.setRefreshing(false);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e);
                                    if (isActivityActive) {
                                        progressBar.setVisibility(View.GONE);
                                        // Any failure, including a missing book array
                                        // after retries, is shown as an empty category.
                                        emptyCategory.setVisibility(View.VISIBLE);
                                        swipeContainer.setRefreshing(false);
                                    }
                                }
                            })
            );
        }
    }

    /**
     * Runs a search in two requests: the first reads "totalCount" from "Result", the second
     * fetches the results for that count. Rows are built, merged and then sorted locally by
     * filter. The list is hidden and the spinner shown immediately; the results, or a no-results
     * message, replace them.
     */
    public void getSearchedBooks(final String filter, final String search) {
        searchLayout.setVisibility(View.VISIBLE);
        closeSearch.setVisibility(View.VISIBLE);
        availableBooks.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        Single<JsonArray> jsonArraySingle = CSA.getInstance().mApiClient.searchedResultSizeSingle(search)
            .flatMap(new Function<JsonObject, Single<JsonObject>>() {
                @Override
                public Single<JsonObject> apply(JsonObject jsonObject) throws Exception {
                    JsonObject innerObject;
                    try {
                        // A "Result" that is not a JSON object throws ClassCastException, which is
                        // turned into the retryable null-body error.
                        innerObject = jsonObject.getAsJsonObject("Result").isJsonNull() ? null : jsonObject.getAsJsonObject("Result");
                    } catch (ClassCastException e) {
                        throw new IllegalStateException("Response body is null");
                    }
                    if (innerObject != null) {
                        int booksCount = innerObject.get("totalCount").getAsInt();
                        return CSA.getInstance().mApiClient.searchedResultSingle(booksCount, search);
                    } else {
                        throw new IllegalStateException("Response body is null");
                    }
                }
            })
            .map(new Function<JsonObject, JsonArray>() {
                @Override
                public JsonArray apply(JsonObject jsonObject) throws Exception {
                    JsonObject innerObject;
                    try {
                        innerObject = jsonObject.getAsJsonObject("Result").isJsonNull() ? null : jsonObject.getAsJsonObject("Result");
                    } catch (ClassCastException e) {
                        throw new IllegalStateException("Response body is null");
                    }
                    if (innerObject != null) {
                        JsonArray result = innerObject.getAsJsonArray("books");
                        if (result != null) {
                            return result;
                        } else {
                            // Unlike the category load, a missing "books" array here uses the
                            // retryable message.
                            throw new IllegalStateException("Response body is null");
                        }
                    } else {
                        throw new IllegalStateException("Response body is null");
                    }
                }
            })
            // Retry on timeouts, and up to RETRY_COUNT times when the response body is null
            .retry(new BiPredicate<Integer, Throwable>() {
                @Override
                public boolean test(Integer integer, Throwable throwable) throws Exception {
                    return (throwable instanceof SocketTimeoutException) ||
                            (throwable.getMessage().equals("Response body is null") &&
                                    integer < RETRY_COUNT);
                }
            });

        Single<List<AccountBooks>> accountBooksArray = getAllAccountBooksArray();
        if (compositeDisposable != null) {
            compositeDisposable.add(
                    Single.zip(jsonArraySingle, accountBooksArray,
                            new BiFunction<JsonArray, List<AccountBooks>, List<Books>>() {
                                @Override
                                public List<Books> apply(JsonArray jsonElements,
                                                         List<AccountBooks> accountBooks) throws Exception {
                                    List<Books> books = new ArrayList<>();
                                    for (int i = 0; i < jsonElements.size(); i++) {
                                        Books book = new Books();
                                        // Elements without a "booksBookID" key are dropped; a
                                        // JSON-null id gives -1.
                                        if (jsonElements.get(i).getAsJsonObject().has("booksBookID")) {
                                            if (!jsonElements.get(i).getAsJsonObject().get("booksBookID").isJsonNull()) {
                                                book.setBooksId(jsonElements.get(i).getAsJsonObject().get("booksBookID").getAsInt());
                                            } else {
                                                book.setBooksId(-1);
                                            }
                                            // toString() returns the JSON text, quotes included,
                                            // so one leading and one trailing character are cut
                                            // whenever a quote appears. For example, the raw value
                                            // "\"Intro\"" becomes Intro.
                                            String title = jsonElements.get(i).getAsJsonObject().get("title").toString();
                                            if (title.contains("\"")) {
                                                title = title.substring(1, title.length() - 1);
                                            }
                                            book.setTitle(title);
                                            book.setDescriptionBook(jsonElements.get(i).getAsJsonObject().get("description").getAsString());
                                            book.setCover(jsonElements.get(i).getAsJsonObject().get("cover").toString());
                                            book.setProductId(jsonElements.get(i).getAsJsonObject().get("ProductId").getAsInt());
                                            book.setLocked(jsonElements.get(i).getAsJsonObject().get("locked").getAsBoolean());
                                            book.setInMyBooks(jsonElements.get(i).getAsJsonObject().get("isInMyBooks").getAsBoolean());
                                            book.setAuthor(jsonElements.get(i).getAsJsonObject().get("author").getAsString());
                                            book.setVersion(jsonElements.get(i).getAsJsonObject().get("version").getAsString());
                                            book.setPublisher(jsonElements.get(i).getAsJsonObject().get("publisher").getAsString());
                                            book.setParent(jsonElements.get(i).getAsJsonObject().get("parent").getAsString());
                                            // Here fileSize must be present; a JSON null becomes
                                            // 0.
                                            book.setFileSize(jsonElements.get(i).getAsJsonObject().get("fileSize").isJsonNull() ? 0 : jsonElements.get(i).getAsJsonObject().get("fileSize").getAsLong());
                                            // Only search rows read the date, with a JSON null
                                            // stored as the empty string.
                                            book.setDate(jsonElements.get(i).getAsJsonObject().get("date").isJsonNull() ? "" : jsonElements.get(i).getAsJsonObject().get("date").getAsString());
                                            book.setBookVersion(jsonElements.get(i).getAsJsonObject().get("bookVersion").getAsString());
                                            if (accountBooks.size() > 0) {
                                                book.setHasNewVersion(BooksOperations.isNewVersion(book, accountBooks));
                                            } else {
                                                book.setHasNewVersion(false);
                                            }
                                            books.add(book);
                                        }
                                    }

                                    // Download state is filled in a second pass; search rows do
                                    // not set the on-device flag.
                                    for (Books b : books) {
                                        b.setIsDownloaded(DatabaseHelper.getInstance(CSA.getInstance()).checkIfIsDownloaded(b
                                                .getBooksId(), CSA.getInstance().mSessionManager.getUserId()));
                                    }
                                    return books;
                                }
                            })
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .flatMap(new Function<List<Books>, Single<List<Books>>>() {
                                @Override
                                public Single<List<Books>> apply(List<Books> books) throws Exception {
                                    return AdapterUtils.mergeWithAccountBooks(books, getString(R.string.starts),
                                            getString(R.string.day_remaining),
                                            getString(R.string.days_remaining));
                                }
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<List<Books>>() {
                                @Override
                                public void onSuccess(List<Books> books) {
                                    if (isActivityActive) {
                                        if (books.size() > 0) {
                                            searchResultMessage.setVisibility(View.VISIBLE);
                                            searchResultMessage.setText(getResources().getString(R.string.search_results) + search);
                                            adapter.updateList(books);
                                            // The server's order is replaced by the adapter's sort
                                            // for "name", "latest" or "oldest".
                                            adapter.sortSearchedBooks(filter);
                                            availableBooks.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                            swipeContainer.setRefreshing(false);
                                        } else {
                                            // With no results the message shows the search term
                                            // and the list stays hidden.
                                            searchResultMessage.setVisibility(View.VISIBLE);
                                            searchResultMessage.setText(getResources().getString(R.string.search_term) + search);
                                            availableBooks.setVisibility(View.GONE);
                                            progressBar.setVisibility(View.GONE);
                                            swipeContainer.setRefreshing(false);
                                        }
                                        // From now on the sort headers rerun this search instead
                                        // of loading the full list.
                                        searched = true;
                                        // Hides the keyboard from whichever view holds focus, if
                                        // any.
                                        View view = getActivity().getCurrentFocus();
                                        if (view != null) {
                                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    Timber.e(e);
                                    // On error the list stays hidden as set at the start; only the
                                    // spinners stop.
                                    if (isActivityActive) {
                                        progressBar.setVisibility(View.GONE);
                                        swipeContainer.setRefreshing(false);
                                    }
                                }
                            })
            );
        }
    }


    /**
     * True for large or extra-large screens: the size bits masked from screenLayout are compared
     * with SCREENLAYOUT_SIZE_LARGE. Returns false while the fragment has no activity.
     */
    public boolean isTablet(Context context) {
        return getActivity() != null && (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Shared handler for the three sort headers: shows the spinner, records both sort keys and
     * highlights the header, then reruns the last search with the matching filter if one was made,
     * or reloads the full list with the matching API order.
     */
    @Override
    public void onClick(View v) {
        progressBar.setVisibility(View.VISIBLE);
        availableBooks.setVisibility(View.INVISIBLE);
        switch (v.getId()) {
            case R.id.order_by_title:
                sortAvailable = "title_available";
                orderByCategory = "title_";
                setColorOrderByTitle();
                // The search reads the box text, which can differ from searchedText.
                if (searched) {
                    getSearchedBooks("name", searchEdit.getText().toString());
                    break;
                }
                orderBooks("name", "Ascending");
                break;
            case R.id.order_by_latest:
                sortAvailable = "latest_available";
                orderByCategory = "latest_";
                setColorOrderByLatest();
                if (searched) {
                    getSearchedBooks("latest", searchEdit.getText().toString());
                    break;
                }
                orderBooks("date", "Descending");
                break;
            case R.id.order_by_oldest:
                sortAvailable = "oldest_available";
                orderByCategory = "oldest_";
                setColorOrderByOldest();
                if (searched) {
                    getSearchedBooks("oldest", searchEdit.getText().toString());
                    break;
                }
                orderBooks("date", "Ascending");
                break;
            default:
                break;
        }
    }

    /**
     * Each highlight helper colors its own header indicator and resets the other two to white.
     */
    private void setColorOrderByOldest() {
        setColor(titleSelected, R.color.white);
        setColor(latestSelected, R.color.white);
        setColor(oldestSelected, R.color.slide_menu_background);
    }

    private void setColorOrderByLatest() {
        setColor(titleSelected, R.color.white);
        setColor(latestSelected, R.color.slide_menu_background);
        setColor(oldestSelected, R.color.white);
    }

    private void setColorOrderByTitle() {
        setColor(titleSelected, R.color.slide_menu_background);
        setColor(latestSelected, R.color.white);
        setColor(oldestSelected, R.color.white);

    }

    /**
     * Set A Desired Color To a Desired Order Button
     */
    private void setColor(View view, int elementColor) {

        // From API 23 getColor takes a theme, passed as null here; older levels use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setBackgroundColor(getResources().getColor(elementColor, null));
        } else {
            view.setBackgroundColor(getResources().getColor(elementColor));
        }

    }

    /**
     * Required by BooksAdapter.BookDeleteListener; a delete click has no effect here.
     */
    @Override
    public void onDeleteClicked(String bookTitle) {
    }

    /**
     * Receive EventBus events while the fragment is started
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so no event reaches the
        // fragment while stopped.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Forwards download progress to whichever of the two adapters exist, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadEvent(Download download) {
        if (adapter != null) {
            adapter.onNewUpdateProgress(download);
        }
        if (featuredAdapter != null) {
            featuredAdapter.onNewUpdateProgress(download);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAdapter(RefreshDataEvent event) {
        // Type 0 reloads the main list once the adapter exists. Type 1 only records the text and
        // turns search mode on; the search itself runs on the next refresh or replay.
        if (event.getType() == 0) {
            if (adapter != null) {
                orderBookSwitch();
            }
        } else if (event.getType() == 1) {
            Timber.e("searchMode");
            searchedText = event.getMessage();
            inSearchMode = true;
        }
    }

    /**
     * The default covers any unknown key, loading by title ascending.
     */
    public void orderBookSwitch() {
        switch (sortAvailable) {
            case "title_available":
                orderBooks("name", "Ascending");
                break;
            case "latest_available":
                orderBooks("date", "Descending");
                break;
            case "oldest_available":
                orderBooks("date", "Ascending");
                break;
            default:
                orderBooks("name", "Ascending");
                break;
        }
    }

    /**
     * Does nothing outside search mode. Otherwise starts the list reload by the current sort, then
     * clears the search flags, text, icons and result message.
     */
    public void closeSearchResults() {
        if (inSearchMode) {
            progressBar.setVisibility(View.VISIBLE);
            // orderBookSwitch reads only sortAvailable, so starting it before the flags are
            // cleared does not change the request.
            orderBookSwitch();
            inSearchMode = false;
            searched = false;
            searchedText = null;
            closeSearch.setVisibility(View.GONE);
            clearSearch.setVisibility(View.GONE);
            searchEdit.setText("");
            searchResultMessage.setVisibility(View.GONE);
        }
    }
}
