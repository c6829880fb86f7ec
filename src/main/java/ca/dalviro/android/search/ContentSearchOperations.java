/*
 * Static search helpers. findIndexes lists each case-insensitive match start in a text, and
 * allIndexes runs it over every page's body text to build one SearchResult per hit.
 * surroundingTextWithSpanNotes wraps one hit in a notes link span.
 */
package ca.dalviro.android.search;

import ca.dalviro.android.model.BookHtmlPages;
import ca.dalviro.android.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class ContentSearchOperations {

    public static ArrayList<Integer> findIndexes(String word, String text) {
        ArrayList<Integer> indexes = new ArrayList<Integer>();

        String search = word.toLowerCase();

        // an empty search word would match at every position forever
        if (search.isEmpty()) {
            return indexes;
        }

        if (null != text) {
            // Offsets come from the lowercased copy, so they line up with the original text only
            // where lowercasing keeps the length unchanged.
            String stringTolower = text.toLowerCase();

            int index = -1;
            while (true) {
                // Restarting at index + 1 also finds overlapping hits: "aa" in "aaa" gives 0, then
                // 1, then -1, which ends the loop.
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

    public static ArrayList<SearchResult> allIndexes(List<BookHtmlPages> fetchedHtmlPages, String searchString) {

        ArrayList<SearchResult> allIndexes = new ArrayList<>();

        // Results keep page order, and within a page they keep ascending offset order.
        for (BookHtmlPages page : fetchedHtmlPages) {
            ArrayList<Integer> arrIndex = findIndexes(searchString, page.getBodyContentWithout());
            for (Integer arr : arrIndex) {
                SearchResult searchResult = new SearchResult();
                searchResult.setBhp(page);
                searchResult.setIndex(arr);
                allIndexes.add(searchResult);
            }
        }

        return allIndexes;
    }

    public static String surroundingTextWithSpanNotes(String text, String searchString, String fileName, int index, String syncGuid) {
        // index through index + searchString.length() must lie inside text, or substring throws.
        // For example, "a word" with "word" at 2 becomes "a " followed by the span wrapping
        // "word".
        String textWithSpan = text.substring(0, index) +
                "<span class='searchindicator notesLink'><a class='notesLink csa-active-toc-link' id='" + syncGuid + "' href='" +
                fileName + "'>" +
                text.substring(index, index + searchString.length()) + "</a></span>" +
                text.substring(index + searchString.length());
        return textWithSpan;
    }


}
