/*
 * Retrofit interface for the synchronization and ePub download endpoints. Retrofit builds the
 * implementation and sends each @Body object as the request body and each @Query argument as a
 * query parameter. Methods that return Single are RxJava streams that start the request when
 * subscribed. Methods that return Call are run by the caller through execute or enqueue.
 */
package ca.dalviro.android.rest;

import ca.dalviro.android.model.ConfirmDownloadResponse;
import ca.dalviro.android.model.SyncDictionary;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface ApiService {

    @POST("/api/synchronization/synchronize")
    Single<JsonObject> syncApp(@Body SyncDictionary synchronizeRequest);

    @GET("/api/synchronization/confirmDownloadSuccess")
    Single<ConfirmDownloadResponse> confirmDownloadSuccess(@Query("productId") int productId,
                                                           @Query("isDownload") boolean isDownload);

    /**
     * Same endpoint as confirmDownloadSuccess, but returned as a Call so a caller can run it
     * outside an Rx chain.
     */
    @GET("/api/synchronization/confirmDownloadSuccess")
    Call<ConfirmDownloadResponse> confirmDownloadSuccessForDelete(@Query("productId") int productId,
                                                                  @Query("isDownload") boolean isDownload);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null lastSyncTimestamp sends
     * no such parameter.
     */
    @GET("/api/synchronization/downloadBookContentAndUserData")
    Call<JsonObject> downloadBookContentAndUserData(@Query("accountApplicationId") int accountApplicationId,
                                                    @Query("productId") int productId,
                                                    @Query("lastSyncTimestamp") String lastSyncTimestamp,
                                                    @Query("includeBookContent") boolean includeBookContent);

    /**
     * Overload of the call above that adds an applicationType query parameter.
     */
    @GET("/api/synchronization/downloadBookContentAndUserData")
    Call<JsonObject> downloadBookContentAndUserData(@Query("accountApplicationId") int accountApplicationId,
                                                    @Query("productId") int productId,
                                                    @Query("lastSyncTimestamp") String lastSyncTimestamp,
                                                    @Query("includeBookContent") boolean includeBookContent,
                                                    @Query("applicationType") String applicationType);

    @GET("/api/ePub/Download")
    @Streaming
    Call<ResponseBody> downloadBook(@Query("id") int productId);

    @GET("/api/ePub/Download")
    @Streaming
    Call<ResponseBody> downloadBook(@Query("id") int productId,
                                    @Query("applicationType") String applicationType);
}
