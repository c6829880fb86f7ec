/*
 * Turns precomputed match offsets into one JSON search result on an io thread and hands it to the
 * callback on the main thread. loadSearchResults wraps prepareSearchResults in a Single and adds
 * the subscription to the shared CompositeDisposable, which forceStopSearching clears. For each
 * hit, prepareSearchResults cuts a window of up to 50 characters before the match, wraps the match
 * in a link span, and files it as a popup item or a page item. When notes are included, matching
 * note texts are added the same way. The lists are then packed into a SearchDictionary and
 * serialized with Gson.
 */
package ca.dalviro.android.search;

import android.text.Html;

import ca.dalviro.android.CSA;
import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.LinearSearchItems;
import ca.dalviro.android.model.Markings;
import ca.dalviro.android.model.SearchDictionary;
import ca.dalviro.android.model.SearchNoteDictionary;
import ca.dalviro.android.model.SearchResult;
import ca.dalviro.android.model.SearchViewModel;
import ca.dalviro.android.model.TreeItem;
import ca.dalviro.android.utils.HtmlParser;

import com.google.gson.Gson;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * Builds the global search JSON. popupItems, pageItems and resultStrings are fields, so they
 * build up across loadSearchResults calls until forceStopSearching replaces them.
 */
public class ContentSearchProvider implements ContentSearchManager {

    /**
     * Supplied by the caller. Every search subscription is added to it, so clearing or disposing
     * it elsewhere also stops delivery.
     */
    private CompositeDisposable compositeDisposable;

    public ContentSearchProvider(CompositeDisposable compositeDisposable) {
        this.compositeDisposable = compositeDisposable;
    }

    private ArrayList<LinearSearchItems> popupItems = new ArrayList<>();
    private ArrayList<LinearSearchItems> pageItems = new ArrayList<>();
    /**
     * Emptied at the start of each notes pass in prepareSearchResults.
     */
    private ArrayList<SearchNoteDictionary> notes = new ArrayList<>();

    /**
     * Holds every snippet already emitted. A later snippet with identical text is skipped, and
     * this check also spans calls.
     */
    private ArrayList<String> resultStrings = new ArrayList<>();

