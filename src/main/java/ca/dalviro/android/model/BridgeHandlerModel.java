/*
 * Mutable holder that carries a book id, a data string, current and target chapter ids, an
 * old-version flag and a list of Markings, with plain getters and setters and no checks.
 */
package ca.dalviro.android.model;

import java.util.List;

public class BridgeHandlerModel {

    private String data;
    private int bookId;
    private String currentChapterId;

    public boolean isOldVersion() {
        return oldVersion;
    }

    public void setOldVersion(boolean oldVersion) {
        this.oldVersion = oldVersion;
    }

    private boolean oldVersion;

    private String chapterId;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    private List<Markings> allMarkings;

    public List<Markings> getAllMarkings() {
        return allMarkings;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later edits to that list show through
     * getAllMarkings; a null argument is kept as null.
     */
    public void setAllMarkings(List<Markings> allMarkings) {
        this.allMarkings = allMarkings;
    }

    public String getCurrentChapterId() {
        return currentChapterId;
    }

    public void setCurrentChapterId(String currentChapterId) {
        this.currentChapterId = currentChapterId;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }
}
