/*
 * Builds one sync round trip with the server as an Observable<Boolean>. sync checks the session
 * and local account, then gathers the user's markings and reading histories into a SyncDictionary
 * with the last and current sync times, and posts it. applyResult stores the returned markings and
 * histories, then updates the account's sync time. The emitted value is true only when the reply
 * has no errors and has been applied; network failures arrive as an error from the Observable.
 */
package ca.dalviro.android.utils.service;

import android.content.Context;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.AccountSyncModel;
import ca.dalviro.android.model.SyncDictionary;
import ca.dalviro.android.model.SyncEPub;
import ca.dalviro.android.model.SyncMarking;
import ca.dalviro.android.rest.RestClient;
import ca.dalviro.android.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * One sync exchange: uploads the account's local markings and reading histories, applies the
 * ones the server returns (changed since the last sync) and records the sync time. The work is
 * built on subscription, so a retry or repeat reads the database again. Logged out, or without a
 * local account row, it emits false and sends nothing.
 */
public class SyncProvider {

    public Observable<Boolean> sync() {
        // The session check and database reads below run on whichever thread subscribes.
        return Observable.defer(new Callable<ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> call() throws Exception {
                final Context context = CSA.getInstance();
                if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
                    return Observable.just(false);
                }
                AccountSyncModel account = SyncHelperMethods.fetchAccount(context);
                if (account == null) {
                    return Observable.just(false);
                }
                final int userId = CSA.getInstance().mSessionManager.getUserId();
                DatabaseHelper db = DatabaseHelper.getInstance(context);

                // This uses seconds precision in UTC with no zone suffix, unlike the millisecond
                // stamps BridgeCallHandler writes.
                SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

                SyncDictionary syncDictionary = new SyncDictionary();
                syncDictionary.setAccountApplicationId(CSA.getInstance().mSessionManager.getAccountApplicationId());
                syncDictionary.setAccount(account);
                syncDictionary.setLastSyncTimestamp(account.getTimestamp());
                syncDictionary.setCurrentSyncTimestamp(timeFormatter.format(new Date()));
                // Everything the ForSync queries return for this user goes out in one request.
                syncDictionary.setMarkings(SyncHelperMethods.convertCoreDataObjectToDictionary(db.getMarkingsForSync(userId)));
                syncDictionary.setEPubHistoryActivities(SyncHelperMethods.convertCoreDataObjectToDictionaryEPub(db.getEpubHistoriesForSync(userId)));

                // The reply is mapped to a Boolean and converted with toObservable, so one value
                // is emitted per subscription.
                return RestClient.getInstance().service.syncApp(syncDictionary)
                        .map(new Function<JsonObject, Boolean>() {
                            @Override
                            public Boolean apply(JsonObject response) {
                                // applyResult runs on the thread that delivers the reply, so the
                                // database writes happen there.
                                return applyResult(response, userId, context);
                            }
                        })
                        .toObservable();
            }
        });
    }

    /**
     * Stores what the server sent back; false, and the sync time left as it was, when the reply
     * reports errors.
     */
    private static boolean applyResult(JsonObject response, int userId, Context context) {
        JsonObject result = Utils.checkForErrors(response);
        if (result == null) {
            return false;
        }
        Gson gson = new Gson();
        JsonElement markings = result.get("Markings");
        // Each list is optional. A missing or non-array Markings entry skips that part without
        // failing the sync.
        if (markings != null && markings.isJsonArray()) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // SyncMarking objects rather than maps.
            List<SyncMarking> list = gson.fromJson(markings, new TypeToken<List<SyncMarking>>() {}.getType());
            // Markings are applied one at a time. An exception from one stops the rest and reaches
            // the subscriber as an error.
            for (SyncMarking marking : list) {
                SyncHelperMethods.createOrUpdateMarking(marking, context);
            }
        }
        JsonElement histories = result.get("EPubHistoryActivities");
        if (histories != null && histories.isJsonArray()) {
            List<SyncEPub> list = gson.fromJson(histories, new TypeToken<List<SyncEPub>>() {}.getType());
            for (SyncEPub history : list) {
                SyncHelperMethods.createOrUpdateEpubHistory(history, context);
            }
        }
        // The sync time is updated last, after both lists are stored, so a failure while applying
        // them leaves it unchanged.
        SyncHelperMethods.updateSyncTime(DatabaseHelper.getInstance(context).fetchAccountById(userId), context);
        return true;
    }
}
