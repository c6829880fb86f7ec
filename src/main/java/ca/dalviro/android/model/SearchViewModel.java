/*
 * Groups what search needs about an open book: the book, its non-linear links, its table of
 * contents as TreeItem nodes and a ShowBookWithHtmlPage object. All fields are mutable and default
 * to null.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;

public class SearchViewModel {
    private Books openBook;
    private ArrayList<String> nonLinearLinks;
    /**
     * Top-level TreeItem nodes; deeper levels hang from each node's own children list.
     */
    private ArrayList<TreeItem> tocArray;

    public Books getOpenBook() {
        return openBook;
    }
    public void setOpenBook(Books openBook) {
        this.openBook = openBook;
    }
    public ArrayList<String> getNonLinearLinks() {
        return nonLinearLinks;
    }
    public void setNonLinearLinks(ArrayList<String> nonLinearLinks) {
        this.nonLinearLinks = nonLinearLinks;
    }


    /**
     * Declared below the accessors above, but it is an ordinary instance field like the rest.
     */
    private ShowBookWithHtmlPage initCSADictionary;

    public ShowBookWithHtmlPage getInitCSADictionary() {
        return initCSADictionary;
    }

    public void setInitCSADictionary(ShowBookWithHtmlPage initCSADictionary) {
        this.initCSADictionary = initCSADictionary;
    }

    public  ArrayList<TreeItem> getTocArray() {
        return tocArray;
    }
    public void setTocArray(ArrayList<TreeItem> tocArray) {
        this.tocArray = tocArray;
    }
}
