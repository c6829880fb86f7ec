/*
 * Home screen: a category strip and a featured-book row, a search box that opens BooksActivity,
 * and a side drawer with account, language, help, about, community and contact items. In onCreate
 * the views are wired, then categories come from the API when connected, or from cached images and
 * stored names when offline. A "login" intent extra can swap a login or register fragment into
 * main_content. Async work goes into compositeDisposable, and callbacks check isActive so nothing
 * touches views after onDestroy. moveDrawerToTop must run before initDrawer, which finds views
 * from the drawer layout it inserts; initDrawer creates drawerToggle, which onPostCreate and
 * onOptionsItemSelected need.
 */
package ca.dalviro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.dalviro.android.adapter.BooksAdapter;
import ca.dalviro.android.adapter.CategoriesAdapter;
import ca.dalviro.android.adapter.FeaturedAdapter;
import ca.dalviro.android.adapter.FeaturedPagerAdapter;
import ca.dalviro.android.adapter.SlideMenuAdapter;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.fragment.AboutUsFragment;
import ca.dalviro.android.fragment.ChangePassword;
import ca.dalviro.android.fragment.LoginFragment;
import ca.dalviro.android.fragment.RegisterFragment;
import ca.dalviro.android.model.Accounts;
import ca.dalviro.android.model.Category;
import ca.dalviro.android.model.FeaturedBook;
import ca.dalviro.android.model.FeaturedCategoryBundle;
import ca.dalviro.android.utils.HelpScreen;
import ca.dalviro.android.utils.LanguageUtils;
import ca.dalviro.android.utils.PermissionUtil;
import ca.dalviro.android.utils.service.DownloadCategoriesImagesService;
import ca.dalviro.android.utils.service.SyncProvider;
import ca.dalviro.android.utils.service.SyncService;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Besides view clicks, it receives drawer list item clicks through OnItemClickListener and the
 * RegisterFragment callback through RegisterFragment.Listener.
 */
public class HomeActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, RegisterFragment.Listener {
	/**
	 * Static, so it is shared by every instance. It is reset to -1 in each onCreate, set to 1
	 * before opening the available-books screen and to 0 before opening my books.
	 */
	public static int selectedBooksTab = -1;
	private TextView myBooks;
	private TextView availableBooks;
	private HListView categoriesHList;
	private RecyclerView featuredHList;
	private HListView featuredTabletList;
	private FeaturedAdapter featuredAdapter;
	private RelativeLayout content;
	private ImageView logo;
	private EditText searchEdit;
	private ImageView closeSearch;
	private SwipeRefreshLayout swipeContainer;
	private Button disableSearch;
	private TextView title;
	private ImageView home;
	/**
	 * Static flag shared across instances: setupActionBar sets it, and the home icon set up there
	 * clears it. It is written to the saved state so onRestoreInstanceState can show the home icon
	 * again.
	 */
	private static volatile boolean showHomeBtn;
	public boolean logoutClicked = false;
	/**
	 * Toggles the drawer adapter between its normal and language mode on each tap of drawer
	 * position 3.
	 */
	private boolean languageClicked = false;

	private ActionBar actionBar;
	private Activity activity;
	private CategoriesAdapter categoryAdapter;
	private FeaturedPagerAdapter featuredPagerAdapter;
	public Category selectedCategory;
	/**
	 * Only ever set to true here, on a category tap, and then sent as the "selected_category"
	 * extra.
	 */
	private boolean categoryClicked = false;
	/**
	 * Read once in onCreate; initDrawer uses it to drop the bottom panel's padding.
	 */
	private boolean hasPermanentMenuKey = false;
	private RelativeLayout layoutTabs;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private RelativeLayout mDrawerContent;
	private SlideMenuAdapter adapter;
	private ArrayList<String> menuItems = new ArrayList<>();
	private CustomActionBarDrawerToggle drawerToggle;
	private TextView user;
	private Context context;

	/**
	 * Decides where the drawer shows the version and email: the bottom panel in portrait, a list
	 * footer in landscape.
	 */
	private boolean landscapeMode;
	private TextView info;
	private TextView version;

	/**
	 * Holds the category request and the sync subscription, and is passed to FeaturedPagerAdapter;
	 * onDestroy clears it.
	 */
	private CompositeDisposable compositeDisposable;

	/**
	 * True from onCreate until onDestroy; async success and error handlers check it before
	 * touching adapters or the refresh spinner.
	 */
	private boolean isActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created first, because getCategoriesSingle and the pager adapter below add to it.
		compositeDisposable = new CompositeDisposable();
		isActive = true;

