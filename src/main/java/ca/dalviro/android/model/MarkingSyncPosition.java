/*
 * Built only through setters and never read back from Java. Gson serializes the fields by
 * reflection under the SerializedName keys. Ints default to 0 and the
 * ignoreParentChildRelationship boolean to false. Gson leaves out string fields still null by
 * default, so an unset string is absent from the request rather than sent empty.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One local marking as sent in a sync request (SyncDictionary.Markings). The keys are the ones
 * the server uses for its markings.
 */
public class MarkingSyncPosition {

    /**
     * The key casing is mixed: AccountId, CharIndexEnd, CharIndexStart, SyncIsRemoved and
     * Timestamp start with a capital, and the others do not. SyncMarking reads the same spellings,
     * so any change must keep both classes in step.
     */
    @SerializedName("AccountId")
    private int accountId;
    /**
     * The key is "bookID" with a capital D, while "chapterId" ends in a lower-case d.
     * NoteDictionary writes "bookId" instead.
     */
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
    /**
     * This is an int, as in Markings, so a stored value copies across without conversion.
     */
    @SerializedName("isMarkedForDeletion")
    private int isMarkedForDeletion;
    @SerializedName("section")
    private String section;
    /**
     * Markings stores these three HTML strings under sectionInnerHtml, sectionOuterHtml and
     * sectionParentOuterHtml. The names differ, so copying between the two classes needs an
     * explicit setter call for each field.
     */
    @SerializedName("selectionInnerHtml")
    private String selectionInnerHtml;
    @SerializedName("selectionOuterHtml")
    private String selectionOuterHtml;
    @SerializedName("selectionParentOuterHtml")
    private String selectionParentOuterHtml;
    /**
     * The keys here are "subsection1" and "subsection2" in lower case, while NoteDictionary writes
     * "subSection1" and "subSection2".
     */
    @SerializedName("subsection1")
    private String subsection1;
    @SerializedName("subsection2")
    private String subsection2;
    @SerializedName("syncGuid")
    private String syncGuid;
    /**
     * This flag is sent as text and is not turned into a boolean. SyncMarking reads it back under
     * this key or under "syncIsRemoved".
     */
    @SerializedName("SyncIsRemoved")
    private String syncIsRemoved;
    @SerializedName("textLength")
    private int textLength;
    /**
     * The timestamp goes out as whatever string it was given; no Date formatting is applied,
     * unlike the Date in Position.
     */
    @SerializedName("Timestamp")
    private String timestamp;
    @SerializedName("type")
    private int type;
    @SerializedName("note")
    private String note;
    @SerializedName("content")
    private String content;
    /**
     * This is a boolean here but text in Markings, so a stored value has to be turned into a
     * boolean before its setter is called.
     */
    @SerializedName("ignoreParentChildRelationship")
    private boolean ignoreParentChildRelationship;

    public MarkingSyncPosition() {
    }

    /**
     * There are setters only. Gson reads the fields directly when it builds the request body.
     */
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setCharIndexEnd(int charIndexEnd) {
        this.charIndexEnd = charIndexEnd;
    }

    public void setCharIndexStart(int charIndexStart) {
        this.charIndexStart = charIndexStart;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setIsMarkedForDeletion(int isMarkedForDeletion) {
        this.isMarkedForDeletion = isMarkedForDeletion;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setSelectionInnerHtml(String selectionInnerHtml) {
        this.selectionInnerHtml = selectionInnerHtml;
    }

    public void setSelectionOuterHtml(String selectionOuterHtml) {
        this.selectionOuterHtml = selectionOuterHtml;
    }

    public void setSelectionParentOuterHtml(String selectionParentOuterHtml) {
        this.selectionParentOuterHtml = selectionParentOuterHtml;
    }

    public void setSubsection1(String subsection1) {
        this.subsection1 = subsection1;
    }

    public void setSubsection2(String subsection2) {
        this.subsection2 = subsection2;
    }

    public void setSyncGuid(String syncGuid) {
        this.syncGuid = syncGuid;
    }

    public void setSyncIsRemoved(String syncIsRemoved) {
        this.syncIsRemoved = syncIsRemoved;
    }

    public void setTextLength(int textLength) {
        this.textLength = textLength;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIgnoreParentChildRelationship(boolean ignoreParentChildRelationship) {
        this.ignoreParentChildRelationship = ignoreParentChildRelationship;
    }
}
