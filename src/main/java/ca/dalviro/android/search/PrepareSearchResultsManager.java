/*
 * Declares the contract for a search that collects every hit of one word in a fetched chapter page
 * and in the pages it links to, then hands the whole list to a callback in a single call.
 */
package ca.dalviro.android.search;

import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.TreeItem;

import java.util.ArrayList;

public interface PrepareSearchResultsManager {

    void loadAllResults(AllSearchResultsCallback callback,
                        BookHtmlPages fetchedBookHtmlPages,
                        String searchWord,
                        SearchViewModel searchViewModel,
                        ArrayList<TreeItem> treeItems,
                        int currentTocPosition);

    interface AllSearchResultsCallback {
        void onAllSearchObjectsLoaded(ArrayList<SearchResult> allSearchResults);
    }
}
