/*
 * Mutable data holder for one user history activity record. It carries book and account ids,
 * chapter and content text, an action type code, a timestamp, a product version and sync fields,
 * each through a plain getter and setter pair. No method checks or converts a value, so an unset
 * String field stays null and an unset int field stays 0.
 */
package ca.dalviro.android.model;

public class UserHistoryActivityDictionary {

    /**
     * Timestamp and AccountId keep their capitalised spellings, so anything that reads fields by
     * name, as Gson does by default, sees those exact names.
     */
    private String Timestamp;
    private String productVersion;
    private String syncGuid;
    private String syncIsRemoved;
    private String id;

    public String getSyncIsRemoved() {
        return syncIsRemoved;
    }

    public void setSyncIsRemoved(String syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }

    /**
     * Held apart from content, so a record can carry both the current content and the content to
     * update.
     */
    private String contentToUpdate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    /**
     * An int, so a record whose book id was never set reports 0 rather than null.
     */
    private int bookID;

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    private int AccountId;

    public int getAccountId() {
        return AccountId;
    }

    public void setAccountId(int accountId) {
        // No this. is needed because the field AccountId and the parameter accountId differ in
        // case.
        AccountId = accountId;
    }

    private String chapter;

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    private String chapterId;

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * A bare int code with no checks, so any value is accepted and stored as given; 0 when never
     * set.
     */
    private int actionType;


    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }


    public String getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(String timestamp) {
        Timestamp = timestamp;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getContentToUpdate() {
        return contentToUpdate;
    }

    public void setContentToUpdate(String contentToUpdate) {
        this.contentToUpdate = contentToUpdate;
    }
}
