/*
 * Sets up the application process and exposes it through a static accessor. onCreate initialises
 * the logging, analytics and debugging libraries, records itself in sInstance and opens the
 * database. It then builds one OkHttpClient whose interceptor adds auth and language headers, a
 * Retrofit APIClient on top of it, the SessionManager and SyncPref. It also keeps in-memory state
 * that screens share: a featured book, a book list and a popup model.
 */
package ca.dalviro.android;

import android.app.Application;
import android.content.Context;

import ca.dalviro.android.api.APIClient;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.PopupWindowModel;
import ca.dalviro.android.utils.SessionManager;
import ca.dalviro.android.utils.service.SyncPref;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class CSA extends Application {
    /**
     * Until onCreate replaces it, this is a plain constructed object that has no framework
     * context. Callers of getInstance before then get that object.
     */
    private static CSA sInstance = new CSA();
    public APIClient mApiClient;
    public SessionManager mSessionManager;
    public OkHttpClient okHttpClient;

    private Books featuredBook;
    private List<Books> list = new ArrayList<>();
    private PopupWindowModel popupWindowModel;

    @Override
    public void onCreate() {
        super.onCreate();
        JodaTimeAndroid.init(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        Timber.plant(new Timber.DebugTree());

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        stethoInit(this);

        // Set before anything can issue a request, because the interceptor reaches the session
        // through getInstance.
        sInstance = this;

        createAndOpenDB();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // The token and language are read from the session on every request, so a new login or
        // language takes effect on the next call without rebuilding the client. header() replaces
        // any header of the same name, and method/body are carried over unchanged.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .header("Authorization", "Bearer " + CSA.getInstance().mSessionManager.getAccessToken())
                        .header("Content-Type", "application/json")
                        .header("Accept-Language", CSA.getInstance().mSessionManager.getLanguage())
                        .method(original.method(), original.body());


                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        // Network interceptors run after application interceptors, so Stetho sees the requests
        // with the added headers.
        httpClient.addNetworkInterceptor(new StethoInterceptor());
        okHttpClient = httpClient.build();


        // Dates are parsed and written as date, 'T', time to the second and a numeric zone offset
        // such as -0800.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        // createAsync makes the RxJava calls use OkHttp's asynchronous dispatch. The base URL
        // comes from the csa.server system property when it is set, otherwise from the fallback,
        // and Retrofit requires it to end in a slash.
        mApiClient = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .client(okHttpClient)
                .baseUrl(System.getProperty("csa.server", "https://books.example/api/"))
                .build()
                .create(APIClient.class);

        // The interceptor dereferences mSessionManager only when a request runs, so no request may
        // be issued before this assignment.
        mSessionManager = new SessionManager(getApplicationContext());

        SyncPref.INSTANCE.init(getApplicationContext());
    }

    /**
     * If create() throws IOException, the error is only printed, and open() still runs afterwards.
     */
    private void createAndOpenDB() {
        try {
            DatabaseHelper.getInstance(this).create();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DatabaseHelper.getInstance(this).open();
    }

    public static CSA getInstance() {
        return sInstance;
    }

    private void stethoInit(final Context application) {
        Stetho.InitializerBuilder initializerBuilder = Stetho.newInitializerBuilder(application);
        initializerBuilder.enableWebKitInspector(Stetho.defaultInspectorModulesProvider(application));
        initializerBuilder.enableDumpapp(Stetho.defaultDumperPluginsProvider(application));
        Stetho.initialize(initializerBuilder.build());
    }

    public void setFeaturedBook(Books featuredBook) {
        this.featuredBook = featuredBook;
    }

    public Books getFeaturedBook() {
        return this.featuredBook;
    }

    /**
     * Returns the live list, not a copy, so callers see later setList contents.
     */
    public List<Books> getList() {
        return list;
    }

    /**
     * Copies the elements into the existing list instead of swapping the reference, so lists
     * obtained earlier from getList stay current.
     */
    public void setList(List<Books> list) {
        this.list.clear();
        this.list.addAll(list);
    }

    public void setPopupWindowModel(PopupWindowModel popupWindowModel) {
        this.popupWindowModel = popupWindowModel;
    }

    public PopupWindowModel getPopupWindowModel() {
        return this.popupWindowModel;
    }
}
