/*
 * Contract for finding every match of a search word across a book's pages, delivering the list of
 * SearchResult hits through AllIndexesCallback.
 */
package ca.dalviro.android.search;

import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

public interface FindIndexesManager {

    void getAllIndexes(AllIndexesCallback allIndexesCallback, List<BookHtmlPages> fetchedHtmlPages, String searchString);

    interface AllIndexesCallback {
        void onAllIndexesLoaded(ArrayList<SearchResult> allSearchResults);
    }
}
