/*
 * Aggregates the parsed state of one opened book in a single object that callers pass around. It
 * holds the table of contents, the spine and manifest lists, a section map, the latest history
 * entry, the OPF path and the active chapter id. The fields are package-private and have no
 * initialisers, so the lists and maps stay null until a setter stores them. Getters return the
 * stored collections themselves, so changes a caller makes to them are visible to every other
 * holder of this object.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;
import java.util.HashMap;

public class BookContent {
    String toc;
    FileName fileName;
    Books book;
    ArrayList<BookSpineContent> bookSpineContents;
    ArrayList<BookManifestContent> bookManifestContents;
    /**
     * Maps each key to a list of strings; when no list exists for a key, get returns null rather
     * than an empty list.
     */
    HashMap<String, ArrayList<String>> sections;
    EPubActivityHistories latestHistory;
    String opfPath;
    /**
     * An int, so it reads 0 until setActiveChapterId is called.
     */
    int activeChapterId;
    HashMap<String, String> openBookContentInfo;

    public String getToc() {
        return toc;
    }

    public void setToc(String toc) {
        this.toc = toc;
    }

    public FileName getFileName() {
        return fileName;
    }

    public void setFileName(FileName fileName) {
        this.fileName = fileName;
    }

    public Books getBook() {
        return book;
    }

    public void setBook(Books book) {
        this.book = book;
    }

    public ArrayList<BookSpineContent> getBookSpineContents() {
        return bookSpineContents;
    }

    public void setBookSpineContents(ArrayList<BookSpineContent> bookSpineContents) {
        this.bookSpineContents = bookSpineContents;
    }

    public ArrayList<BookManifestContent> getBookManifestContents() {
        return bookManifestContents;
    }

    public void setBookManifestContents(ArrayList<BookManifestContent> bookManifestContents) {
        this.bookManifestContents = bookManifestContents;
    }

    /**
     * Returns the live map rather than a copy.
     */
    public HashMap<String, ArrayList<String>> getSections() {
        return sections;
    }

    public void setSections(HashMap<String, ArrayList<String>> sections) {
        this.sections = sections;
    }

    public EPubActivityHistories getLatestHistory() {
        return latestHistory;
    }

    public void setLatestHistory(EPubActivityHistories latestHistory) {
        this.latestHistory = latestHistory;
    }

    public String getOpfPath() {
        return opfPath;
    }

    public void setOpfPath(String opfPath) {
        this.opfPath = opfPath;
    }

    public int getActiveChapterId() {
        return activeChapterId;
    }

    public void setActiveChapterId(int activeChapterId) {
        this.activeChapterId = activeChapterId;
    }

    public HashMap<String, String> getOpenBookContentInfo() {
        return openBookContentInfo;
    }

    public void setOpenBookContentInfo(HashMap<String, String> openBookContentInfo) {
        this.openBookContentInfo = openBookContentInfo;
    }
}
