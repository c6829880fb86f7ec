/*
 * Built only through setters. Gson serializes the fields under the annotated keys, leaving out
 * strings still null and writing unset ints as 0. The object carries only the selection and where
 * it sits; there is no account, sync guid, group or timestamp field.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * The selection a note editor starts from, sent to the page as Gson JSON (contentTxt). Its keys
 * are the ones SaveNote reads back from contentTxt.
 */
public class NoteDictionary {

    /**
     * The two index keys are capitalised just as in the sync classes.
     */
    @SerializedName("CharIndexEnd")
    private int charIndexEnd;
    @SerializedName("CharIndexStart")
    private int charIndexStart;
    /**
     * The key is "bookId" with a lower-case d, unlike the "bookID" of MarkingSyncPosition and
     * SyncMarking.
     */
    @SerializedName("bookId")
    private int bookId;
    /**
     * The type is a bare int and is not restricted here.
     */
    @SerializedName("type")
    private int type;
    @SerializedName("chapter")
    private String chapter;
    @SerializedName("chapterId")
    private String chapterId;
    @SerializedName("color")
    private String color;
    @SerializedName("content")
    private String content;
    @SerializedName("note")
    private String note;
    @SerializedName("section")
    private String section;
    /**
     * There are only the inner and outer HTML fields. Unlike MarkingSyncPosition, this class has
     * no parent outer HTML field.
     */
    @SerializedName("selectionInnerHtml")
    private String selectionInnerHtml;
    @SerializedName("selectionOuterHtml")
    private String selectionOuterHtml;
    /**
     * The keys are "subSection1" and "subSection2" with a capital S, while MarkingSyncPosition
     * uses "subsection1" and "subsection2". JSON made by one class does not fill those fields of
     * the other.
     */
    @SerializedName("subSection1")
    private String subSection1;
    @SerializedName("subSection2")
    private String subSection2;

    public NoteDictionary() {
    }

    public void setCharIndexEnd(int charIndexEnd) {
        this.charIndexEnd = charIndexEnd;
    }

    public void setCharIndexStart(int charIndexStart) {
        this.charIndexStart = charIndexStart;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNote(String note) {
        this.note = note;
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

    public void setSubSection1(String subSection1) {
        this.subSection1 = subSection1;
    }

    public void setSubSection2(String subSection2) {
        this.subSection2 = subSection2;
    }
}
