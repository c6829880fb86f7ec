/*
 * A plain bean with a getter and setter for each field except productVersion, which has only a
 * getter. With no SerializedName annotations, the Java field names are the JSON keys the page
 * receives. So a rename here changes the data the page sees.
 */
package ca.dalviro.android.model;

/**
 * One stored marking (highlight, underline, bookmark or note; type 4 is a note). The page
 * receives these as Gson JSON. timeStamp, syncIsRemoved and ignoreParentChildRelationship are
 * text, as stored.
 */
public class Markings {

    /**
     * Neither MarkingSyncPosition nor SyncMarking has a field for markingsId. syncGuid is the
     * identifier the three marking classes share.
     */
    private int markingsId;
    private int accountId;
    private int bookId;
    /**
     * The start index, end index and text length are independent ints. Nothing here checks that
     * the end is not before the start or that textLength matches their difference.
     */
    private int charIndexStart;
    private int charIndexEnd;
    /**
     * Other type values get no name or check in this class.
     */
    private int type;
    private int textLength;
    /**
     * There are two deletion-related fields: this int and the syncIsRemoved text below. Each is
     * set on its own, and changing one does not change the other.
     */
    private int isMarkedForDeletion;
    private String syncGuid;
    private String groupId;
    private String content;
    private String chapter;
    private String chapterId;
    private String section;
    private String subsection1;
    private String subsection2;
    private String note;
    private String color;
    /**
     * The three HTML fields are named section...Html here, where MarkingSyncPosition, SyncMarking
     * and Position use selection...Html. The JSON keys differ in the same way.
     */
    private String sectionOuterHtml;
    private String sectionParentOuterHtml;
    private String sectionInnerHtml;
    /**
     * The key is "timeStamp" with a capital S. That differs from "Timestamp" in the sync classes
     * and from "timestamp" in Position and EPubActivityHistories.
     */
    private String timeStamp;
    private String syncIsRemoved;
    /**
     * This is text here but a boolean in MarkingSyncPosition, so it needs converting when copied
     * across.
     */
    private String ignoreParentChildRelationship;
    /**
     * There is no setter, so Java code cannot assign it. It stays null unless something that sets
     * fields by reflection, such as Gson reading JSON that holds this key, fills it.
     */
    private String productVersion;

    public Markings() {
    }

    public int getMarkingsId() {
        return markingsId;
    }

    public void setMarkingsId(int markingsId) {
        this.markingsId = markingsId;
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

    public int getCharIndexStart() {
        return charIndexStart;
    }

    public void setCharIndexStart(int charIndexStart) {
        this.charIndexStart = charIndexStart;
    }

    public int getCharIndexEnd() {
        return charIndexEnd;
    }

    public void setCharIndexEnd(int charIndexEnd) {
        this.charIndexEnd = charIndexEnd;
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

    public int getIsMarkedForDeletion() {
        return isMarkedForDeletion;
    }

    public void setIsMarkedForDeletion(int isMarkedForDeletion) {
        this.isMarkedForDeletion = isMarkedForDeletion;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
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

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSectionOuterHtml() {
        return sectionOuterHtml;
    }

    public void setSectionOuterHtml(String sectionOuterHtml) {
        this.sectionOuterHtml = sectionOuterHtml;
    }

    public String getSectionParentOuterHtml() {
        return sectionParentOuterHtml;
    }

    public void setSectionParentOuterHtml(String sectionParentOuterHtml) {
        this.sectionParentOuterHtml = sectionParentOuterHtml;
    }

    public String getSectionInnerHtml() {
        return sectionInnerHtml;
    }

    public void setSectionInnerHtml(String sectionInnerHtml) {
        this.sectionInnerHtml = sectionInnerHtml;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSyncIsRemoved() {
        return syncIsRemoved;
    }

    public void setSyncIsRemoved(String syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }

    public String getIgnoreParentChildRelationship() {
        return ignoreParentChildRelationship;
    }

    public void setIgnoreParentChildRelationship(String ignoreParentChildRelationship) {
        this.ignoreParentChildRelationship = ignoreParentChildRelationship;
    }

    public String getProductVersion() {
        return productVersion;
    }
}
