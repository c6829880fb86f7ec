/*
 * Declares two Retrofit form-encoded POST calls, login and registration, whose replies come back
 * as raw Gson JsonObjects for callers to read.
 */
package ca.dalviro.android.data;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LoginApiService {

    // login
    @FormUrlEncoded
    @POST("Account/Login")
    Call<JsonObject> loginUser(
            @Field("Username") String email,
            @Field("Password") String password
    );

    /**
     * The leading slash makes Retrofit resolve this path from the host root, while the login path
     * is relative to the base URL.
     */
    @FormUrlEncoded
    @POST("/api/Account/Register")
    Call<JsonObject> registerUser(
            @Field("Email") String email,
            @Field("Password") String password,
            @Field("ConfirmPassword") String confirmPassword,
            @Field("First") String first_name,
            @Field("Last") String last_name
    );
}
