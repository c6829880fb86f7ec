/*
 * Holds the state for one popup as a mutable set of fields: search text, file paths, a type code,
 * the opened book and its HTML page, user settings and the active table-of-contents link. Setters
 * fill the fields one at a time. The object can travel between Android components as a Parcelable:
 * writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds them through the Parcel
 * constructor, which reads that same order back.
 */
package ca.dalviro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PopupWindowModel implements Parcelable {
    private String indexOnPage;
    private String search;
    private String searchWord;
    private String path;
    private String pathForAnimations;
    /**
     * Plain int code with no range check here; it stays 0 unless setType is called.
     */
    private int type;
    /**
     * Written with writeParcelable, so Books must implement Parcelable; a null value writes a null
     * marker and reads back as null.
     */
    private Books openedBook;
    private String xhtmlFileName;
    /**
     * Nested Parcelable, like openedBook; it is read back with BookHtmlPages' own class loader.
     */
    private BookHtmlPages bookHtmlPage;
    private String openedBookPath;
    /**
     * Kept as a String, not a boolean, so it is parceled with writeString and any text value
     * passes through unchanged.
     */
    private String hasScripts;
    private String activeTocLink;
    public String getActiveTocLink() {
        return activeTocLink;
    }
    public void setActiveTocLink(String activeTocLink) {
        this.activeTocLink = activeTocLink;
    }

    /**
     * Third nested Parcelable, written after openedBookPath and read back at that same position.
     */
    private PopUpUserSettings userSettings;
    public PopUpUserSettings getUserSettings() {
        return userSettings;
    }
    public void setUserSettings(PopUpUserSettings userSettings) {
        this.userSettings = userSettings;
    }
    public String getHasScripts() {
        return hasScripts;
    }
    public void setHasScripts(String hasScripts) {
        this.hasScripts = hasScripts;
    }

    public String getPathForAnimations() {
        return pathForAnimations;
    }

    public void setPathForAnimations(String pathForAnimations) {
        this.pathForAnimations = pathForAnimations;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public Books getOpenedBook() {
        return openedBook;
    }

    public void setOpenedBook(Books openedBook) {
        this.openedBook = openedBook;
    }

    public String getXhtmlFileName() {
        return xhtmlFileName;
    }

    public void setXhtmlFileName(String xhtmlFileName) {
        this.xhtmlFileName = xhtmlFileName;
    }

    public BookHtmlPages getBookHtmlPage() {
        return bookHtmlPage;
    }

    public void setBookHtmlPage(BookHtmlPages bookHtmlPage) {
        this.bookHtmlPage = bookHtmlPage;
    }

    public String getOpenedBookPath() {
        return openedBookPath;
    }

    public void setOpenedBookPath(String openedBookPath) {
        this.openedBookPath = openedBookPath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getIndexOnPage() {
        return indexOnPage;
    }

    public void setIndexOnPage(String indexOnPage) {
        this.indexOnPage = indexOnPage;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public String getSearchWord() {
        return searchWord;
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    /**
     * Returns 0 because no field holds a file descriptor, so the parcel needs no special-contents
     * flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the wire format: every line here must match the read at the same
        // position in the Parcel constructor, or later fields get the wrong data.
        dest.writeString(this.indexOnPage);
        dest.writeString(this.search);
        dest.writeString(this.searchWord);
        dest.writeString(this.path);
        dest.writeString(this.pathForAnimations);
        dest.writeInt(this.type);
        // Passes the caller's flags on to the nested object so it is written under the same
        // conditions.
        dest.writeParcelable(this.openedBook, flags);
        dest.writeString(this.xhtmlFileName);
        dest.writeParcelable(this.bookHtmlPage, flags);
        dest.writeString(this.openedBookPath);
        dest.writeParcelable(this.userSettings, flags);
        dest.writeString(this.hasScripts);
        dest.writeString(this.activeTocLink);
    }

    /**
     * Leaves every reference field null and type at 0; callers fill the fields through the
     * setters.
     */
    public PopupWindowModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. A new field must be added at the
     * same position in both methods.
     */
    protected PopupWindowModel(Parcel in) {
        this.indexOnPage = in.readString();
        this.search = in.readString();
        this.searchWord = in.readString();
        this.path = in.readString();
        this.pathForAnimations = in.readString();
        this.type = in.readInt();
        // The class loader lets the parcel find Books' CREATOR; without it, unmarshalling a custom
        // Parcelable can fail.
        this.openedBook = in.readParcelable(Books.class.getClassLoader());
        this.xhtmlFileName = in.readString();
        this.bookHtmlPage = in.readParcelable(BookHtmlPages.class.getClassLoader());
        this.openedBookPath = in.readString();
        this.userSettings = in.readParcelable(PopUpUserSettings.class.getClassLoader());
        this.hasScripts = in.readString();
        this.activeTocLink = in.readString();
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds the object from
     * a parcel.
     */
    public static final Parcelable.Creator<PopupWindowModel> CREATOR = new Parcelable.Creator<PopupWindowModel>() {
        @Override
        public PopupWindowModel createFromParcel(Parcel source) {
            return new PopupWindowModel(source);
        }

        @Override
        public PopupWindowModel[] newArray(int size) {
            // Returns an array of nulls of the requested size; the framework fills it.
            return new PopupWindowModel[size];
        }
    };
}
