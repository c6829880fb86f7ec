/*
 * Mutable holder for one stylesheet of a book: its id, title, owning book id, file path, and the
 * original and modified text kept side by side. Nothing here derives one text from the other or
 * checks that they differ; callers set each one on its own.
 */
package ca.dalviro.android.model;

public class BookStyleSheets {
    private int bookStyleSheetID;
    private String title;
    private int bookId;
    private String filepath;
    /**
     * Independent of originalContent; setting one never updates the other.
     */
    private String modifiedContent;
    private String originalContent;

    public int getBookStyleSheetID() {
        return bookStyleSheetID;
    }

    public void setBookStyleSheetID(int bookStyleSheetID) {
        this.bookStyleSheetID = bookStyleSheetID;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getModifiedContent() {
        return modifiedContent;
    }

    public void setModifiedContent(String modifiedContent) {
        this.modifiedContent = modifiedContent;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    public void setOriginalContent(String originalContent) {
        this.originalContent = originalContent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
