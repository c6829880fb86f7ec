package ca.dalviro.android.rest;

import ca.dalviro.android.CSA;
import ca.dalviro.android.data.LoginApiService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazy singleton holding the Retrofit services on the e-reader API. The base URL is the system
 * property "csa.server" when set, else NetworkUtil.baseUrl. Requests go through CSA's HTTP client,
 * so they carry the same headers, read from the session at request time.
 */
public final class RestClient {

    private static RestClient instance;

    public ApiService service;
    public LoginApiService loginService;

    private RestClient() {
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .client(CSA.getInstance().okHttpClient)
                .baseUrl(System.getProperty("csa.server", NetworkUtil.baseUrl))
                .build();

        service = retrofit.create(ApiService.class);
        loginService = retrofit.create(LoginApiService.class);
    }

    public static synchronized RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }
}
