/*
 * Holds the inputs for one search as mutable fields: two lists of LinearSearchItems, a list of
 * note entries, a language code and a flag for whether notes are included. Accessors only store
 * and return references.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;

public class SearchDictionary {
    /**
     * bookHtmlPages and popupArray share an element type but are kept as separate lists.
     */
    private ArrayList<LinearSearchItems> bookHtmlPages;
    private ArrayList<LinearSearchItems> popupArray;
    private ArrayList<SearchNoteDictionary> notes;
    /**
     * Int code with no range check; it stays 0 unless set.
     */
    private int CurrentLanguage;
    /**
     * Defaults to false. The notes list is stored whatever this flag says.
     */
    private boolean includeNotes;

    public int getCurrentLanguage() {
        return CurrentLanguage;
    }

    public void setCurrentLanguage(int currentLanguage) {
        CurrentLanguage = currentLanguage;
    }

    public ArrayList<LinearSearchItems> getPopupArray() {
        return popupArray;
    }
    public void setPopupArray(ArrayList<LinearSearchItems> popupArray) {
        this.popupArray = popupArray;
    }
    public ArrayList<SearchNoteDictionary> getNotes() {
        return notes;
    }
    public void setNotes(ArrayList<SearchNoteDictionary> notes) {
        this.notes = notes;
    }
    public ArrayList<LinearSearchItems> getBookHtmlPages() {
        return bookHtmlPages;
    }
    public void setBookHtmlPages(ArrayList<LinearSearchItems> bookHtmlPages) {
        this.bookHtmlPages = bookHtmlPages;
    }

    public boolean isIncludeNotes() {
        return includeNotes;
    }

    public void setIncludeNotes(boolean includeNotes) {
        this.includeNotes = includeNotes;
    }
}
