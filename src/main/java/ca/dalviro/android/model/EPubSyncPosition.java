/*
 * Mutable record of a position to sync: account, book, chapter, action type, history id, product
 * version, sync guid, removal marker and timestamp, exposed through plain getters and setters.
 */
package ca.dalviro.android.model;

public class EPubSyncPosition {

    /**
     * The int fields accountID, actionType and bookId default to 0 until they are set.
     */
    private int accountID;
    private int actionType;
    private int bookId;
    private String chapter;
    private String chapterId;
    /**
     * Kept as text rather than a number, and stored exactly as given.
     */
    private String ePubActivityHistoryId;
    private String productVersion;
    private String syncGuid;
    /**
     * syncIsRemoved and timestamp are Strings as well; nothing here parses or checks their format,
     * so any text is accepted, including null.
     */
    private String syncIsRemoved;
    private String timestamp;

    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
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

    public String getePubActivityHistoryId() {
        return ePubActivityHistoryId;
    }

    public void setePubActivityHistoryId(String ePubActivityHistoryId) {
        this.ePubActivityHistoryId = ePubActivityHistoryId;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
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
