/*
 * Runs the first full synchronization as a foreground service with an ongoing notification. A
 * start intent with STARTFOREGROUND_ACTION marks sync as in progress in SyncPref, shows the
 * notification, and subscribes to SyncProvider.sync() on the io scheduler, observing results on
 * the main thread. Failures resubscribe after five seconds. An emitted value marks sync completed,
 * starts SyncService and stops this service. The subscription lives in compositeDisposable, so a
 * new start or onDestroy can dispose it. STOPFOREGROUND_ACTION stops the service without touching
 * SyncPref.
 */
package ca.dalviro.android.utils.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import ca.dalviro.android.BooksActivity;
import ca.dalviro.android.R;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class InitialSyncService extends Service {

    /**
     * Holds the running sync subscription and is null until the first start action. It is replaced
     * on each start action and cleared in onDestroy.
     */
    CompositeDisposable compositeDisposable;

    /**
     * Only the two Constants actions do anything. Any other action, or a null intent, falls
     * straight through to START_STICKY. A null intent is what the system delivers when it
     * recreates this sticky service, so such a restart starts no sync.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent;
        if (intent != null) {
            if (Objects.equals(intent.getAction(), Constants.ACTION.STARTFOREGROUND_ACTION)) {
                // A sync still running from an earlier start is disposed before the new one.
                if (compositeDisposable != null) compositeDisposable.clear();
                compositeDisposable = new CompositeDisposable();
                SyncProvider syncProvider = new SyncProvider();
                // The flag is set before the notification and the subscription, so readers of
                // SyncPref see in-progress for the whole run, retries included.
                SyncPref.INSTANCE.setSyncInProgress();
                notificationIntent = new Intent(this, BooksActivity.class);
                notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
                // Tapping the notification opens BooksActivity as the root of a fresh task,
                // because CLEAR_TASK together with NEW_TASK removes activities already in that
                // task.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = null;
                // Android 12 and later reject a PendingIntent without an explicit mutability flag;
                // older versions take flags 0.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                }

                // On Android 8 and later this needs the notification channel "Synchronization",
                // created here. Progress 0,0,true shows an indeterminate bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                            "Synchronization", "Synchronization", NotificationManager.IMPORTANCE_LOW));
                }
                Notification notification = new NotificationCompat.Builder(this, "Synchronization")
                        .setContentTitle("Synchronization")
                        .setTicker("Synchronization")
                        .setContentText("Sync is in progress...")
                        .setSmallIcon(R.drawable.csa_main_logo)
                        .setProgress(0,0,true)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true).build();

                // Promotes the service to the foreground under the id from Constants;
                // stopForeground(true) later removes this same notification.
                startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);

                Disposable disposable = syncProvider.sync()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .retryWhen(new Function<Observable<Throwable>, ObservableSource<?>>() {
                            @Override
                            public ObservableSource<?> apply(Observable<Throwable> throwableObservable) throws Exception {
                                return throwableObservable.delay(5, TimeUnit.SECONDS);
                            }
                        })
                        .subscribeWith(new DisposableObserver<Boolean>() {
                            @Override
                            public void onNext(Boolean aBoolean) {
                                Timber.d("onNext");
                                SyncPref.INSTANCE.setSyncCompleted();
                                Intent serviceIntent = new Intent(InitialSyncService.this.getApplicationContext(), SyncService.class);
                                startService(serviceIntent);
                                stopForeground(true);
                                stopSelf();
                            }

                            @Override
                            public void onError(Throwable e) {
                                String errorMessage = e != null && e.getMessage() != null ? e.getMessage() : "error InitialSync";
                                Timber.e(errorMessage);
                            }

                            @Override
                            public void onComplete() {

                            }
                        });

                // Registered so that a later start action or onDestroy can dispose the
                // subscription.
                compositeDisposable.add(disposable);

            } else if (Objects.equals(intent.getAction(), Constants.ACTION.STOPFOREGROUND_ACTION)) {
                Timber.i("Received Stop Foreground Intent");
                stopForeground(true);
                stopSelf();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, with the
        // null-intent case handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (compositeDisposable != null)
            compositeDisposable.clear();
        super.onDestroy();
    }
}
