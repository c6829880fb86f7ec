/*
 * Holds one HTML page of a book, with several forms of its body text, its title, file name,
 * OPF-relative path and chain fields. Through Parcelable an instance can be flattened into a
 * Parcel and rebuilt from one via CREATOR. Only nine of the thirteen fields travel this way:
 * depth, fullFileName, fileNameSuffix and nextChapter are neither written nor read. A copy rebuilt
 * from a Parcel therefore has depth 0 and those three strings null, whatever the sender held.
 * writeToParcel and the Parcel constructor must handle the nine shared fields in the same order.
 */
package ca.dalviro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BookHtmlPages implements Parcelable {
    private int bookHtmlPageId;
    private String bodyContent;
    private String bodyContentForTiny;
    private String bodyContentWithout;
    private int bookId;
    private String content;
    private String fileName;
    private String htmlPageTitle;
    private String relativePathFromOpfFile;
    private int depth;
    private String fullFileName;
    private String fileNameSuffix;
    private String nextChapter;

    /**
     * Android uses this static CREATOR field to rebuild instances from a Parcel; createFromParcel
     * delegates to the protected constructor.
     */
    public static final Creator<BookHtmlPages> CREATOR = new Creator<BookHtmlPages>() {
        @Override
        public BookHtmlPages createFromParcel(Parcel in) {
            return new BookHtmlPages(in);
        }

        @Override
        public BookHtmlPages[] newArray(int size) {
            return new BookHtmlPages[size];
        }
    };

    public String getFullFileName() {
        return fullFileName;
    }

    public void setFullFileName(String fullFileName) {
        this.fullFileName = fullFileName;
    }

    public String getNextChapter() {
        return nextChapter;
    }

    public void setNextChapter(String nextChapter) {
        this.nextChapter = nextChapter;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public String getFileNameSuffix() {
        return fileNameSuffix;
    }

    public void setFileNameSuffix(String fileNameSuffix) {
        this.fileNameSuffix = fileNameSuffix;
    }

    public int getBookHtmlPageId() {
        return bookHtmlPageId;
    }

    public void setBookHtmlPageId(int bookHtmlPageId) {
        this.bookHtmlPageId = bookHtmlPageId;
    }

    public String getBodyContent() {
        return bodyContent;
    }

    public void setBodyContent(String bodyContent) {
        this.bodyContent = bodyContent;
    }

    public String getBodyContentForTiny() {
        return bodyContentForTiny;
    }

    public void setBodyContentForTiny(String bodyContentForTiny) {
        this.bodyContentForTiny = bodyContentForTiny;
    }

    public String getBodyContentWithout() {
        return bodyContentWithout;
    }

    public void setBodyContentWithout(String bodyContentWithout) {
        this.bodyContentWithout = bodyContentWithout;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getHtmlPageTitle() {
        return htmlPageTitle;
    }

    public void setHtmlPageTitle(String htmlPageTitle) {
        this.htmlPageTitle = htmlPageTitle;
    }

    public String getRelativePathFromOpfFile() {
        return relativePathFromOpfFile;
    }

    public void setRelativePathFromOpfFile(String relativePathFromOpfFile) {
        this.relativePathFromOpfFile = relativePathFromOpfFile;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bookHtmlPageId);
        dest.writeString(bodyContent);
        dest.writeString(bodyContentForTiny);
        dest.writeString(bodyContentWithout);
        dest.writeInt(bookId);
        dest.writeString(content);
        dest.writeString(fileName);
        dest.writeString(htmlPageTitle);
        dest.writeString(relativePathFromOpfFile);
    }

    /**
     * Empty constructor for callers that build a page through setters instead of from a Parcel.
     */
    public BookHtmlPages() {

    }

    /**
     * Reads values back in exactly the order writeToParcel wrote them. The four fields that are
     * not parcelled keep their defaults.
     */
    protected BookHtmlPages(Parcel in) {
        bookHtmlPageId = in.readInt();
        bodyContent = in.readString();
        bodyContentForTiny = in.readString();
        bodyContentWithout = in.readString();
        bookId = in.readInt();
        content = in.readString();
        fileName = in.readString();
        htmlPageTitle = in.readString();
        relativePathFromOpfFile = in.readString();
    }
}