    @Override
    public void loadSearchResults(final SearchResultsCallback searchResultsCallback,
                                  final String searchString, final boolean includedNotes,
                                  final List<SearchResult> allIndexes,
                                  final SearchViewModel searchViewModel,
                                  final List<Markings> notesFetched) {

        // subscribeOn runs the work on an io thread, and observeOn delivers onSuccess on the main
        // thread.
        compositeDisposable.add(prepareSearchResultsSingle(searchString,
                includedNotes,
                allIndexes,
                searchViewModel,
                notesFetched)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<String>() {

                    @Override
                    public void onSuccess(String searchJson) {
                        searchResultsCallback.onSearchResultsFinished(searchJson);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged and the callback is never called, so a caller
                        // waiting for a result receives nothing.
                        Timber.e(e != null && e.getMessage() != null ? e.getMessage() : "failed to get message");
                    }
                }));
    }

    @Override
    public void forceStopSearching() {
        Timber.d("forceStopSearching");

        if (compositeDisposable != null) {
            // clear disposes the current subscriptions but, unlike dispose, leaves the container
            // usable for later searches.
            compositeDisposable.clear();

            // New lists rather than clearing the old ones, which a search still running on an io
            // thread may be reading or filling.
            popupItems = new ArrayList<>();
            pageItems = new ArrayList<>();
            notes = new ArrayList<>();
            resultStrings = new ArrayList<>();
        }
    }

    private Single<String> prepareSearchResultsSingle(final String searchString,
                                                      final boolean includedNotes,
                                                      final List<SearchResult> allIndexes,
                                                      final SearchViewModel searchViewModel,
                                                      final List<Markings> notesFetched) {

        // fromCallable defers the work until subscription, and any exception thrown from call
        // arrives as onError.
        return Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {

                return prepareSearchResults(searchString,
                        includedNotes,
                        allIndexes,
                        searchViewModel,
                        notesFetched);
            }
        });
    }

    private String prepareSearchResults(final String searchString, final boolean includeNotes,
                                        final List<SearchResult> allIndexes,
                                        SearchViewModel searchViewModel,
                                        final List<Markings> notesFetched) {

        if (allIndexes.size() > 0) {

            for (int i = 0; i < allIndexes.size(); i++) {
                BookHtmlPages bhp = allIndexes.get(i).getBhp();
                try {
                    int matchIndex = allIndexes.get(i).getIndex();
                    // The exact file name decides the bucket: pages listed as non-linear links go
                    // to popupItems, all others to pageItems.
                    boolean isNonLinear = searchViewModel.getNonLinearLinks().contains(bhp.getFileName());

                    // Window example: a match at 30 with a 4-letter word gives start 0 and 104
                    // chars. On an 80-char page the count is cut to 80, and the match sits at 30
                    // in the snippet.
                    int startPosition = matchIndex - 50;
                    if (startPosition < 0) {
                        startPosition = 0;
                    }

                    int numberOfChars = 100 + searchString.length();

                    // Clamps the window so it ends at the page's end instead of running past it.
                    if (startPosition + numberOfChars > bhp.getBodyContentWithout().length()) {
                        numberOfChars = bhp.getBodyContentWithout().length() - startPosition;
                    }

                    String snippet = bhp.getBodyContentWithout().substring(startPosition, startPosition + numberOfChars);

                    if (snippet.length() > 0) {
                        // matchIndex - startPosition turns the page offset into an offset inside the
                        // snippet.
                        snippet = surroundingTextWithSpan(snippet, searchString, bhp.getFileName(), matchIndex - startPosition);
                        // Duplicate snippets are dropped before they are filed, so identical
                        // windows from different hits appear once.
                        if (!resultStrings.contains(snippet)) {

                            resultStrings.add(snippet);

                            String chapterName = "";
                            // pages listed as non-linear links go to the popup array
                            if (isNonLinear) {
                                // With no heading found, the chapter name stays empty. Otherwise
                                // Html.fromHtml strips the heading's markup down to plain text.
                                if (getTag(bhp.getBodyContent()) == null) {
                                    chapterName = "";
                                } else {
                                    chapterName = Html.fromHtml(getTag(bhp.getBodyContent())).toString();
                                }

                                LinearSearchItems lsi = new LinearSearchItems(String.valueOf(bhp.getBookHtmlPageId()),
                                        snippet, chapterName);
                                // Popup items are kept once per chapter name, so only the first
                                // hit in each chapter is listed.
                                boolean contains = false;
                                for (LinearSearchItems lti : popupItems) {
                                    if (lti.getChapterName().equals(chapterName)) {
                                        contains = true;
                                        break;
                                    }
                                }
                                if (!contains) {
                                    popupItems.add(lsi);
                                }
                            } else {
                                String tocTitle = "";
                                // Takes the title of the first TOC entry whose href equals the
                                // file name exactly. If no entry matches, the page's first heading
                                // is used.
                                for (TreeItem tocTI : searchViewModel.getTocArray()) {
                                    if (tocTI.getHrefValue().equals(bhp.getFileName())) {
                                        tocTitle = tocTI.getTitle();
                                        break;
                                    }
                                }

                                if (tocTitle.length() == 0) {
                                    if (getTag(bhp.getBodyContent()) == null) {
                                        chapterName = "";
                                    } else {
                                        chapterName = Html.fromHtml(getTag(bhp.getBodyContent())).toString();
                                    }
                                } else {
                                    chapterName = tocTitle;
                                }

                                // Page items have no per-chapter check, so every unique snippet in
                                // a chapter is listed.
                                pageItems.add(new LinearSearchItems(String.valueOf(bhp.getBookHtmlPageId()),
                                        snippet, chapterName));
                            }
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    // A StringIndexOutOfBoundsException from substring ends up here. That hit is
                    // dropped and the loop continues with the next one.
                    e.fillInStackTrace();
                }
            }
        }

        // Only notes is cleared per call. popupItems and pageItems keep what earlier calls added.
        notes.clear();
        if (includeNotes) {
            if (notesFetched != null && notesFetched.size() > 0) {
                for (Markings m : notesFetched) {

                    String note = m.getNote();
                    // Every hit inside a note becomes its own entry, with no duplicate check.
                    ArrayList<Integer> arrIndex = findIndexes(searchString, note);
                    for (int idx : arrIndex) {
                        // An offset from the lowercased note can run past the note (a letter may
                        // lowercase to two chars); that hit is skipped.
                        if (idx + searchString.length() > note.length()) continue;
                        int startPosition = idx - 50;
                        if (startPosition < 0) {
                            startPosition = 0;
                        }

                        // Uses the same window rule as pages: up to 50 characters before the hit,
                        // clamped at the note's end.
                        int numberOfChars = 100 + searchString.length();
                        SearchNoteDictionary snd = new SearchNoteDictionary();

                        if (startPosition + numberOfChars > note.length()) {
                            numberOfChars = note.length() - startPosition;
                        }

                        String snippet = note.substring(startPosition, startPosition + numberOfChars);
                        int newIndex = idx - startPosition;
                        // The link's href is the note's chapter id and its id is the note's sync
                        // guid.
                        snippet = surroundingTextWithSpanNotes(snippet, searchString,
                                m.getChapterId(), newIndex, m.getSyncGuid());
                        snd.setStringText(snippet);
                        snd.setSyncGuid(m.getSyncGuid());
                        snd.setChapterName(m.getChapter());
                        notes.add(snd);
                    }
                }
            }
        }

        SearchDictionary sd = new SearchDictionary();

        // Popup items, notes, page items and the include flag are all carried in the one
        // dictionary that Gson serializes.
        sd.setPopupArray(popupItems);
        sd.setNotes(notes);
        sd.setBookHtmlPages(pageItems);
        sd.setIncludeNotes(includeNotes);

        Timber.d("GlobalSearchActivity linearArray size %s ,notes size %s , nonLinearArray size %s",
                popupItems.size(), notes.size(), pageItems.size());

        // Only the exact string en-US gives 0. Every other language value gives 1.
        if (CSA.getInstance().mSessionManager.getLanguage().equals("en-US")) {
            sd.setCurrentLanguage(0);
        } else {
            sd.setCurrentLanguage(1);
        }

        return new Gson().toJson(sd);
    }

    /**
     * Same rule as ContentSearchOperations.findIndexes: case-insensitive, overlapping hits, and an
     * empty list for an empty word or a null text.
     */
    private ArrayList<Integer> findIndexes(String word, String text) {
        ArrayList<Integer> indexes = new ArrayList<>();

        String search = word.toLowerCase();

        // an empty search word would match at every position forever
        if (search.isEmpty()) {
            return indexes;
        }

        if (null != text) {
            String stringTolower = text.toLowerCase();

            int index = -1;
            while (true) {
                index = stringTolower.indexOf(search, index + 1);
                if (index == -1) {
                    break;
                } else {
                    indexes.add(index);
                }
            }
            return indexes;
        } else {
            return indexes;
        }
    }

    /**
     * The matched text is taken from text itself, so the original casing is kept inside the link.
     * For example, "a Word here" with index 2 wraps "Word".
     */
    private String surroundingTextWithSpan(String text, String searchString, String fileName, int index) {
        String textWithSpan = text.substring(0, index) +
                "<span class='searchindicator'><a href='" +
                fileName + "'>" +
                text.substring(index, index + searchString.length()) + "</a></span>" +
                text.substring(index + searchString.length(), text.length());
        return textWithSpan;
    }

    /**
     * Tries h1 through h6 in order and returns the first element's value from the first level that
     * has one. Returns null when the html has no heading at all.
     */
    private String getTag(String html) {
        HtmlParser htmlParser = new HtmlParser();

        ArrayList<String> hArr = htmlParser.getTagValue("h1", html);
        if (hArr.size() > 0) {
            return htmlParser.getTagValue("h1", html).get(0);
        } else {
            hArr = htmlParser.getTagValue("h2", html);
            if (hArr.size() > 0) {
                return htmlParser.getTagValue("h2", html).get(0);
            } else {
                hArr = htmlParser.getTagValue("h3", html);
                if (hArr.size() > 0) {
                    return htmlParser.getTagValue("h3", html).get(0);
                } else {
                    hArr = htmlParser.getTagValue("h4", html);
                    if (hArr.size() > 0) {
                        return htmlParser.getTagValue("h4", html).get(0);
                    } else {
                        hArr = htmlParser.getTagValue("h5", html);
                        if (hArr.size() > 0) {
                            return htmlParser.getTagValue("h5", html).get(0);
                        } else {
                            hArr = htmlParser.getTagValue("h6", html);
                            if (hArr.size() > 0) {
                                return htmlParser.getTagValue("h6", html).get(0);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Same wrapping as surroundingTextWithSpan, but it adds the notesLink classes and uses
     * syncGuid as the link's id.
     */
    private String surroundingTextWithSpanNotes(String text,
                                                String searchString,
                                                String fileName,
                                                int index,
                                                String syncGuid) {
        return text.substring(0, index) +
                "<span class='searchindicator notesLink'><a class='notesLink csa-active-toc-link' id='" + syncGuid + "' href='" +
                fileName + "'>" +
                text.substring(index, index + searchString.length()) + "</a></span>" +
                text.substring(index + searchString.length());
    }
}
