/*
 * Searches for a word in a fetched chapter and in the non-linear pages that the chapter links to,
 * off the main thread. The combined hits go to a callback on the main thread. loadAllResults wraps
 * the synchronous search in a Single and registers its observer in the shared CompositeDisposable,
 * so forceStopSearching can cancel pending searches. The search first records hits in the chapter
 * body, then picks the part of the chapter to scan for links, and last loads and searches each
 * qualifying linked page from the database.
 */
package ca.dalviro.android.search;

import ca.dalviro.android.CSA;
import ca.dalviro.android.db.DatabaseHelper;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.HtmlParser;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class PrepareSearchResultsProvider implements PrepareSearchResultsManager {

    /**
     * Supplied by the caller and possibly shared. Every search observer is added here, so clearing
     * it stops them along with anything else it holds.
     */
    private CompositeDisposable compositeDisposable;

    public PrepareSearchResultsProvider(CompositeDisposable compositeDisposable) {
        this.compositeDisposable = compositeDisposable;
    }

    @Override
    public void loadAllResults(AllSearchResultsCallback callback,
                               BookHtmlPages fetchedBookHtmlPages,
                               String searchWord,
                               SearchViewModel searchViewModel,
                               ArrayList<TreeItem> treeItems,
                               int currentTocPosition) {

        // The work runs on the io scheduler because it reads the database. Results are observed on
        // the main thread, and on success the callback gets the full list in one call.
        DisposableSingleObserver<ArrayList<SearchResult>> disposableSingleObserver =
                getAllSearchResultsSingle(fetchedBookHtmlPages, searchWord, searchViewModel, treeItems, currentTocPosition)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ArrayList<SearchResult>>() {
                    @Override
                    public void onSuccess(ArrayList<SearchResult> searchResultsList) {
                        callback.onAllSearchObjectsLoaded(searchResultsList);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure the callback is never called. Only the error text, or a fixed
                        // message when there is none, is logged.
                        String message = "failed to get message";
                        if (e != null && e.getMessage() != null) {
                            message = e.getMessage();
                        }
                        Timber.e(message);
                    }
            });
        compositeDisposable.add(disposableSingleObserver);
    }

    public void forceStopSearching() {
        Timber.d("forceStopSearching");
        if (compositeDisposable != null) {
            // clear disposes every registered search, so its callbacks no longer fire, but it
            // leaves the composite usable for later loadAllResults calls. After dispose, anything
            // added later would be disposed at once.
            compositeDisposable.clear();
        }
    }

    private Single<ArrayList<SearchResult>> getAllSearchResultsSingle(final BookHtmlPages fetchedBookHtmlPages,
                                                                      final String searchWord,
                                                                      final SearchViewModel searchViewModel,
                                                                      final ArrayList<TreeItem> treeItems,
                                                                      final int currentTocPosition) {

        // fromCallable defers the search until subscription, so it runs on the scheduler chosen in
        // loadAllResults, and any thrown exception becomes an onError signal.
        return Single.fromCallable(new Callable<ArrayList<SearchResult>>() {
            @Override
            public ArrayList<SearchResult> call() throws Exception {
                return getAllSearchResults(fetchedBookHtmlPages, searchWord, searchViewModel, treeItems, currentTocPosition);
            }
        });
    }

    private ArrayList<SearchResult> getAllSearchResults(BookHtmlPages fetchedBookHtmlPages,
                                                        String searchWord,
                                                        SearchViewModel searchViewModel,
                                                        ArrayList<TreeItem> treeItems,
                                                        int currentTocPosition) {

        // Each call collects its hits in a list of its own, which its callback receives, so
        // neither another search nor forceStopSearching touches that list.
        ArrayList<SearchResult> allSearchResults = new ArrayList<>();
        // Hit offsets come from this page's body text. Each offset becomes one result tied to this
        // page, in the order findIndexes returns them.
        for (Integer index : ContentSearchOperations.findIndexes(searchWord, fetchedBookHtmlPages.getBodyContentWithout())) {
            SearchResult searchResult = new SearchResult();
            searchResult.setBhp(fetchedBookHtmlPages);
            searchResult.setIndex(index);
            allSearchResults.add(searchResult);
        }

        String linksContent = "";
        // currentTocPosition is one-based, so entry currentTocPosition - 1 is the current one.
        // This lookup sits outside the try, so an out-of-range position fails the whole search
        // through onError. A top-level entry (depth 0) scans its whole page content for links.
        if (treeItems.get(currentTocPosition - 1).getDepth() == 0) {
            linksContent = fetchedBookHtmlPages.getContent();

        } else {

            // Any index failure below is caught and leaves linksContent empty, so no linked pages
            // are searched. Examples are no TOC entry after the current one, a title missing from
            // the content (indexOf gives -1), or the next title coming before the current one.
            try {
            if (fetchedBookHtmlPages.getContent() == null || fetchedBookHtmlPages.getContent().equals("")) {
                linksContent = "";
            } else {

                // The next entry is the one after the current entry in the view model's full TOC
                // list, not in treeItems.
                TreeItem nextTocItem = searchViewModel.getTocArray()
                        .get(searchViewModel.getTocArray()
                                .indexOf(treeItems.get(currentTocPosition - 1)) + 1);

                    // content between the current TOC entry's title and the next entry's title
                    linksContent = fetchedBookHtmlPages.getContent().substring(
                            fetchedBookHtmlPages.getContent().indexOf(
                                    treeItems.get(currentTocPosition - 1).getTitle()),
                            fetchedBookHtmlPages.getContent().indexOf(
                                    nextTocItem.getTitle()));
                }


            } catch (IndexOutOfBoundsException ex) {
            }
        }
        // get links
        HtmlParser htmlParser = new HtmlParser();
        ArrayList<String> allLinks = new ArrayList<>();

        // Only hrefs of a elements that the view model lists as non-linear links are kept. Each is
        // kept once, in first-seen order.
        for (String aHref : htmlParser.allHrefValues(linksContent, "a")) {
            if (searchViewModel.getNonLinearLinks().contains(aHref) && !allLinks.contains(aHref)) {
                allLinks.add(aHref);
            }
        }

        if (allLinks.size() > 0) {
            for (String nHref : allLinks) {

                // Each kept link is looked up as a stored page of the open book, and a null result
                // skips that link. Hits from found pages are appended after the chapter's own hits
                // and tied to the linked page.
                BookHtmlPages bookHtmlPages = DatabaseHelper.getInstance(CSA.getInstance()).fetchBookHtmlPagesByBookIdAndChapterName(
                        searchViewModel.getOpenBook().getBooksId(),
                        searchWord,
                        nHref
                );

                if (bookHtmlPages != null) {
                    ArrayList<Integer> indexes = ContentSearchOperations.findIndexes(searchWord, bookHtmlPages.getBodyContentWithout());
                    for (int index : indexes) {
                        SearchResult searchResult = new SearchResult();

                        searchResult.setBhp(bookHtmlPages);
                        searchResult.setIndex(index);
                        allSearchResults.add(searchResult);
                    }
                }
            }
        }
        return allSearchResults;
    }
}
