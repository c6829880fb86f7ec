/*
 * Holds, in one mutable object, what is gathered while a book is prepared: the OPF path, the
 * current chapter, parsed spine and manifest entries, a section map, the latest activity history,
 * content info and the table of contents as HTML. Nothing is computed here. Each field is set and
 * read through a plain accessor, and every collection is stored and returned by reference.
 */
package ca.dalviro.android.model;

import java.util.ArrayList;
import java.util.HashMap;

public class PrepareBookModel {
    /**
     * The fields are package-private, so same-package code can read them without the getters.
     */
    String opfPath;
    /**
     * currentChapterId (String) and activeChapterId (int) are separate fields; neither setter
     * updates the other.
     */
    String currentChapterId;
    FileName fileName;
    int activeChapterId;
    /**
     * Holds whatever list was passed in, so the caller and this model share one list.
     */
    ArrayList<BookSpineContent> spineContentElements;
    ArrayList<BookManifestContent> manifestContentElements;
    /**
     * Maps a string key to a list of strings; changes made through the returned map also change
     * this model.
     */
    HashMap<String, ArrayList<String>> sections;
    EPubActivityHistories latestActivityHistory;
    HashMap<String, String> openBookContentInfo;
    /**
     * Holds the table of contents as one HTML string, separate from any tree form.
     */
    String TOCHtmlString;

    public FileName getFileName() {
        return fileName;
    }

    public void setFileName(FileName fileName) {
        this.fileName = fileName;
    }


    public ArrayList<BookSpineContent> getSpineContentElements() {
        return spineContentElements;
    }

    public void setSpineContentElements(ArrayList<BookSpineContent> spineContentElements) {
        this.spineContentElements = spineContentElements;
    }

    public ArrayList<BookManifestContent> getManifestContentElements() {
        return manifestContentElements;
    }

    public void setManifestContentElements(ArrayList<BookManifestContent> manifestContentElements) {
        this.manifestContentElements = manifestContentElements;
    }

    public HashMap<String, ArrayList<String>> getSections() {
        return sections;
    }

    public void setSections(HashMap<String, ArrayList<String>> sections) {
        this.sections = sections;
    }

    public EPubActivityHistories getLatestActivityHistory() {
        return latestActivityHistory;
    }

    public void setLatestActivityHistory(EPubActivityHistories latestActivityHistory) {
        this.latestActivityHistory = latestActivityHistory;
    }

    public String getOpfPath() {
        return opfPath;
    }

    public void setOpfPath(String opfPath) {
        this.opfPath = opfPath;
    }

    public String getCurrentChapterId() {
        return currentChapterId;
    }

    public void setCurrentChapterId(String currentChapterId) {
        this.currentChapterId = currentChapterId;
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

    public String getTOCHtmlString() {
        return TOCHtmlString;
    }

    public void setTOCHtmlString(String TOCHtmlString) {
        this.TOCHtmlString = TOCHtmlString;
    }
}
