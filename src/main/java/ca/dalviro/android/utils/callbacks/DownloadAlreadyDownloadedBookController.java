/*
 * Re-downloads a user's data for a book already owned. A REST call fetches reading-history
 * activities, markings and purchase info, and writeToDb stores them on an io thread. Only after
 * that is the server told that the download succeeded. Results reach the UI only through EventBus
 * posts and the shared static BooksActivity.isBookSettingUP flag, which every terminal path resets
 * to false. If the confirmation reports errors, the book is deleted locally before the message is
 * posted, and every finishing chain clears the one shared CompositeDisposable.
 */
package ca.dalviro.android.utils.callbacks;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.CSA;
import ca.dalviro.android.R;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.download.BooksOperations;
import ca.dalviro.android.download.SetUpEvent;
import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.ConfirmDownloadResponse;
import ca.dalviro.android.model.ProgressEvent;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.interfaces.DownloadAlreadyDownloadedBook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class DownloadAlreadyDownloadedBookController implements DownloadAlreadyDownloadedBook {

    /**
     * One container holds every Rx subscription this instance starts. clear() disposes all of
     * them, so a chain that finishes also cancels any other download still running through the
     * same instance.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Returns at once because the request is enqueued and every outcome is reported
     * asynchronously. selectedBook supplies the product id for the confirmation, the title for a
     * rollback delete, and the book whose availability writeToDb sets.
     */
    @Override
    public void downloadBookContentAndUserData(int accountId, int productId, Books selectedBook) {

        // Locale.US keeps the digits ASCII whatever the device locale is. With the zone set to
        // UTC, the Z pattern always renders the offset as +0000.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String UTCDate = simpleDateFormat.format(new Date());
        // On Android, Retrofit delivers this callback on the main thread, so the heavy database
        // work below is moved to Schedulers.io().
        RestClient.getInstance().service.downloadBookContentAndUserData(accountId, productId, UTCDate, true, "Android").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Three checks are made in order: the HTTP status, a non-null body, and then the
                // server's own error count. Only a count of zero continues to the database writes.
                if (response.isSuccessful()) {
                    JsonObject responseObj = response.body();
                    if (responseObj != null) {
                        // Precondition: the body holds an Errors object with a numeric
                        // ErrorsNumber. Any value other than 0 takes the else branch, which shows
                        // the server's MessagesString.
                        if (responseObj.getAsJsonObject("Errors").get("ErrorsNumber").getAsInt() == 0) {

                            JsonObject result = responseObj.getAsJsonObject("Result");

                            // Chain: writeToDb runs on Schedulers.io(), its Boolean is discarded,
                            // the confirmDownloadSuccess Single takes its place, and the outcome
                            // arrives on the main thread. Confirmation is requested only after the
                            // data was stored, so if writeToDb throws, no confirmation is sent and
                            // onError below runs.
                            compositeDisposable.add(writeToDb(result, selectedBook)
                                    .subscribeOn(Schedulers.io())
                                    .flatMap(new Function<Boolean, Single<ConfirmDownloadResponse>>() {
                                        @Override
                                        public Single<ConfirmDownloadResponse> apply(Boolean result) throws Exception {

                                            // The confirmation uses the product id taken from
                                            // selectedBook, not the productId argument of the
                                            // outer method.
                                            return RestClient.getInstance().service.confirmDownloadSuccess(selectedBook.getProductId(), true);
                                        }
                                    }).observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableSingleObserver<ConfirmDownloadResponse>() {
                                        @Override
                                        public void onSuccess(final ConfirmDownloadResponse confirmResponse) {
                                            // On success the busy flag is cleared,
                                            // SetUpEvent(false) is posted and the user's books are
                                            // opened. Clearing the container afterwards drops this
                                            // finished observer.
                                            if (confirmResponse.getErrors().getErrorsNumber() == 0) {
                                                BooksActivity.isBookSettingUP.set(false);
                                                EventBus.getDefault().post(new SetUpEvent(false));
                                                BooksOperations.openMyBooks();
                                                compositeDisposable.clear();
                                            } else {
                                                // Confirmation failed: remove the book that was just set up
                                                Integer userId = CSA.getInstance().mSessionManager.getUserId();
                                                // Rollback: the local copy is deleted on an io
                                                // thread before the message is posted. Completion
                                                // and failure of the delete end the same way, so the
                                                // user always sees the confirmation's error text.
                                                compositeDisposable.add(BooksOperations.deleteBook(selectedBook.getTitle(), userId)
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribeWith(new DisposableCompletableObserver() {
                                                            @Override
                                                            public void onComplete() {
                                                                BooksActivity.isBookSettingUP.set(false);
                                                                EventBus.getDefault().post(new ProgressEvent(confirmResponse.getErrors().getMessagesString()));
                                                                compositeDisposable.clear();
                                                            }

                                                            @Override
                                                            public void onError(Throwable e) {
                                                                // A failed delete is only logged; the message shown
                                                                // is still the one from the confirmation response.
                                                                BooksActivity.isBookSettingUP.set(false);
                                                                Timber.e(e);
                                                                EventBus.getDefault().post(new ProgressEvent(confirmResponse.getErrors().getMessagesString()));
                                                                compositeDisposable.clear();
                                                            }
                                                        }));

                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // Reached if writeToDb throws or the confirmation
                                            // request fails. A generic not-downloaded message is
                                            // shown and no local rollback is attempted.
                                            BooksActivity.isBookSettingUP.set(false);
                                            // Logs the exception message, or an empty string when
                                            // the throwable or its message is null.
                                            Timber.e((e != null) ? (e.getMessage() != null) ? e.getMessage() : "" : "");
                                            EventBus.getDefault().post(new ProgressEvent(CSA.getInstance().getApplicationContext().getResources().getString(R.string.book_not_downloaded)));
                                            compositeDisposable.clear();
                                        }
                                    }));
                        } else {
                            // The server reported errors, so its MessagesString is both logged and
                            // shown to the user unchanged.
                            BooksActivity.isBookSettingUP.set(false);
                            String error = responseObj.getAsJsonObject("Errors").get("MessagesString").getAsString();
                            Timber.e(error);

                            EventBus.getDefault().post(new ProgressEvent(error));
                        }
                    } else {
                        // An empty body and a non-2xx status both map to the server-error string,
                        // which differs from the not-downloaded string used in onFailure.
                        BooksActivity.isBookSettingUP.set(false);
                        EventBus.getDefault().post(new ProgressEvent(CSA.getInstance().getApplicationContext().getResources().getString(R.string.book_not_downloaded_server_error)));
                    }
                } else {
                    BooksActivity.isBookSettingUP.set(false);
                    EventBus.getDefault().post(new ProgressEvent(CSA.getInstance().getApplicationContext().getResources().getString(R.string.book_not_downloaded_server_error)));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The call failed before any response arrived, for example on a network error.
                // Nothing was written, so only the flag and the message need handling.
                BooksActivity.isBookSettingUP.set(false);
                EventBus.getDefault().post(new ProgressEvent(CSA.getInstance().getApplicationContext().getResources().getString(R.string.book_not_downloaded)));
            }
        });
    }

    /**
     * Wraps the database writes in a Single, so they run only when subscribed and on whatever
     * scheduler subscribes them. It emits true once the rows and the book's availability are
     * saved. Any exception, such as from a missing required field, fails the Single instead of
     * yielding false.
     */
    private Single<Boolean> writeToDb(final JsonObject jsonObject, final Books selectedBook) {

        return Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The EPubHistoryActivities array must be present because size() is called on it
                // directly, and an empty array writes nothing. Each activity requires id,
                // AccountId, bookID and actionType. The optional string fields fall back to ""
                // when absent or JSON null.
                JsonArray EPubHistoryActivities = jsonObject.getAsJsonArray("EPubHistoryActivities");

                if (EPubHistoryActivities.size() > 0) {
                    for (int i = 0; i < EPubHistoryActivities.size(); i++) {

                        DatabaseHelper.getInstance(CSA.getInstance()).saveEPubActivityHistories(EPubHistoryActivities.get(i).getAsJsonObject().get("id").getAsInt(),
                                (EPubHistoryActivities.get(i).getAsJsonObject().has("syncGuid") && !EPubHistoryActivities.get(i).getAsJsonObject().get("syncGuid").isJsonNull()) ? EPubHistoryActivities.get(i).getAsJsonObject().get("syncGuid").getAsString() : "",
                                (EPubHistoryActivities.get(i).getAsJsonObject().has("groupId") && !EPubHistoryActivities.get(i).getAsJsonObject().get("groupId").isJsonNull()) ? EPubHistoryActivities.get(i).getAsJsonObject().get("groupId").getAsString() : "",
                                EPubHistoryActivities.get(i).getAsJsonObject().get("AccountId").getAsInt(),
                                EPubHistoryActivities.get(i).getAsJsonObject().get("bookID").getAsInt(),
                                (EPubHistoryActivities.get(i).getAsJsonObject().has("chapter") && !EPubHistoryActivities.get(i).getAsJsonObject().get("chapter").isJsonNull()) ? EPubHistoryActivities.get(i).getAsJsonObject().get("chapter").getAsString() : "",
                                (EPubHistoryActivities.get(i).getAsJsonObject().has("chapterId") && !EPubHistoryActivities.get(i).getAsJsonObject().get("chapterId").isJsonNull()) ? EPubHistoryActivities.get(i).getAsJsonObject().get("chapterId").getAsString() : "",
                                EPubHistoryActivities.get(i).getAsJsonObject().get("actionType").getAsInt(),
                                (EPubHistoryActivities.get(i).getAsJsonObject().has("Timestamp") && !EPubHistoryActivities.get(i).getAsJsonObject().get("Timestamp").isJsonNull()) ? EPubHistoryActivities.get(i).getAsJsonObject().get("Timestamp").getAsString() : "",
                                (EPubHistoryActivities.get(i).getAsJsonObject().has("SyncIsRemoved") && !EPubHistoryActivities.get(i).getAsJsonObject().get("SyncIsRemoved").isJsonNull()) ? EPubHistoryActivities.get(i).getAsJsonObject().get("SyncIsRemoved").getAsString() : "");
                    }
                }

                // The Markings array must be present, and each marking requires only id and
                // AccountId. A missing or null bookID, CharIndexStart or type becomes -1,
                // textLength becomes 0, and text fields become "". Example: {"id":5,"AccountId":9}
                // is saved with bookID -1, type -1, length 0 and empty strings.
                JsonArray Markings = jsonObject.getAsJsonArray("Markings");

                if (Markings.size() > 0) {
                    for (int i = 0; i < Markings.size(); i++) {
                        Timber.d("MARKINGS %s", Markings.get(i).toString());
                        // content is read into selectionText first, using the same rule that turns
                        // an absent or null value into an empty string.
                        String selectionText = (Markings.get(i).getAsJsonObject().has("content")) ?
                                (Markings.get(i).getAsJsonObject().get("content").isJsonNull()) ? "" :
                                        Markings.get(i).getAsJsonObject().get("content").getAsString() : "";
                        if (!Markings.get(i).getAsJsonObject().isJsonNull())
                            DatabaseHelper.getInstance(CSA.getInstance()).saveBookMarkings(Markings.get(i).getAsJsonObject().get("id").getAsInt(),
                                    (Markings.get(i).getAsJsonObject().has("syncGuid") && !Markings.get(i).getAsJsonObject().get("syncGuid").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("syncGuid").getAsString() : "",
                                    (Markings.get(i).getAsJsonObject().has("groupId") && !Markings.get(i).getAsJsonObject().get("groupId").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("groupId").getAsString() : "",
                                    Markings.get(i).getAsJsonObject().get("AccountId").getAsInt(),
                                    (Markings.get(i).getAsJsonObject().has("bookID") && !Markings.get(i).getAsJsonObject().get("bookID").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("bookID").getAsInt() : -1,
                                    (Markings.get(i).getAsJsonObject().has("chapter") && !Markings.get(i).getAsJsonObject().get("chapter").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("chapter").getAsString() : "",
                                    (Markings.get(i).getAsJsonObject().has("chapterId") && !Markings.get(i).getAsJsonObject().get("chapterId").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("chapterId").getAsString() : "",
                                    (Markings.get(i).getAsJsonObject().has("CharIndexStart") && !Markings.get(i).getAsJsonObject().get("CharIndexStart").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("CharIndexStart").getAsInt() : -1,
                                    (Markings.get(i).getAsJsonObject().has("type") && !Markings.get(i).getAsJsonObject().get("type").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("type").getAsInt() : -1,
                                    (Markings.get(i).getAsJsonObject().has("textLength") && !Markings.get(i).getAsJsonObject().get("textLength").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("textLength").getAsInt() : 0,
                                    (Markings.get(i).getAsJsonObject().has("selectionOuterHtml") && !Markings.get(i).getAsJsonObject().get("selectionOuterHtml").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("selectionOuterHtml").getAsString() : "",
                                    (Markings.get(i).getAsJsonObject().has("selectionInnerHtml") && !Markings.get(i).getAsJsonObject().get("selectionInnerHtml").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("selectionInnerHtml").getAsString() : "",
                                    (Markings.get(i).getAsJsonObject().has("Timestamp") && !Markings.get(i).getAsJsonObject().get("Timestamp").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("Timestamp").getAsString() : "",
                                    (Markings.get(i).getAsJsonObject().has("SyncIsRemoved") && !Markings.get(i).getAsJsonObject().get("SyncIsRemoved").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("SyncIsRemoved").getAsString() : "",
                                    (Markings.get(i).getAsJsonObject().has("selectionParentOuterHtml") && !Markings.get(i).getAsJsonObject().get("selectionParentOuterHtml").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("selectionParentOuterHtml").getAsString() : "",
                                    selectionText, 0, (Markings.get(i).getAsJsonObject().has("color") && !Markings.get(i).getAsJsonObject().get("color").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("color").getAsString() : ""
                                    , (Markings.get(i).getAsJsonObject().has("note") && !Markings.get(i).getAsJsonObject().get("note").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("note").getAsString() : ""
                                    , (Markings.get(i).getAsJsonObject().has("section") && !Markings.get(i).getAsJsonObject().get("section").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("section").getAsString() : ""
                                    , (Markings.get(i).getAsJsonObject().has("subsection1") && !Markings.get(i).getAsJsonObject().get("subsection1").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("subsection1").getAsString() : ""
                                    , (Markings.get(i).getAsJsonObject().has("subsection2") && !Markings.get(i).getAsJsonObject().get("subsection2").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("subsection2").getAsString() : ""
                                    , (Markings.get(i).getAsJsonObject().has("ignoreParentChildRelationship") && !Markings.get(i).getAsJsonObject().get("ignoreParentChildRelationship").isJsonNull()) ? Markings.get(i).getAsJsonObject().get("ignoreParentChildRelationship").getAsString() : "");
                    }
                }

                // Book.datePurchased is required. It is applied only after both loops finish, so
                // an exception in either loop leaves availability unset even though rows before
                // the failure are already saved.
                String datePurchased = jsonObject.getAsJsonObject("Book").get("datePurchased").getAsString();
                BooksOperations.setBookAvailability(selectedBook, datePurchased);

                return true;
            }
        });

    }
}
