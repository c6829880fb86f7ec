/*
 * Downloads a list of image URLs on an io thread into numbered files under the app's external
 * files folder, then stops the service. onStartCommand reads the extras, builds the target folder
 * and runs download inside a Completable. Both its success path and its error path call stopSelf
 * with this start's id. A failed HTTP reply skips that one image, while an IOException ends the
 * whole run. onDestroy clears the disposable, which disposes any download still running.
 */
package ca.dalviro.android.utils.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;
import timber.log.Timber;

/**
 * Downloads the images named by the extra downloadUrls, one after another, into
 * <externalFilesDir>/CSA/<type> (type "category" from HomeActivity). Each file name starts with
 * the zero-padded position of its URL, so the files sort in the order of the saved names.
 */
public class DownloadCategoriesImagesService extends Service {

    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // With no extras there is no URL list, so this start ends at once.
        if (intent == null || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final ArrayList<String> downloadUrls = intent.getExtras().getStringArrayList("downloadUrls");
        // The type defaults to "category", so a start without it writes into CSA/category.
        final File directory = new File(getExternalFilesDir(null) + File.separator + "CSA"
                + File.separator + intent.getExtras().getString("type", "category"));

        compositeDisposable.add(Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                download(downloadUrls, directory);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                    @Override
                    public void run() {
                        // stopSelf(startId) stops the service only if this was the latest start,
                        // so a newer start's download keeps it alive.
                        stopSelf(startId);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Timber.e(throwable);
                        stopSelf(startId);
                    }
                }));
        return START_NOT_STICKY;
    }

    private static void download(ArrayList<String> downloadUrls, File directory) throws IOException {
        if (downloadUrls == null) {
            return;
        }
        // mkdirs also fails when the path exists as a plain file. The IOException reaches the
        // error consumer, which logs it and stops.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        OkHttpClient client = new OkHttpClient();
        for (int i = 0; i < downloadUrls.size(); i++) {
            String url = downloadUrls.get(i);
            String name = Uri.parse(url).getLastPathSegment();
            // %03d pads the index: index 7 with last segment cat.png gives 007_cat.png, and from
            // index 1000 on the prefix has four digits. A URL without a path segment uses the name
            // image.
            File file = new File(directory, String.format(Locale.US, "%03d_%s", i, name != null ? name : "image"));
            // try-with-resources closes each Response, on the continue path as well.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    Timber.e("Category image %s: HTTP %d", url, response.code());
                    // A non-success code is logged and skipped, so later images still download. An
                    // IOException from execute or from the write ends the loop.
                    continue;
                }
                // An existing file of the same name is overwritten.
                try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                    sink.writeAll(response.body().source());
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        compositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