		// Runs before setContentView, so any locale it applies is in place when the layout is
		// inflated.
		LanguageUtils.setLocalization();

		setContentView(R.layout.activity_home);

		context = this;

		activity = this;
		hasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();

		//Check the orientation
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			landscapeMode = true;
		} else {
			landscapeMode = false;
		}

		// Reset on every creation, so a new home screen starts with no books tab chosen.
		selectedBooksTab = -1 ;
		content = (RelativeLayout) findViewById(R.id.main_content);
		myBooks = (TextView) findViewById(R.id.my_books_btn);
		availableBooks = (TextView) findViewById(R.id.available_books_btn);
		categoriesHList = (HListView) findViewById(R.id.categories_hList);
		featuredHList = (RecyclerView) findViewById(R.id.featured_hList);
		logo = (ImageView) findViewById(R.id.logo);
		searchEdit = (EditText) findViewById(R.id.search_box);
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		disableSearch = (Button) findViewById(R.id.disable_search);
		layoutTabs = (RelativeLayout) findViewById(R.id.layout_tabs);
		closeSearch = (ImageView) findViewById(R.id.close_search);

		// Initializing arrayList
		final List<Category> tempCategory = new ArrayList<Category>();

		// Initializing the adapter for category list
		categoryAdapter = new CategoriesAdapter(getApplicationContext(), tempCategory);
		// The adapter starts with an empty list; getCategoriesSingle or getCategoriesOffline fill
		// it later through updateList.
		categoriesHList.setAdapter(categoryAdapter);

		//Verify if exist internet connection
		if (CheckInternetConnection.isConnectedToInternet(this)) {
			// When offline, the search box can't take focus and the disable_search button is shown
			// over it; the swipe-refresh handler reverses this once a connection is back.
			getCategoriesSingle();
		} else {
			/**
			 * Get offline data from Categories
			 */
			getCategoriesOffline();
			searchEdit.setFocusable(false);
			searchEdit.setFocusableInTouchMode(false);
			disableSearch.setVisibility(View.VISIBLE);
		}

		//OnTouchListener for hide the keyboard when touch on screen
		content.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Returning false leaves the touch unconsumed, so child views still get it after
				// the keyboard is hidden.
				return false;
			}
		});


		List<FeaturedBook> featuredBooks = new ArrayList<FeaturedBook>();
		featuredAdapter = new FeaturedAdapter(this, featuredBooks);
		// Horizontal RecyclerView for featured books, empty until onSuccess calls updateList with
		// the books whose featured flag is set.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		featuredHList.setLayoutManager(layoutManager);
		featuredHList.setAdapter(featuredAdapter);

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Only the IME search action is consumed. Any non-empty text, even a single
				// character, is sent as the "search" extra; empty text shows a toast instead.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if(searchEdit.getText().length()>0){
						Intent intent = new Intent(HomeActivity.this, BooksActivity.class);
						intent.putExtra("search", searchEdit.getText().toString());
						startActivity(intent);
					} else {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.three_letters), Toast.LENGTH_LONG).show();
					}

					return true;
				}
				return false;
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// The clear icon is visible only while the box holds text; tapping it empties the
				// box, which hides it again.
				if(charSequence.length()>0){
					closeSearch.setVisibility(View.VISIBLE);
				} else {
					closeSearch.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		closeSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});

		// My books is hidden for a logged-out session; the available-books tab stays.
		if(!CSA.getInstance().mSessionManager.isLoggedIn()){
			myBooks.setVisibility(View.GONE);
		}
        String url = "https://media.publisher.example/robot2/books/books/Features/CEC2015NA.jpg";
        // Glide loads the header logo from a fixed remote image into the logo view.
        Glide
                .with(this)
                .load(url)
                .into(logo);
		// A custom action bar view replaces the default title; the title and home icon are looked
		// up inside it and reused by the login routing and setupActionBar.
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.home_actionbar);
		title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.home_actionbar_title);
		home = (ImageView)getSupportActionBar().getCustomView().findViewById(R.id.home_icon);
		title.setText(getResources().getString(R.string.csa_reader));

		logo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the logo opens a fixed web address in a browser through ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.publisher.example"));
				startActivity(intent);
			}
		});

		actionBar = getSupportActionBar();
		// Order matters: moveDrawerToTop inserts the drawer layout into the window, so
		// initDrawer's findViewById calls for drawer_layout, drawer and bottom_relative can
		// resolve. initActionBar enables the home button that the drawer toggle uses.
		moveDrawerToTop();
		initActionBar();
		initDrawer();

		featuredPagerAdapter = new FeaturedPagerAdapter(getSupportFragmentManager(), this, compositeDisposable);

		//Click handlers
		availableBooks.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Set before the launch so the tab choice is already stored when BooksActivity
				// starts.
				selectedBooksTab = 1 ;
				Intent i = new Intent(HomeActivity.this, BooksActivity.class);
				i.putExtra("open_fragment", "available");
				startActivity(i);
			}
		});

		myBooks.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				selectedBooksTab = 0 ;
				Intent i = new Intent(HomeActivity.this, BooksActivity.class);
				i.putExtra("open_fragment", "myBooks");
				startActivity(i);
			}
		});

		categoriesHList.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id) {
				// Opening a category needs a connection; offline taps only show a toast, even
				// though the offline list is shown.
				if(CheckInternetConnection.isConnectedToInternet(getApplicationContext())){
					categoryClicked = true;
					selectedCategory = (Category) categoriesHList.getItemAtPosition(position);
					Intent intent = new Intent(getApplicationContext(), BooksActivity.class);
					intent.putExtra("selected_category", categoryClicked);
					intent.putExtra("category", selectedCategory);
					startActivity(intent);
				} else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Routes by the "login" extra: "redeem" and "register" open the login fragment, "feature"
		// and "free" open it with the bookId, and "new user" opens the register fragment. Each
		// route replaces main_content, retitles the bar and shows a home icon that starts a fresh
		// HomeActivity. Unlike setupActionBar, these routes leave showHomeBtn unchanged.
		if(getIntent().getExtras() != null){
				if(getIntent().getStringExtra("login") != null){
					if (getIntent().getStringExtra("login").equals("redeem")){
						LoginFragment loginRedeem = new LoginFragment();
						Bundle args = new Bundle();
						args.putString("login for", "redeem");
						loginRedeem.setArguments(args);
						getSupportFragmentManager().beginTransaction().replace(R.id.main_content, loginRedeem).commit();
						title.setText(getResources().getString(R.string.slide_login));
						home.setVisibility(View.VISIBLE);
						home.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
								startActivity(intent);
							}
						});
					} else if (getIntent().getStringExtra("login").equals("feature")){
						LoginFragment loginFragment = new LoginFragment();
						// A missing bookId extra becomes 0.
						int bookId =  getIntent().getIntExtra("bookId", 0);
						Bundle args = new Bundle();
						args.putString("login for", "feature");
						args.putInt("bookId", bookId);
						loginFragment.setArguments(args);
						getSupportFragmentManager().beginTransaction().replace(R.id.main_content, loginFragment).commit();
						title.setText(getResources().getString(R.string.slide_login));
						home.setVisibility(View.VISIBLE);
						home.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
								startActivity(intent);
							}
						});
					} else if (getIntent().getStringExtra("login").equals("new user")) {
						RegisterFragment registerFragment = RegisterFragment.newInstance();
						getSupportFragmentManager().beginTransaction().replace(R.id.main_content, registerFragment).commit();
						title.setText(getResources().getString(R.string.slide_register));
						home.setVisibility(View.VISIBLE);
						home.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
								startActivity(intent);
							}
						});
					} else if (getIntent().getStringExtra("login").equals("free")) {
						int bookId =  getIntent().getIntExtra("bookId", 0);
						LoginFragment loginFragment = new LoginFragment();
						Bundle args = new Bundle();
						args.putString("login for", "free");
						args.putInt("bookId", bookId);
						loginFragment.setArguments(args);
						getSupportFragmentManager().beginTransaction().replace(R.id.main_content, loginFragment).commit();
						title.setText(getResources().getString(R.string.slide_login));
						home.setVisibility(View.VISIBLE);
						home.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
								startActivity(intent);
							}
						});
					}
					// A separate if rather than another else-if; "register" equals none of the
					// earlier values, so at most one route runs.
					if(getIntent().getStringExtra("login").equals("register")){
						LoginFragment loginFragment = LoginFragment.newInstance();
						getSupportFragmentManager().beginTransaction().replace(R.id.main_content, loginFragment).commit();
						title.setText(getResources().getString(R.string.slide_login));
						home.setVisibility(View.VISIBLE);
						home.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(final View v) {
								Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
								startActivity(intent);
							}
						});
					}
			}
		}
		//Reload the categories on swipe refresh
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Log the number of stored history activities
				Timber.d("EPubActivityHistories %s",
						String.valueOf(DatabaseHelper.getInstance(context).getAllHistoryActivitiesTest().size()));

				// The connection is checked again on every pull, so search is re-enabled here as
				// soon as the device is back online.
				if(CheckInternetConnection.isConnectedToInternet(getApplicationContext())){
					getCategoriesSingle();
					searchEdit.setFocusable(true);
					searchEdit.setFocusableInTouchMode(true);
					disableSearch.setVisibility(View.GONE);
				} else {
					/**
					 * Works offline for Categories
					 */
					getCategoriesOffline();
					searchEdit.setFocusable(false);
					searchEdit.setFocusableInTouchMode(false);
					disableSearch.setVisibility(View.VISIBLE);
				}

			}
		});

		// Colors cycled by the refresh spinner.
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
	}

	/**
	 * ********************************************************* Method for get categories (async)
	 */
	private void getCategoriesSingle() {
		// The API Single is subscribed on the io scheduler, but observeOn sits before map, so the
		// JSON parsing below runs on the main thread. retry comes after map, so the marker
		// IllegalStateException thrown inside map also triggers a new request.
		compositeDisposable.add(
				CSA.getInstance().mApiClient.getBooksSingle()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(new Function<JsonObject, FeaturedCategoryBundle>() {

					@Override
					public FeaturedCategoryBundle apply(JsonObject response) throws Exception {

						// A null or JSON-null body throws with the exact message that the retry
						// predicate matches, so such responses are requested again.
						if(response == null){
							throw new IllegalStateException("Response body is null");
						} else if (response.isJsonNull()) {
							throw new IllegalStateException("Response body is null");
						}

						final List<Category> tempCategory = new ArrayList<Category>();

						// A JSON null categories value is treated like a null body and retried.
						final JsonArray jsonArray = response.get("categories").isJsonNull() ? null :
								response.getAsJsonArray("categories");
						if(jsonArray == null){
							throw new IllegalStateException("Response body is null");
						}

						Log.d("result_categories" , jsonArray.toString());

						for (int i = 0; i < jsonArray.size(); i++){

							final Category category = new Category();

							String catName = jsonArray.get(i).getAsJsonObject().get("name").getAsString().trim();

							// If the name holds a double quote anywhere, its first and last
							// characters are dropped: a six-character value "Fire" with its quotes
							// becomes Fire. Names are trimmed before this check.
							if (catName.contains("\"")) {
								catName = catName.substring(1, catName.length() - 1);
							}

							// id, image, image2 and color are read from every entry; each category
							// keeps all four plus the cleaned name.
							category.setId(jsonArray.get(i).getAsJsonObject().get("id").getAsInt());
							category.setName(catName);
							category.setImage(jsonArray.get(i).getAsJsonObject().get("image").getAsString());
							category.setImage2(jsonArray.get(i).getAsJsonObject().get("image2").getAsString());
							category.setColor(jsonArray.get(i).getAsJsonObject().get("color").getAsString());
							tempCategory.add(category);
						}

						final JsonArray bookArray = response.get("books").isJsonNull() ? null :
								response.getAsJsonArray("books");

						// Gson maps the whole books array to FeaturedBook objects, and only those
						// whose getFeatured is true are kept for the row.
						List<FeaturedBook> allBooks = Arrays.asList(new Gson().fromJson(bookArray, FeaturedBook[].class));
						final List<FeaturedBook> tempFeatured = new ArrayList<FeaturedBook>();
						for (FeaturedBook book : allBooks) {
							if (book.getFeatured()) {
								tempFeatured.add(book);
							}
						}
						final FeaturedCategoryBundle featuredCategoryBundle = new FeaturedCategoryBundle();
						featuredCategoryBundle.setFeaturedList(tempFeatured);
						featuredCategoryBundle.setCategoryList(tempCategory);

						return featuredCategoryBundle;
					}
				})
				.retry(new BiPredicate<Integer, Throwable>() {
					@Override
					public boolean test(Integer count, Throwable t) throws Exception {
						return (t instanceof SocketTimeoutException
								|| "Response body is null".equals(t.getMessage())) && count < 3
								;
					}
				})
				.subscribeWith(new DisposableSingleObserver<FeaturedCategoryBundle>() {

					@Override
					public void onSuccess(FeaturedCategoryBundle featuredCategoryBundle) {
						// Results that arrive after onDestroy are dropped without touching any
						// view.
						if (isActive) {
							List<Category> tempCategory = featuredCategoryBundle.getCategoryList();
							List<FeaturedBook> tempFeatured = featuredCategoryBundle.getFeaturedList();
							categoryAdapter.updateList(tempCategory);
							featuredAdapter.updateList(tempFeatured);
							swipeContainer.setRefreshing(false);

							// French names are saved to the offline table only once, guarded by a
							// session flag, and only while the language is fr.
							if (CSA.getInstance().mSessionManager.getLanguage().equals("fr") &&
									!CSA.getInstance().mSessionManager.areCategoriesFrenchSaved()) {

								/**
								 * Save the French category names for offline mode
								 */
								for (Category category : tempCategory) {
									DatabaseHelper.getInstance(getApplicationContext()).saveCategoriesForOfflineModeFrench(category.getName());
								}
								CSA.getInstance().mSessionManager.setCategoryFrenchSaved(true);
							}

							/**
							 * Download all category pictures as soon
							 * as the user is on HomeActivity
							 */
							if (!CSA.getInstance().mSessionManager.areCategoryImagesDownloaded() && isConnectedToInternet(CSA.getInstance())) {

								ArrayList<String> categoriesImagesUrls = new ArrayList<>();

								for (Category category : tempCategory) {
									String urlReplaced = category.getImage().replaceAll(" ", "%20");
									categoriesImagesUrls.add(urlReplaced);

									/**
									 * Save the category names for offline mode
									 */

									DatabaseHelper.getInstance(getApplicationContext()).saveCategoriesForOfflineMode(category.getName());
								}

								Intent i = new Intent(CSA.getInstance(), DownloadCategoriesImagesService.class);
								Bundle bundle = new Bundle();
								bundle.putStringArrayList("downloadUrls", categoriesImagesUrls);
								bundle.putString("type", "category");
								i.putExtras(bundle);

								startService(i);
								// The flag is set as soon as the service is started, not when its
								// downloads finish.
								CSA.getInstance().mSessionManager.setCategoryImagesDownloaded(true);
							}
						}
					}

					// Errors are only logged; the spinner stops and the lists keep whatever they
					// showed before.
					@Override
					public void onError(Throwable t) {
						Timber.e(t);
						if (isActive) {
							swipeContainer.setRefreshing(false);
						}
					}
				}));
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared first so any callback still queued on the main thread skips its UI work; clear
		// then disposes the subscriptions and leaves the container reusable.
		isActive = false;
		if (compositeDisposable != null) {
			compositeDisposable.clear();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the static flag so a recreated activity can restore the home icon.
		outState.putBoolean("showHomeBtn", showHomeBtn);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the home view already exists; its click starts a fresh
		// HomeActivity, as in setupActionBar.
		if(savedInstanceState.getBoolean("showHomeBtn")){
			home.setVisibility(View.VISIBLE);
			home.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Builds categories from images saved in the external files dir CSA/category, with names from
	 * the offline tables (French ones when the language is fr). Each image file is paired with the
	 * stored name at the same index, and the loop stops at the fewer of images and names. Nothing is
	 * shown when the directory, the name list or the file list is empty.
	 */
	public void getCategoriesOffline(){

		final List<Category> categoriesOfflineArray = new ArrayList<>();

		// The image directory lives under the app's external files dir, in CSA/category.
		File categoriesPath = new File(getApplicationContext()
				.getExternalFilesDir(null) + File.separator + "CSA"
				+ File.separator + "category");
		// With no directory, nothing is updated and the method falls through to stopping the
		// spinner.
		if(categoriesPath.isDirectory()) {
			final File[] categoryImages = categoriesPath.listFiles();
			// listFiles has no order; the download service names the files by position.
			Arrays.sort(categoryImages);
			List<Category> categories= new ArrayList<>();

			// The name table is chosen by language: fr reads the French names that
			// getCategoriesSingle saved, any other language the default ones.
			if(!CSA.getInstance().mSessionManager.getLanguage().equals("fr")){

				categories = DatabaseHelper.getInstance(getApplicationContext()).getCategoriesOffline();

			} else {

				categories = DatabaseHelper.getInstance(getApplicationContext()).getCategoriesOfflineFrench();

			}

			if(categories.size() > 0) {
				if (categoryImages.length > 0) {
					// Images and names are paired by index and stop at the shorter list: 5 images
					// and 4 names give 4 categories.
					for (int i = 0; i < categoryImages.length && i < categories.size(); i++) {
						Category category = new Category();
						category.setImagePathOffline(categoryImages[i].getAbsolutePath());
						category.setName(categories.get(i).getName());
						categoriesOfflineArray.add(category);
					}
				}
			}

			/**
			 * UPDATE CATEGORIES
			 */
			if (categoriesOfflineArray.size() > 0) {
				// An empty result leaves the current list unchanged rather than clearing it.
				if (isActive && categoryAdapter != null) {
                    categoryAdapter.updateList(categoriesOfflineArray);
                }
			}
		}
		// Reached whether or not the directory exists, so a pull-to-refresh spinner always stops.
		swipeContainer.setRefreshing(false);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle after state restore so the indicator matches whether the drawer is
		// open.
		drawerToggle.syncState();
	}

	private void moveDrawerToTop() {
		// Inflated with no parent; it is attached to the decor view at the end.
		DrawerLayout drawer = (DrawerLayout) ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.drawer_layout, null);

		// HACK: "steal" the first child of decor view
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		View child = decor.getChildAt(0);
		// The decor's first child holds the whole window content, action bar included. Moving it
		// into drawer_content makes the drawer slide over the action bar as well.
		decor.removeView(child);
		LinearLayout container = (LinearLayout) drawer.findViewById(R.id.drawer_content); // Container inside the drawer layout.
		container.addView(child, 0);

		// The drawer list is padded down by the status bar height so its top isn't hidden under
		// the status bar.
		drawer.findViewById(R.id.drawer).setPadding(0, getStatusBarHeight(), 0, 0);

		decor.addView(drawer);
	}

	public int getStatusBarHeight() {
		int result = 0;
		// The system dimen is looked up by name; if the platform doesn't define it, the height is
		// 0 and no padding is added.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle handles taps on the home button and opens or closes the drawer; other items
		// go to the superclass.
		drawerToggle.syncState();
		// Activate the navigation drawer toggle
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initActionBar() {
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}

	/**
	 * The header below is non-selectable and takes list position 0, so the menu items start at
	 * position 1. This offset is what the case numbers in onItemClick rely on.
	 */
	private void initDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.drawer);
		mDrawerContent = (RelativeLayout) findViewById(R.id.relative_layout);
		drawerToggle = new CustomActionBarDrawerToggle(this, mDrawerLayout);
		mDrawerLayout.setDrawerListener(drawerToggle);
		addItems();
		adapter = new SlideMenuAdapter(getApplicationContext(), menuItems);
		View header = getLayoutInflater().inflate(R.layout.slide_menu_header, mDrawerList, false);
		TextView menuLabel = (TextView) header.findViewById(R.id.menu_label);
		menuLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mDrawerLayout.closeDrawer(mDrawerContent);
			}
		});
		ImageView cancelButton = (ImageView) header.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				mDrawerLayout.closeDrawer(mDrawerContent);
			}
		});
		// Added before setAdapter, as ListView requires on older platform versions.
		mDrawerList.addHeaderView(header, null, false);
		mDrawerList.setBackgroundColor(getResources().getColor(R.color.slide_menu_background));
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(this);

		// The account is fetched by the stored user id; its email is only read when the session is
		// logged in.
		Accounts userInfo = DatabaseHelper.getInstance(getApplicationContext()).fetchAccountById((CSA.getInstance().mSessionManager.getUserId()));

		final RelativeLayout bottomRelative = (RelativeLayout) findViewById(R.id.bottom_relative);

		 user = (TextView) findViewById(R.id.user_mail);
		final TextView versionApp = (TextView) findViewById(R.id.version);

		//Remove the bottom padding on devices with a permanent menu key
		if(hasPermanentMenuKey){
			bottomRelative.setPadding(0, 0, 0, 0);
		}

		//User information footer for landscape mode
			LayoutInflater inflater = (LayoutInflater)getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated on every path, so the info and version fields are non-null even in
			// portrait, where this footer is never attached. The logout code writes to info
			// without a check.
			View infoFooter = inflater.inflate(R.layout.user_info_footer, null, false);
			 version = (TextView) infoFooter.findViewById(R.id.versionApp);
			 info = (TextView) infoFooter.findViewById(R.id.userInfo);

		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// This local variable shadows the version field, which is why the landscape branch writes
		// to this.version.
		String version = pinfo.versionName;
		versionApp.setText("v." + version);

		if(CSA.getInstance().mSessionManager.isLoggedIn()){
			String email = userInfo.getEmail();
			if(!landscapeMode){
				if(email != null){
					// The same quote stripping as category names: a quoted value loses its first
					// and last characters.
					if(email.contains("\"") ){
						email =  email.substring(1,email.length()-1);
					}
					user.setText(email);
				}
			} else {
				bottomRelative.setVisibility(View.GONE);
				this.version.setText("v." + version);
				if(email != null){
					if(email.contains("\"") ){
						email =  email.substring(1,email.length()-1);
					}
					info.setText(email);
				}
				mDrawerList.addFooterView(infoFooter);
			}
		}
		else{
			// Logged out in landscape, a separate footer shows only the version, with an empty
			// email line.
			if(landscapeMode){
				bottomRelative.setVisibility(View.GONE);
				LayoutInflater inflaterFooter = (LayoutInflater)getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				View infoFooterHeader = inflaterFooter.inflate(R.layout.user_info_footer, null, false);
				TextView versionFooter = (TextView) infoFooterHeader.findViewById(R.id.versionApp);
				TextView emailFooter = (TextView) infoFooterHeader.findViewById(R.id.userInfo);
				emailFooter.setText("");
				versionFooter.setText("v." + version);
				mDrawerList.addFooterView(infoFooterHeader);
			}
		}
	}

	/**
	 * The first two items depend on the login state, then five fixed items follow. This order
	 * gives positions 1 to 7 in onItemClick. Items are only appended, so the list is built once
	 * from initDrawer.
	 */
	public void addItems(){
		if (CSA.getInstance().mSessionManager.isLoggedIn()) {
			menuItems.add(0, getResources().getString(R.string.slide_logout));
			menuItems.add(1, getResources().getString(R.string.slide_change_pass));
		} else {
			menuItems.add(0, getResources().getString(R.string.slide_login));
			menuItems.add(1, getResources().getString(R.string.slide_register));
		}
		menuItems.add(getResources().getString(R.string.slide_language));
		menuItems.add(getResources().getString(R.string.slide_help));
		menuItems.add(getResources().getString(R.string.slide_about_us));
		menuItems.add(getResources().getString(R.string.slide_community));
		menuItems.add(getResources().getString(R.string.slide_contact_us));
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		switch (id) {

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 1, 3, 4 and 5 (account, language, help, about) work offline; positions 2, 6
		// and 7 need a connection. Position 0 is the non-selectable header.
		if(CheckInternetConnection.isConnectedToInternet(getApplicationContext()) || position==1
				||position==3 || position==5 || position==4) {
			switch (position) {
				case 1:
					// The same position means logout or login depending on the session, so the
					// label text decides which action runs.
					if (mDrawerList.getItemAtPosition(position).toString().equals(getResources()
							.getString(R.string.slide_logout))) {
						// Logout is refused while the shared downloading flag is set.
						if (BooksAdapter.isBookDownloading.get()) {
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_logout),
									Toast.LENGTH_LONG).show();
						} else {
							logoutClicked = true;
							logout();
							user.setText("");
							info.setText("");
						}
					} else {
						mDrawerLayout.closeDrawer(mDrawerContent);
						getSupportFragmentManager().beginTransaction().replace(R.id.main_content, LoginFragment.newInstance()).commit();
						setupActionBar(getResources().getString(R.string.slide_login));
					}
					break;
				case 2:
					// As with position 1, the label decides between change password and register.
					if (mDrawerList.getItemAtPosition(position).toString().equals(getResources()
							.getString(R.string.slide_change_pass))) {
						mDrawerLayout.closeDrawer(mDrawerContent);
						getSupportFragmentManager().beginTransaction().replace(R.id.main_content, ChangePassword.newInstance()).commit();
						setupActionBar(getResources().getString(R.string.slide_change_pass));
					} else {
						mDrawerLayout.closeDrawer(mDrawerContent);
						RegisterFragment registerFragment = RegisterFragment.newInstance();
						getSupportFragmentManager().beginTransaction().replace(R.id.main_content, registerFragment).commit();
						setupActionBar(getResources().getString(R.string.slide_register));
					}
					break;

				case 3:
					// The drawer stays open; the adapter only redraws its rows in the other
					// language mode.
					if (!languageClicked) {
						languageClicked = true;
						adapter.setLanguage(true);
						adapter.notifyDataSetChanged();
					} else {
						languageClicked = false;
						adapter.setLanguage(false);
						adapter.notifyDataSetChanged();
					}

					break;
				case 4:
					// The help assets are copied only once storage permission is granted;
					// otherwise the permission is requested and the user has to tap again.
					if (PermissionUtil.isStoragePermissionGranted(this)) {
						//Work offline for Help screen:
						HelpScreen helpScreen = new HelpScreen();
						helpScreen.copyReadAssets(this);
					} else {
						PermissionUtil.requestStoragePermission(this);
					}
					break;
				case 5:
					mDrawerLayout.closeDrawer(mDrawerContent);
					getSupportFragmentManager().beginTransaction().replace(R.id.main_content, AboutUsFragment.newInstance()).commit();
					setupActionBar(getResources().getString(R.string.slide_about_us));
					break;
				case 6:
					mDrawerLayout.closeDrawer(mDrawerContent);
					// Opens a fixed community login page in a browser.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.publisher.example/login.jspa?referer=%252Findex.jspa"));
					startActivity(intent);
					break;
				case 7:
					// Builds a send intent with a fixed recipient and subject, shown through a
					// chooser.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"training@publisher.example"});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Book Reader: Android");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
					startActivity(Intent.createChooser(emailIntent, ""));
					break;
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_internet),
					Toast.LENGTH_LONG).show();
		}
	}

	private void logout(){
		// Sync is stopped before the session ends. The stored filter, order, search and
		// download-in-progress values are then reset to empty, with -1 ids.
		stopService(new Intent(this, SyncService.class));
		CSA.getInstance().mSessionManager.logoutUser();

		user.setText("");
		info.setText("");

		CSA.getInstance().mSessionManager.filterSelectionMyBooks("");
		CSA.getInstance().mSessionManager.orderSelectionMyBooks("");
		CSA.getInstance().mSessionManager.orderSelectionAvailableBooks("");
		CSA.getInstance().mSessionManager.setBookIsDownloading(-1 , -1, "");
		CSA.getInstance().mSessionManager.setSearchedObject("");
		CSA.getInstance().mSessionManager.setSearchQuery("");
		CSA.getInstance().mSessionManager.setSearchedTOC("");

		// A fresh HomeActivity is started in a new task, so the drawer is rebuilt with the
		// logged-out items; this instance is not finished here.
		Intent intent = new Intent( this, HomeActivity.class );
		intent.addCategory( Intent.CATEGORY_HOME );
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		startActivity( intent );

	}

	@Override
	public void onCreateViewRegisterFragment() {
		logo.setClickable(false);
		layoutTabs.setClickable(false);
	}

	public static boolean isConnectedToInternet(Context context){
		return CheckInternetConnection.isConnectedToInternet(context);
	}


	/**
	 * The drawer toggle, inner so it can reach the outer action bar, views and drawerToggle field.
	 */
	private class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {

		public CustomActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout) {
			super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_closed);
		}

		public void onDrawerClosed(View view) {
			super.onDrawerClosed(view);
				getSupportActionBar().setTitle("");
				getSupportActionBar().setIcon(R.drawable.ic_menu_close);
			invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
		}

		public void onDrawerOpened(View drawerView) {
			// The keyboard is hidden before the drawer opens so it doesn't cover the menu.
			View view = activity.getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			super.onDrawerOpened(drawerView);
			getSupportActionBar().setTitle("Menu");
			drawerToggle.setDrawerIndicatorEnabled(true);
				getSupportActionBar().setIcon(R.drawable.ic_menu_close);
			invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
		}

		public void onDrawerSlide(View drawerView, float slideOffset) {
			super.onDrawerSlide(drawerView, slideOffset);
			// The content and the action bar move right by the list width times the slide offset.
			// A 600 px list at offset 0.5 moves both 300 px. The bar moved is the custom view's
			// grandparent.
			float moveFactor = (mDrawerList.getWidth() * slideOffset);
			content.setX(moveFactor);
			View parent = (View) getSupportActionBar().getCustomView().getParent().getParent();
			parent.setX(moveFactor);
		}
	}

	public void tapOnFeaturedBook(FeaturedBook featuredBook) {
		// Only the boolean flag goes in the intent; the book itself is handed over through
		// setFeaturedBook after conversion with getAsBooks.
		Intent intent = new Intent(activity, BooksActivity.class);
		intent.putExtra("featured_book", true);
		CSA.getInstance().setFeaturedBook(featuredBook.getAsBooks());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	public void setupActionBar(String fragmentTitle){
		// Used by the drawer actions that show a fragment. The flag set here is saved across
		// recreation, and the home icon's click starts a fresh HomeActivity and clears it.
		title.setText(fragmentTitle);
		home.setVisibility(View.VISIBLE);
		showHomeBtn = true;
		home.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
				startActivity(intent);
				showHomeBtn = false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Keeps the soft keyboard hidden on each return to this screen, even with the search box
		// focused.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// A sync runs on every onStart on the io scheduler. There is no observeOn, as the observer
		// only logs. It joins the shared container, so onDestroy disposes it.
		final SyncProvider syncProvider = new SyncProvider();
		compositeDisposable.add(
				syncProvider.sync()
				.subscribeOn(Schedulers.io())
				.subscribeWith(new DisposableObserver<Boolean>() {

					@Override
					public void onNext(Boolean syncResponse) {
						Timber.d("Sync completed successfully");
					}

					@Override
					public void onError(Throwable e) {
						Timber.e(e != null && e.getMessage() != null ?
								e.getMessage() : "error onSync");
					}

					@Override
					public void onComplete() {

					}
				}));
	}

	@Override
	public void onBackPressed() {
		// super finishes this activity, since no fragment here is added to a back stack. The
		// launcher intent then sends the user to the device home screen instead of an earlier
		// screen of this app.
		super.onBackPressed();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
