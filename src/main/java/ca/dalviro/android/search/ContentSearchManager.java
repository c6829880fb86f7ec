/*
 * Contract for running a book search and returning its result as one string through
 * SearchResultsCallback. It also offers a call that stops any searches still in progress.
 */
package ca.dalviro.android.search;

import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;

import java.util.List;

public interface ContentSearchManager {

    interface SearchResultsCallback {
        void onSearchResultsFinished(String details);
    }

    void loadSearchResults(SearchResultsCallback searchResultsCallback, String searchString, boolean included, List<SearchResult> allIndexes, SearchViewModel searchViewModel, List<Markings> notesFetched);

    void forceStopSearching();
}
