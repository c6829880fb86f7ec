/*
 * Carries one book record between Android components as a Parcelable. writeToParcel hands each
 * field to the inherited write helpers in a fixed sequence, and CREATOR rebuilds an instance
 * through the protected Parcel constructor, which reads that same sequence back. A Parcel stores
 * no field names, so the two sequences must stay in step: one read out of place shifts every later
 * value and can break the boxed casts. The rest of the class is plain getters and setters with no
 * checks. Of the fields shown, description alone never crosses the Parcel.
 */
package ca.dalviro.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import ca.dalviro.android.utils.ParcelableUtils;

/**
 * Extends ParcelableUtils to get the write overloads and the readParcelable helper that the Parcel
 * code calls.
 */
public class Books extends ParcelableUtils implements Parcelable {

    private int booksId;
    private String author;
    private String bookData;
    private String contentOpfPath;
    private String cover;
    private String datePurchased;
    private String descriptionBook;
    private int isComplete;
    /**
     * Starts as the empty string rather than null, so a fresh Books() can have this value used
     * without a null check; the Parcel constructor replaces it with whatever was written.
     */
    private String lastHistoryActivityDate = "";
    private String manifestElementContent;
    private String parent;
    /**
     * Boxed, so it stays null until setProductId or the Parcel constructor fills it.
     */
    private Integer productId;

    private String publisher;
    private String spineContent;
    private String tableOfContentEpub3;
    private String tableOfContentHtml;
    private String title;
    private String version;
    private String filePathOfflineMode;
    private String bookIdentifier;
    private int  isDownloaded;
    private String dateAddedToMyBooks;
    private String categoryID;
    private boolean locked;
    private boolean isInMyBooks;
    private String new_;
    private String featured;

    /**
     * Leaves every field at its declared default: null for objects except lastHistoryActivityDate
     * ("") and isBelow30Days (false), and 0 or false for primitives.
     */
    public Books() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, which is not the order they are
     * declared in; a field added to one method needs its counterpart at the same position in the
     * other.
     */
    protected Books(Parcel in) {
        booksId = in.readInt();
        author = in.readString();
        bookData = in.readString();
        contentOpfPath = in.readString();
        cover = in.readString();
        datePurchased = in.readString();
        descriptionBook = in.readString();
        isComplete = in.readInt();
        lastHistoryActivityDate = in.readString();
        manifestElementContent = in.readString();
        parent = in.readString();
        // The cast expects the value at this position to be an Integer or null; if the sequence
        // drifts, another type lands here and the cast throws ClassCastException.
        productId = (Integer) readParcelable(in);
        publisher = in.readString();
        spineContent = in.readString();
        tableOfContentEpub3 = in.readString();
        tableOfContentHtml = in.readString();
        title = in.readString();
        version = in.readString();
        // bookVersion and fileSize follow version here because writeToParcel writes them at that
        // point, though they are declared much lower in the class.
        bookVersion = in.readString();
        fileSize = in.readLong();
        categoryID = in.readString();
        // Booleans come back as bytes: any nonzero byte reads as true, so 1 gives true and 0 gives
        // false.
        locked = in.readByte() != 0;
        isInMyBooks = in.readByte() != 0;
        new_ = in.readString();
        featured = in.readString();
        filePathOfflineMode = in.readString();
        bookIdentifier = in.readString();
        isDownloaded = in.readInt();
        // downloadedOnDevice is a separate int from isDownloaded; both carry whatever value was
        // written, with no mapping.
        downloadedOnDevice = in.readInt();
        dateAddedToMyBooks = in.readString();
        hasNewVersion = in.readByte() != 0;
        date = in.readString();
        isOldVersion = in.readByte() != 0;
        // The boxed fields go through readParcelable, so a null survives the round trip.
        accountCodeId = (Integer) readParcelable(in);

        isRenewButtonRequired = (Boolean) readParcelable(in);
        daysRemaining = in.readString();
        isBelow30Days = (Boolean) readParcelable(in);
        // Replaces the default of 0 with the written value; status and downloadCount below behave
        // the same way.
        expiredSeen = in.readInt();
        dateExpired = in.readString();

        status = in.readInt();
        downloadCount = in.readInt();
        // Last value of the sequence; a new field goes after this read and after the matching last
        // write in writeToParcel.
        hasStartDateInTheFuture = in.readByte() != 0;
    }


    /**
     * Fields declared between methods still take part in parceling; only the order inside
     * writeToParcel and the Parcel constructor counts.
     */
    private boolean isOldVersion;
    public boolean isOldVersion() {
        return isOldVersion;
    }

    public void setOldVersion(boolean oldVersion) {
        isOldVersion = oldVersion;
    }

    private String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    private boolean hasNewVersion;

    public boolean hasNewVersion() {
        return hasNewVersion;
    }

    public void setHasNewVersion(boolean hasNewVersion) {
        this.hasNewVersion = hasNewVersion;
    }

    private int downloadedOnDevice;

