/*
 * A plain mutable bean: one getter and one setter per field and an empty constructor. The ints
 * read 0 and the strings read null until they are set, and nothing here checks or links any two
 * fields.
 */
package ca.dalviro.android.model;

/**
 * One stored reading-history row (the chapter the user was in and what he did there). The
 * timestamp and syncIsRemoved are text, as stored.
 */
public class EPubActivityHistories {

    private int accountId;
    private int bookId;
    /**
     * The action type is a bare int. This class gives its values no meaning and does not restrict
     * them.
     */
    private int actionType;
    private String chapter;
    private String chapterId;
    /**
     * syncGuid is a separate string from the int ids, and it is kept as given.
     */
    private String syncGuid;
    private String productVersion;
    /**
     * This is a String and not a boolean, so any turning of it into a flag happens outside this
     * class.
     */
    private String syncIsRemoved;
    /**
     * The timestamp text is kept unparsed; no date format is checked or enforced here.
     */
    private String timestamp;

    public EPubActivityHistories() {
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getSyncIsRemoved() {
        return syncIsRemoved;
    }

    public void setSyncIsRemoved(String syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
