/*
 * Runs a repeating sync loop from a started service. onStartCommand ends at once when logged out.
 * Otherwise it builds one chain that waits SYNC_PERIOD_SECONDS on an io thread and runs
 * SyncProvider.sync, and after an error or completion it subscribes again. Results arrive on the
 * main thread, where a logged-out session stops the service; onDestroy disposes the loop.
 */
package ca.dalviro.android.utils.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ca.dalviro.android.CSA;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Keeps the sync running while the user is logged in: a sync every SYNC_PERIOD_SECONDS, a failed
 * one being tried again at the next period. Stops itself once the user is logged out (logout
 * also stops it).
 */
public class SyncService extends Service {

    /**
     * The delay runs again before every attempt, counted from the end of the previous one. For
     * example, a sync that takes 5 seconds starts the next about 65 seconds after the previous
     * start.
     */
    static final long SYNC_PERIOD_SECONDS = 60;

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating a service that has nothing to do.
        if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while running keeps the one sync loop.
        if (compositeDisposable.size() == 0) {
            compositeDisposable.add(new SyncProvider().sync()
                    .delaySubscription(SYNC_PERIOD_SECONDS, TimeUnit.SECONDS, Schedulers.io())
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) {
                            // retry() resubscribes on every upstream error, so the errors never
                            // reach the observer; this is the only place they are logged.
                            Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "error SyncService");
                        }
                    })
                    .retry()
                    .repeat()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean success) {
                            if (!CSA.getInstance().mSessionManager.isLoggedIn()) {
                                stopSelf();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Timber.e(e);
                        }

                        @Override
                        public void onComplete() {

                        }
                    }));
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart,
        // with a null intent, goes through the same login check.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Disposing the loop cancels a pending delay, so no sync starts after the service is
        // destroyed.
        compositeDisposable.clear();
        super.onDestroy();
    }
}
