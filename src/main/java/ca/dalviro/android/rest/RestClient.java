package ca.dalviro.android.rest;

import ca.dalviro.android.CSA;
import ca.dalviro.android.data.LoginApiService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazy singleton holding the Retrofit services on the e-reader API. The base URL is the system
 * property "csa.server" when set, else NetworkUtil.baseUrl. Every request carries the same
 * headers as CSA's client, read from the session at request time.
 */
public final class RestClient {

    private static RestClient instance;

    public ApiService service;
    public LoginApiService loginService;

    private RestClient() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .header("Authorization", "Bearer " + CSA.getInstance().mSessionManager.getAccessToken())
                                .header("Content-Type", "application/json")
                                .header("Accept-Language", CSA.getInstance().mSessionManager.getLanguage())
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .client(client)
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
