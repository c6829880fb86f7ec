/*
 * Only Gson fills this object, through the empty constructor and reflection; Java code reads it
 * through getters and never sets it. Keys missing from the reply leave ints at 0 and strings null.
 * Keys this class lacks, such as section or isMarkedForDeletion, are ignored when reading.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One marking from the server's sync reply, as SyncHelperMethods.createOrUpdateMarking applies it.
 * The keys are the server's marking keys; syncIsRemoved is text, as SyncEPub's is.
 */
public class SyncMarking {

    @SerializedName("AccountId")
    private int accountId;
    /**
     * The key is "bookID", matching what MarkingSyncPosition sends.
     */
    @SerializedName("bookID")
    private int bookID;
    /**
     * The Java fields are indexStart and indexEnd, but the JSON keys are CharIndexStart and
     * CharIndexEnd, as in the other marking classes.
     */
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
    /**
     * The timestamp is kept as the reply's text, with no date parsing.
     */
    @SerializedName("Timestamp")
    private String timestamp;
    /**
     * Either casing of the key fills this field. If a reply holds both keys, Gson keeps the value
     * that appears later in the JSON.
     */
    @SerializedName(value = "SyncIsRemoved", alternate = {"syncIsRemoved"})
    private String syncIsRemoved;
    @SerializedName("color")
    private String color;
    @SerializedName("note")
    private String note;
    @SerializedName("content")
    private String content;

    /**
     * No Java code sets the fields; all of them come from the JSON.
     */
    public SyncMarking() {
    }

    public int getAccountId() {
        return accountId;
    }

    public int getBookID() {
        return bookID;
    }

    public int getIndexStart() {
        return indexStart;
    }

    public int getIndexEnd() {
        return indexEnd;
    }

    public int getType() {
        return type;
    }

    public int getTextLength() {
        return textLength;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getChapter() {
        return chapter;
    }

    public String getChapterId() {
        return chapterId;
    }

    public String getSelectionOuterHtml() {
        return selectionOuterHtml;
    }

    public String getSelectionInnerHtml() {
        return selectionInnerHtml;
    }

    public String getSelectionParentOuterHtml() {
        return selectionParentOuterHtml;
    }

    public String getSyncGuid() {
        return syncGuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSyncIsRemoved() {
        return syncIsRemoved;
    }

    public String getColor() {
        return color;
    }

    public String getNote() {
        return note;
    }

    public String getContent() {
        return content;
    }
}