    public int getDownloadedOnDevice() {
        return downloadedOnDevice;
    }

    public void setDownloadedOnDevice(int downloadedOnDevice) {
        this.downloadedOnDevice = downloadedOnDevice;
    }

    private String bookVersion;
    private long fileSize;

    public String getBookVersion() {
        return bookVersion;
    }

    public void setBookVersion(String bookVersion) {
        this.bookVersion = bookVersion;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Android looks this field up by the exact name CREATOR when unparceling a Books;
     * createFromParcel delegates to the Parcel constructor, and newArray supplies typed arrays
     * when an array of Books is read.
     */
    public static final Creator<Books> CREATOR = new Creator<Books>() {
        @Override
        public Books createFromParcel(Parcel in) {
            return new Books(in);
        }

        @Override
        public Books[] newArray(int size) {
            return new Books[size];
        }
    };

    /**
     * Returns the shared CREATOR instance itself, not a new one.
     */
    public static Creator<Books> getCREATOR() {
        return CREATOR;
    }

    public boolean isInMyBooks() {
        return isInMyBooks;
    }

    public void setInMyBooks(boolean inMyBooks) {
        isInMyBooks = inMyBooks;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getCategoryID() {
        return categoryID;
    }

    public void setCategoryID(String categoryID) {
        this.categoryID = categoryID;
    }

    private Integer accountCodeId;
    /**
     * Starts null, unlike isBelow30Days, which starts false; unboxing a null Boolean into a
     * boolean throws NullPointerException.
     */
    private Boolean isRenewButtonRequired;
    private String daysRemaining;
    private Boolean isBelow30Days = false;
    private int expiredSeen = 0;
    private String dateExpired;

    private int status = 0;
    private int downloadCount = 0;

    public int getBooksId() {
        return booksId;
    }

    public void setBooksId(int booksId) {
        this.booksId = booksId;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getBookData() {
        return bookData;
    }

    public void setBookData(String bookData) {
        this.bookData = bookData;
    }

    public String getContentOpfPath() {
        return contentOpfPath;
    }

    public void setContentOpfPath(String contentOpfPath) {
        this.contentOpfPath = contentOpfPath;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getDatePurchased() {
        return datePurchased;
    }

    public void setDatePurchased(String datePurchased) {
        this.datePurchased = datePurchased;
    }

    public String getDescriptionBook() {
        return descriptionBook;
    }

    public void setDescriptionBook(String descriptionBook) {
        this.descriptionBook = descriptionBook;
    }

    public int getIsComplete() {
        return isComplete;
    }

    public void setIsComplete(int isComplete) {
        this.isComplete = isComplete;
    }

    public String getLastHistoryActivityDate() {
        return lastHistoryActivityDate;
    }

    public void setLastHistoryActivityDate(String lastHistoryActivityDate) {
        this.lastHistoryActivityDate = lastHistoryActivityDate;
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

    /**
     * Returns null when productId was never set, so assigning the result to an int throws
     * NullPointerException.
     */
    public Integer getProductId() {
        return productId;
    }

    /**
     * Takes a primitive int that is autoboxed, so this setter cannot put productId back to null.
     */
    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getSpineContent() {
        return spineContent;
    }

    public void setSpineContent(String spineContent) {
        this.spineContent = spineContent;
    }

    public String getTableOfContentEpub3() {
        return tableOfContentEpub3;
    }

    public void setTableOfContentEpub3(String tableOfContentEpub3) {
        this.tableOfContentEpub3 = tableOfContentEpub3;
    }

    public String getTableOfContentHtml() {
        return tableOfContentHtml;
    }

    public void setTableOfContentHtml(String tableOfContentHtml) {
        this.tableOfContentHtml = tableOfContentHtml;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFilePathOfflineMode() {
        return filePathOfflineMode;
    }

    public void setFilePathOfflineMode(String filePathOfflineMode) {
        this.filePathOfflineMode = filePathOfflineMode;
    }

    public String getBookIdentifier() {
        return bookIdentifier;
    }

    public String getNew_() {
        return new_;
    }

    public void setNew_(String new_) {
        this.new_ = new_;
    }

    public String getFeatured() {
        return featured;
    }

    public void setFeatured(String featured) {
        this.featured = featured;
    }

    public void setBookIdentifier(String bookIdentifier) {
        this.bookIdentifier = bookIdentifier;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public Integer getAccountCodeId() {
        return accountCodeId;
    }

    public void setAccountCodeId(Integer accountCodeId) {
        this.accountCodeId = accountCodeId;
    }

    /**
     * Can return null, since isRenewButtonRequired starts null and the Parcel constructor can
     * restore a null.
     */
    public Boolean getRenewButtonRequired() {
        return isRenewButtonRequired;
    }

    public void setRenewButtonRequired(Boolean renewButtonRequired) {
        isRenewButtonRequired = renewButtonRequired;
    }

    public String getDaysRemaining() {
        return daysRemaining;
    }

    public void setDaysRemaining(String daysRemaining) {
        this.daysRemaining = daysRemaining;
    }

    public Boolean getBelow30Days() {
        return isBelow30Days;
    }

    public void setBelow30Days(Boolean below30Days) {
        isBelow30Days = below30Days;
    }

    public int getExpiredSeen() {
        return expiredSeen;
    }

    public void setExpiredSeen(int expiredSeen) {
        this.expiredSeen = expiredSeen;
    }

    public String getDateExpired() {
        return dateExpired;
    }

    public void setDateExpired(String dateExpired) {
        this.dateExpired = dateExpired;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    /**
     * Defaults to false; a copy built from a Parcel takes the written value instead.
     */
    private boolean hasStartDateInTheFuture = false;

    public boolean hasStartDateInTheFuture() {
        return hasStartDateInTheFuture;
    }

    public void setHasStartDateInTheFuture(boolean hasStartDateInTheFuture) {
        this.hasStartDateInTheFuture = hasStartDateInTheFuture;
    }

    /**
     * Neither written by writeToParcel nor read by the Parcel constructor, so a copy built from a
     * Parcel always has null here.
     */
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        // Zero declares that the Parcel holds no file descriptors needing special handling.
        return 0;
    }


    /**
     * How each value is encoded is decided by the inherited write helpers, not here. The order is
     * the Parcel constructor's.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags is not consulted, so every call writes the same sequence whatever the caller
        // passes.
        write(dest, booksId);
        write(dest, author);
        write(dest,bookData);
        write(dest,contentOpfPath);
        write(dest, cover);
        write(dest,datePurchased);
        write(dest, descriptionBook);
        write(dest,isComplete);
        write(dest,lastHistoryActivityDate);
        write(dest,manifestElementContent);
        write(dest,parent);
        // productId may be null at this point; the constructor reads it back with readParcelable
        // rather than readInt.
        write(dest,productId);
        write(dest,publisher);
        write(dest,spineContent);
        write(dest,tableOfContentEpub3);
        write(dest,tableOfContentHtml);
        write(dest, title);
        write(dest,version);
        write(dest,bookVersion);
        write(dest,fileSize);
        write(dest,categoryID);
        write(dest,locked);
        write(dest,isInMyBooks);
        write(dest,new_);
        write(dest,featured);
        write(dest,filePathOfflineMode);
        write(dest,bookIdentifier);
        write(dest,isDownloaded);
        write(dest,downloadedOnDevice);
        write(dest,dateAddedToMyBooks);
        write(dest,hasNewVersion);
        write(dest,date);
        write(dest,isOldVersion);
        // accountCodeId, isRenewButtonRequired and isBelow30Days are boxed; their reads in the
        // constructor cast to Integer, Boolean and Boolean in this same order.
        write(dest,accountCodeId);

        write(dest, isRenewButtonRequired);
        write(dest, daysRemaining);
        write(dest, isBelow30Days);

        write(dest, expiredSeen);
        write(dest, dateExpired);

        write(dest, status);
        write(dest, downloadCount);
        // Final write; it must stay paired with the final read of hasStartDateInTheFuture in the
        // Parcel constructor.
        write(dest, hasStartDateInTheFuture);

    }

    private void readFromParcel(Parcel in) {
        booksId = (Integer) readParcelable(in);
        author = readString(in);
        bookData = readString(in);
        contentOpfPath = readString(in);
        cover = readString(in);
        datePurchased = readString(in);
        descriptionBook = readString(in);
        isComplete = (Integer) readParcelable(in);
        lastHistoryActivityDate = readString(in);
        manifestElementContent = readString(in);
        parent = readString(in);
        productId = (Integer) readParcelable(in);
        publisher = readString(in);
        spineContent = readString(in);
        tableOfContentEpub3 = readString(in);
        tableOfContentHtml = readString(in);
        title = readString(in);
        version = readString(in);
        bookVersion = readString(in);
        fileSize = (Long) readParcelable(in);
        categoryID = readString(in);
        locked = (Boolean) readParcelable(in);
        isInMyBooks = (Boolean) readParcelable(in);
        new_ = readString(in);
        featured = readString(in);
        filePathOfflineMode = readString(in);
        bookIdentifier = readString(in);
        isDownloaded = (Integer) readParcelable(in);
        downloadedOnDevice = (Integer) readParcelable(in);
        dateAddedToMyBooks = readString(in);
        hasNewVersion = (Boolean) readParcelable(in);
        date = (String) readParcelable(in);
        isOldVersion = (Boolean) readParcelable(in);
        accountCodeId = (Integer) readParcelable(in);

        isRenewButtonRequired = (Boolean) readParcelable(in);
        daysRemaining = readString(in);
        isBelow30Days = (Boolean) readParcelable(in);
        expiredSeen = (Integer) readParcelable(in);
        dateExpired = readString(in);

        status = (Integer) readParcelable(in);
        downloadCount = (Integer) readParcelable(in);
        hasStartDateInTheFuture = (Boolean) readParcelable(in);
    }

}
