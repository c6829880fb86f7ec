/*
 * Describes one book entry as received from JSON and converts it into the app's Books model. Gson
 * fills the annotated fields from their serialized keys, and the getters and setters expose them.
 * getAsBooks then copies most of those values into a fresh Books object. filePathOfflineMode
 * carries no Gson annotations and is set in code before conversion.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeaturedBook {

    @SerializedName("ProductId")
    @Expose
    private Integer productId;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("url")
    @Expose
    private String url;

    @SerializedName("description")
    @Expose
    private String description;

    @SerializedName("bookIdentifier")
    @Expose
    private String bookIdentifier;

    @SerializedName("cover")
    @Expose
    private String cover;

    @SerializedName("locked")
    @Expose
    private Boolean locked;

    /**
     * The JSON key "new" is a Java keyword and can't be a field name, so the field is _new and its
     * accessors are getNew and setNew.
     */
    @SerializedName("new")
    @Expose
    private Boolean _new;

    @SerializedName("featured")
    @Expose
    private Boolean featured;

    @SerializedName("version")
    @Expose
    private String version;

    @SerializedName("date")
    @Expose
    private String date;

    /**
     * Explicitly null until Gson or setCategories supplies a list, so callers must handle null as
     * well as an empty list.
     */
    @SerializedName("categories")
    @Expose
    private List<Category> categories = null;

    @SerializedName("publisher")
    @Expose
    private String publisher;

    @SerializedName("booksBookID")
    @Expose
    private Integer booksBookID;

    @SerializedName("bookVersion")
    @Expose
    private String bookVersion;

    @SerializedName("author")
    @Expose
    private String author;

    /**
     * tableOfContentHTML, tableOfContentEpub30File and spineContent are Strings, but their getters
     * return Object. getAsBooks casts them back to String, and the cast always succeeds because
     * only a String or null can be stored here.
     */
    @SerializedName("tableOfContentHTML")
    @Expose
    private String tableOfContentHTML;

    @SerializedName("tableOfContentEpub30File")
    @Expose
    private String tableOfContentEpub30File;

    @SerializedName("contentOpfPath")
    @Expose
    private String contentOpfPath;

    @SerializedName("spineContent")
    @Expose
    private String spineContent;

    @SerializedName("manifestElementContent")
    @Expose
    private String manifestElementContent;

    @SerializedName("parent")
    @Expose
    private String parent;

    @SerializedName("isInMyBooks")
    @Expose
    private Boolean isInMyBooks;

    @SerializedName("account_code_id")
    @Expose
    private Integer accountCodeId;

    /**
     * Declared as Object, so these two fields hold whatever Gson builds for the JSON value, such
     * as a String, a number, a map or null. Readers must check the type before using the value.
     */
    @SerializedName("account_code_start_date")
    @Expose
    private Object accountCodeStartDate;

    @SerializedName("account_code_end_date")
    @Expose
    private Object accountCodeEndDate;

    @SerializedName("datePurchased")
    @Expose
    private String datePurchased;

    @SerializedName("lastHistoryActivityDate")
    @Expose
    private String lastHistoryActivityDate;

    /**
     * Primitive long, so when the JSON omits fileSize the field keeps 0, not null.
     */
    @SerializedName("fileSize")
    @Expose
    private long fileSize;

    private String filePathOfflineMode;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBookIdentifier() {
        return bookIdentifier;
    }

    public void setBookIdentifier(String bookIdentifier) {
        this.bookIdentifier = bookIdentifier;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public Boolean getLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public Boolean getNew() {
        return _new;
    }

    public void setNew(Boolean _new) {
        this._new = _new;
    }

    public Boolean getFeatured() {
        return featured;
    }

    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public Integer getBooksBookID() {
        return booksBookID;
    }

    public void setBooksBookID(Integer booksBookID) {
        this.booksBookID = booksBookID;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBookVersion() {
        return bookVersion;
    }

    public void setBookVersion(String bookVersion) {
        this.bookVersion = bookVersion;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Returns Object even though the field is a String; see the casts in getAsBooks.
     */
    public Object getTableOfContentHTML() {
        return tableOfContentHTML;
    }

    public void setTableOfContentHTML(String tableOfContentHTML) {
        this.tableOfContentHTML = tableOfContentHTML;
    }

    public Object getTableOfContentEpub30File() {
        return tableOfContentEpub30File;
    }

    public void setTableOfContentEpub30File(String tableOfContentEpub30File) {
        this.tableOfContentEpub30File = tableOfContentEpub30File;
    }

    public String getContentOpfPath() {
        return contentOpfPath;
    }

    public void setContentOpfPath(String contentOpfPath) {
        this.contentOpfPath = contentOpfPath;
    }

    public Object getSpineContent() {
        return spineContent;
    }

    public void setSpineContent(String spineContent) {
        this.spineContent = spineContent;
    }

    public String getManifestElementContent() {
        return manifestElementContent;
    }

    public void setManifestElementContent(String manifestElementContent) {
        this.manifestElementContent = manifestElementContent;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Boolean getIsInMyBooks() {
        return isInMyBooks;
    }

    public void setIsInMyBooks(Boolean isInMyBooks) {
        this.isInMyBooks = isInMyBooks;
    }

    public Integer getAccountCodeId() {
        return accountCodeId;
    }

    public void setAccountCodeId(Integer accountCodeId) {
        this.accountCodeId = accountCodeId;
    }

    public Object getAccountCodeStartDate() {
        return accountCodeStartDate;
    }

    public void setAccountCodeStartDate(Object accountCodeStartDate) {
        this.accountCodeStartDate = accountCodeStartDate;
    }

    public Object getAccountCodeEndDate() {
        return accountCodeEndDate;
    }

    public void setAccountCodeEndDate(Object accountCodeEndDate) {
        this.accountCodeEndDate = accountCodeEndDate;
    }

    public String getDatePurchased() {
        return datePurchased;
    }

    public void setDatePurchased(String datePurchased) {
        this.datePurchased = datePurchased;
    }

    public String getLastHistoryActivityDate() {
        return lastHistoryActivityDate;
    }

    public void setLastHistoryActivityDate(String lastHistoryActivityDate) {
        this.lastHistoryActivityDate = lastHistoryActivityDate;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePathOfflineMode() {
        return filePathOfflineMode;
    }

    public void setFilePathOfflineMode(String filePathOfflineMode) {
        this.filePathOfflineMode = filePathOfflineMode;
    }

    /**
     * Builds a new Books on each call by copying this entry's values field by field. References
     * such as Strings are passed as they are, so both objects share them. Some names change along
     * the way: booksBookID goes to setBooksId and description goes to setDescriptionBook. url,
     * date, categories and the two account code dates are not copied.
     */
    public Books getAsBooks() {
        Books myBooks = new Books();
        myBooks.setBooksId(getBooksBookID());
        myBooks.setAuthor(getAuthor());
        myBooks.setContentOpfPath(getContentOpfPath());
        myBooks.setCover(getCover());
        myBooks.setDatePurchased(getDatePurchased());
        myBooks.setDescriptionBook(getDescription());
        myBooks.setLastHistoryActivityDate(getLastHistoryActivityDate());
        myBooks.setManifestElementContent(getManifestElementContent());
        myBooks.setParent(getParent());
        myBooks.setProductId(getProductId());
        myBooks.setPublisher(getPublisher());
        myBooks.setSpineContent((String) getSpineContent());
        myBooks.setTableOfContentEpub3((String) getTableOfContentEpub30File());
        myBooks.setTableOfContentHtml((String) getTableOfContentHTML());
        myBooks.setTitle(getTitle());
        myBooks.setBookVersion(getBookVersion());
        myBooks.setVersion(getVersion());
        myBooks.setFileSize(getFileSize());
        // locked and isInMyBooks are passed as the Boolean objects their getters return, including
        // null when the JSON lacked the key.
        myBooks.setLocked(getLocked());
        myBooks.setInMyBooks(getIsInMyBooks());
        // The new and featured flags become Strings through String.valueOf. true gives "true" and
        // false gives "false", while a null flag (key missing from the JSON) gives the four-letter
        // text "null" rather than a null reference.
        myBooks.setNew_(String.valueOf(getNew()));
        myBooks.setFeatured(String.valueOf(getFeatured()));
        // filePathOfflineMode and accountCodeId are read from the fields directly instead of
        // through their getters, which yields the same values here.
        myBooks.setFilePathOfflineMode(filePathOfflineMode);
        myBooks.setBookIdentifier(getBookIdentifier());
        myBooks.setAccountCodeId(accountCodeId);

        return myBooks;
    }
}
