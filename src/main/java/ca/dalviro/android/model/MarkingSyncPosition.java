package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One local marking as sent in a sync request (SyncDictionary.Markings). The keys are the ones
 * the server uses for its markings.
 */
public class MarkingSyncPosition {

    @SerializedName("AccountId")
    private int accountId;
    @SerializedName("bookID")
    private int bookId;
    @SerializedName("chapter")
    private String chapter;
    @SerializedName("chapterId")
    private String chapterId;
    @SerializedName("CharIndexEnd")
    private int charIndexEnd;
    @SerializedName("CharIndexStart")
    private int charIndexStart;
    @SerializedName("color")
    private String color;
    @SerializedName("groupId")
    private String groupId;
    @SerializedName("isMarkedForDeletion")
    private int isMarkedForDeletion;
    @SerializedName("section")
    private String section;
    @SerializedName("selectionInnerHtml")
    private String selectionInnerHtml;
    @SerializedName("selectionOuterHtml")
    private String selectionOuterHtml;
    @SerializedName("selectionParentOuterHtml")
    private String selectionParentOuterHtml;
    @SerializedName("subsection1")
    private String subsection1;
    @SerializedName("subsection2")
    private String subsection2;
    @SerializedName("syncGuid")
    private String syncGuid;
    @SerializedName("SyncIsRemoved")
    private String syncIsRemoved;
    @SerializedName("textLength")
    private int textLength;
    @SerializedName("Timestamp")
    private String timestamp;
    @SerializedName("type")
    private int type;
    @SerializedName("note")
    private String note;
    @SerializedName("content")
    private String content;
    @SerializedName("ignoreParentChildRelationship")
    private boolean ignoreParentChildRelationship;

    public MarkingSyncPosition() {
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

    public int getCharIndexEnd() {
        return charIndexEnd;
    }

    public void setCharIndexEnd(int charIndexEnd) {
        this.charIndexEnd = charIndexEnd;
    }

    public int getCharIndexStart() {
        return charIndexStart;
    }

    public void setCharIndexStart(int charIndexStart) {
        this.charIndexStart = charIndexStart;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getIsMarkedForDeletion() {
        return isMarkedForDeletion;
    }

    public void setIsMarkedForDeletion(int isMarkedForDeletion) {
        this.isMarkedForDeletion = isMarkedForDeletion;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getSelectionInnerHtml() {
        return selectionInnerHtml;
    }

    public void setSelectionInnerHtml(String selectionInnerHtml) {
        this.selectionInnerHtml = selectionInnerHtml;
    }

    public String getSelectionOuterHtml() {
        return selectionOuterHtml;
    }

    public void setSelectionOuterHtml(String selectionOuterHtml) {
        this.selectionOuterHtml = selectionOuterHtml;
    }

    public String getSelectionParentOuterHtml() {
        return selectionParentOuterHtml;
    }

    public void setSelectionParentOuterHtml(String selectionParentOuterHtml) {
        this.selectionParentOuterHtml = selectionParentOuterHtml;
    }

    public String getSubsection1() {
        return subsection1;
    }

    public void setSubsection1(String subsection1) {
        this.subsection1 = subsection1;
    }

    public String getSubsection2() {
        return subsection2;
    }

    public void setSubsection2(String subsection2) {
        this.subsection2 = subsection2;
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

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public boolean isIgnoreParentChildRelationship() {
        return ignoreParentChildRelationship;
    }

    public void setIgnoreParentChildRelationship(boolean ignoreParentChildRelationship) {
        this.ignoreParentChildRelationship = ignoreParentChildRelationship;
    }
}
