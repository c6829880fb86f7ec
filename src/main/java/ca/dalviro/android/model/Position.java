/*
 * Built only through setters and serialized by Gson under the Java field names, since nothing is
 * annotated. Strings and the Date are left out of the JSON while null, under Gson's default. Unset
 * ints go out as 0 and syncIsRemoved as false.
 */
package ca.dalviro.android.model;

import java.util.Date;

/**
 * A stored marking as the page receives it (Gson JSON). Same fields as EditNoteDictionary, with
 * the timestamp as a Date and syncIsRemoved as a boolean.
 */
public class Position {

    /**
     * accountID and bookID end in a capital D, so the page gets those keys and not the "accountId"
     * form Markings uses.
     */
    private int accountID;
    private int markingsId;
    /**
     * Where Markings has charIndexStart and charIndexEnd, this class calls the range startIndex
     * and endIndex. Copying goes through the setters one field at a time.
     */
    private int startIndex;
    private int textLength;
    /**
     * contentToUpdate is a separate field from content below. Setting one leaves the other
     * unchanged.
     */
    private String contentToUpdate;
    /**
     * actionType and type are two separate ints, and neither is restricted here.
     */
    private int actionType;
    private int bookID;
    private int endIndex;
    private String selectionParentOuterHtml;
    private int type;
    private String section;
    /**
     * The version is kept as a plain string.
     */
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
    /**
     * This is a boolean, while Markings and the sync classes keep the flag as text. A stored value
     * has to be converted before setSyncIsRemoved.
     */
    private boolean syncIsRemoved;
    private String note;
    /**
     * bookName has no counterpart among the fields of Markings.
     */
    private String bookName;
    /**
     * How this Date appears in the JSON depends on the date setting of the Gson instance used, not
     * on this class.
     */
    private Date timestamp;

    public Position() {
    }

    /**
     * There are setters only. Gson reads the fields directly.
     */
    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public void setMarkingsId(int markingsId) {
        this.markingsId = markingsId;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public void setContentToUpdate(String contentToUpdate) {
        this.contentToUpdate = contentToUpdate;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setBookID(int bookID) {
        this.bookID = bookID;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setSelectionParentOuterHtml(String selectionParentOuterHtml) {
        this.selectionParentOuterHtml = selectionParentOuterHtml;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setSelectionOuterHtml(String selectionOuterHtml) {
        this.selectionOuterHtml = selectionOuterHtml;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setSelectionInnerHtml(String selectionInnerHtml) {
        this.selectionInnerHtml = selectionInnerHtml;
    }

    public void setSubSection1(String subSection1) {
        this.subSection1 = subSection1;
    }

    public void setSubSection2(String subSection2) {
        this.subSection2 = subSection2;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public void setSyncIsRemoved(boolean syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }
}
