/*
 * Runs ContentSearchOperations.allIndexes on a new single-thread executor and posts the result to
 * the main looper, so the callback always runs on the UI thread.
 */
package ca.dalviro.android.search;

import android.os.Handler;
import android.os.Looper;

import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FindIndexesProvider implements FindIndexesManager {

    @Override
    public void getAllIndexes(final AllIndexesCallback allIndexesCallback, final List<BookHtmlPages> fetchedHtmlPages, final String searchWord) {
        // Each call gets its own executor. Calling shutdown right after execute lets the queued
        // task finish and the thread end, without blocking the caller.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        //background thread
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // fetchedHtmlPages is read on the background thread, so the caller should leave it
                // unchanged until the callback fires.
                final ArrayList<SearchResult> allSearchResults = ContentSearchOperations.allIndexes(fetchedHtmlPages, searchWord);

                //UI thread

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        allIndexesCallback.onAllIndexesLoaded(allSearchResults);
                    }
                });
            }
        });

        executor.shutdown();
    }
}
