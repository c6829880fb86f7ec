package ca.dalviro.android.search;

import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.TreeItem;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentChaptersProvider implements ContentChaptersManager {

    @Override
    public void loadChapters(final ChaptersCallback chaptersCallback, final String tocElement, final Books book) {
        // A new single-thread executor is made per call. shutdown() after execute() lets the
        // queued task finish, and then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        //background thread
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // Each load keeps its own list, so overlapping loads do not share one.
                ArrayList<TreeItem> treeItems = ContentChaptersOperations.extractTocTree(tocElement, book);

                //callback runs on the background thread
                chaptersCallback.onLoadChaptersFinished(treeItems);
            }
        });

        executor.shutdown();
    }
}
