package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One marking from the server's sync reply, as SyncHelperMethods.createOrUpdateMarking applies it.
 * The keys are the server's marking keys; syncIsRemoved is text, as SyncEPub's is.
 */
public class SyncMarking {

    @SerializedName("AccountId")
    private int accountId;
    @SerializedName("bookID")
    private int bookID;
    @SerializedName("CharIndexStart")
    private int indexStart;
    @SerializedName("CharIndexEnd")
    private int indexEnd;
    @SerializedName("type")
    private int type;
    @SerializedName("textLength")
    private int textLength;
    @SerializedName("groupId")
    private String groupId;
    @SerializedName("chapter")
    private String chapter;
    @SerializedName("chapterId")
    private String chapterId;
    @SerializedName("selectionOuterHtml")
    private String selectionOuterHtml;
    @SerializedName("selectionInnerHtml")
    private String selectionInnerHtml;
    @SerializedName("selectionParentOuterHtml")
    private String selectionParentOuterHtml;
    @SerializedName("syncGuid")
    private String syncGuid;
    @SerializedName("Timestamp")
    private String timestamp;
    @SerializedName(value = "SyncIsRemoved", alternate = {"syncIsRemoved"})
    private String syncIsRemoved;
    @SerializedName("color")
    private String color;
    @SerializedName("note")
    private String note;
    @SerializedName("content")
    private String content;

    public SyncMarking() {
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public int getIndexStart() {
        return indexStart;
    }

    public void setIndexStart(int indexStart) {
        this.indexStart = indexStart;
    }

    public int getIndexEnd() {
        return indexEnd;
    }

    public void setIndexEnd(int indexEnd) {
        this.indexEnd = indexEnd;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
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

    public String getSelectionOuterHtml() {
        return selectionOuterHtml;
    }

    public void setSelectionOuterHtml(String selectionOuterHtml) {
        this.selectionOuterHtml = selectionOuterHtml;
    }

    public String getSelectionInnerHtml() {
        return selectionInnerHtml;
    }

    public void setSelectionInnerHtml(String selectionInnerHtml) {
        this.selectionInnerHtml = selectionInnerHtml;
    }

    public String getSelectionParentOuterHtml() {
        return selectionParentOuterHtml;
    }

    public void setSelectionParentOuterHtml(String selectionParentOuterHtml) {
        this.selectionParentOuterHtml = selectionParentOuterHtml;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getSyncIsRemoved() {
        return syncIsRemoved;
    }

    public void setSyncIsRemoved(String syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
