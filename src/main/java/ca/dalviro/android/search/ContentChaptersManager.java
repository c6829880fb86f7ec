/*
 * Contract for loading a book's chapter list from a table-of-contents string and handing the
 * TreeItem list to a ChaptersCallback.
 */
package ca.dalviro.android.search;

import ca.dalviro.android.model.Books;
import ca.dalviro.android.model.TreeItem;

import java.util.ArrayList;

public interface ContentChaptersManager {

    interface ChaptersCallback {
        void onLoadChaptersFinished(ArrayList<TreeItem> treeItems);
    }

    void loadChapters(ChaptersCallback chaptersCallback, String tocElement, Books book);
}
