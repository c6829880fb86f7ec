/*
 * Declares the HTTP endpoints the app calls through Retrofit: book listing, search and sorting,
 * code redemption, password change and reset, adding a book to a user's list, and the initial
 * content download. Retrofit builds the implementation from the annotations, turning GET arguments
 * into query parameters and the arguments of form POSTs into url-encoded fields. Methods returning
 * Single deliver one result as an RxJava stream, while methods returning Call are run by the
 * caller with execute or enqueue.
 */
package ca.dalviro.android.api;

import ca.dalviro.android.model.RedeemCodeResponse;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Client based on Retrofit.
 */
public interface APIClient {

    @GET("/api/ePub/booksApps")
    Single<JsonObject> searchedResultSingle(@Query("pageSize") int pageSize,
                                            @Query("search") String search);

    /**
     * Same path as searchedResultSingle but with no pageSize parameter, so only the search filter
     * is sent.
     */
    @GET("/api/ePub/booksApps")
    Single<JsonObject>  searchedResultSizeSingle(@Query("search") String search);

    @GET("/api/ePub/booksApps")
    Single<JsonObject>  sortBooksInCategorySingle(@Query("sortBy") String sortBy, @Query("sortOrder") String sortOrder,
                                                  @Query("categoryID") int categoryID);

    @GET("/api/ePub/booksApps")
    Single<JsonObject>  sortAvailableBooksSingle(@Query("pageSize") int pageSize, @Query("sortBy") String sortBy,
                                                 @Query("sortOrder") String sortOrder);

    @FormUrlEncoded
    @POST("/api/codes/codeRedeemApp16")
    Single<RedeemCodeResponse> redeemCode(@Field("Code") String code, @Field("ProductId") Integer productId, @Field("AccountCodeId") Integer accountCodeId);

    @GET("/api/ePub/Books")
    Call<JsonObject> getBooks();

    /**
     * The query string is fixed in the path, so this always asks for one item from page one and
     * takes no arguments.
     */
    @GET("/api/ePub/Books?pageSize=1&pageIndex=1")
    Call<JsonObject> getBooksApiAvailable();

    /**
     * Same endpoint as getBooks, returned as a Single instead of a Call.
     */
    @GET("/api/ePub/Books")
    Single<JsonObject> getBooksSingle();

    @FormUrlEncoded
    @POST("/api/Account/ChangePassword")
    Call<JsonObject> changePassword(@Field("OldPassword") String oldPwd, @Field("NewPassword") String newPwd, @Field("ConfirmPassword") String confPwd);

    @FormUrlEncoded
    @POST("/api/Account/ForgotPassword")
    Call<JsonObject> resetPassword(@Field("Email") String email);

    @FormUrlEncoded
    @POST("/api/ePub/addToMyBooks")
    Call<JsonObject> addToMyBooks(@Field("ProductId") int productId, @Field("AccountApplicationId") int accountApplicationId);

    /**
     * The application type is fixed in the path rather than passed by the caller.
     */
    @GET("/api/synchronization/downloadInitialContent?applicationType=DESKTOP_MACOSX")
    Single<JsonObject> downloadInitialContentSingle();

}
