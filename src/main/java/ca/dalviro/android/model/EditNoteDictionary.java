/*
 * Holds the data for one note or marking edit as a plain mutable bean. Every field is private and
 * reached only through its own getter and setter pair, and nothing is computed, validated or
 * shared between fields. With no constructor declared, a new instance starts with every int at 0
 * and every String at null until each setter is called, so readers should treat 0 and null as
 * never set.
 */
package ca.dalviro.android.model;

public class EditNoteDictionary {

    /**
     * accountID, markingsId and bookID are primitive ints, so an id that was never set reads as 0
     * rather than null.
     */
    private int accountID;
    private int markingsId;
    /**
     * startIndex, endIndex and textLength are stored independently. Nothing here derives one from
     * the others or checks that endIndex is not below startIndex, so a caller that changes one
     * bound must update the others itself.
     */
    private int startIndex;
    private int textLength;
    private String contentToUpdate;
    /**
     * actionType and type are raw ints with no range check, so any value, including a negative
     * one, is stored exactly as given.
     */
    private int actionType;
    private int bookID;
    private int endIndex;
    /**
     * The three selection HTML fields hold markup strings verbatim; this class never parses, trims
     * or escapes them.
     */
    private String selectionParentOuterHtml;
    private int type;
    /**
     * section, subSection1, subSection2 and chapterId are free-form Strings with no format check
     * or link between them.
     */
    private String section;
    private String version;
    private String content;
    private String selectionOuterHtml;
    private String chapterId;
    private String color;
    private String selectionInnerHtml;
    private String subSection1;
    private String subSection2;
    private String syncGuid;
    /**
     * syncIsRemoved is a String rather than a boolean, so any text is accepted and the reader must
     * compare against the exact string the writer used.
     */
    private String syncIsRemoved;
    private String note;
    private String bookName;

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

    public String getSyncIsRemoved() {
        return syncIsRemoved;
    }

    public void setSyncIsRemoved(String syncIsRemoved) {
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
}
