package ca.dalviro.android.model;

import java.util.Date;

/**
 * A stored marking as the page receives it (Gson JSON). Same fields as EditNoteDictionary, with
 * the timestamp as a Date and syncIsRemoved as a boolean.
 */
public class Position {

    private int accountID;
    private int markingsId;
    private int startIndex;
    private int textLength;
    private String contentToUpdate;
    private int actionType;
    private int bookID;
    private int endIndex;
    private String selectionParentOuterHtml;
    private int type;
    private String section;
    private String version;
    private String content;
    private String selectionOuterHtml;
    private String chapterId;
    private String chapter;
    private String color;
    private String selectionInnerHtml;
    private String subSection1;
    private String subSection2;
    private String syncGuid;
    private boolean syncIsRemoved;
    private String note;
    private String bookName;
    private Date timestamp;

    public Position() {
    }

    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public int getMarkingsId() {
        return markingsId;
    }

    public void setMarkingsId(int markingsId) {
        this.markingsId = markingsId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getTextLength() {
        return textLength;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public String getContentToUpdate() {
        return contentToUpdate;
    }

    public void setContentToUpdate(String contentToUpdate) {
        this.contentToUpdate = contentToUpdate;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public int getBookID() {
        return bookID;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public String getSelectionParentOuterHtml() {
        return selectionParentOuterHtml;
    }

    public void setSelectionParentOuterHtml(String selectionParentOuterHtml) {
        this.selectionParentOuterHtml = selectionParentOuterHtml;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSelectionOuterHtml() {
        return selectionOuterHtml;
    }

    public void setSelectionOuterHtml(String selectionOuterHtml) {
        this.selectionOuterHtml = selectionOuterHtml;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSelectionInnerHtml() {
        return selectionInnerHtml;
    }

    public void setSelectionInnerHtml(String selectionInnerHtml) {
        this.selectionInnerHtml = selectionInnerHtml;
    }

    public String getSubSection1() {
        return subSection1;
    }

    public void setSubSection1(String subSection1) {
        this.subSection1 = subSection1;
    }

    public String getSubSection2() {
        return subSection2;
    }

    public void setSubSection2(String subSection2) {
        this.subSection2 = subSection2;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public boolean isSyncIsRemoved() {
        return syncIsRemoved;
    }

    public void setSyncIsRemoved(boolean syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
