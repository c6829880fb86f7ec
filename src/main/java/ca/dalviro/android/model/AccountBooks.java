/*
 * Mutable holder for one account-to-book link: numeric ids for the link, the book, the account and
 * an account code, plus dates, counters and flags. Dates are kept as raw strings and flags as
 * ints, and nothing here parses, checks or converts them. The ten-argument constructor fills
 * everything except numberOfDownloads, which must be set separately through its setter. The
 * no-argument constructor leaves every int at 0 and every string null until the setters fill them.
 */
package ca.dalviro.android.model;

public class AccountBooks {
    private int accountBookId;
    private String dateAddedToMyBooks;
    /**
     * Stored as an int rather than a boolean, so callers decide which values they treat as set;
     * the class accepts any int.
     */
    private int isDownloaded;
    private String lastHistoryActivityDate;
    private int book;
    private int account;
    private int accountCodeId;
    /**
     * Kept as given; this class does not compare startDate with endDate or enforce any order
     * between them.
     */
    private String startDate;
    private String endDate;
    private int expiredSeen;
    private int numberOfDownloads;

    public int getAccountBookId() {
        return accountBookId;
    }

    public void setAccountBookId(int accountBookId) {
        this.accountBookId = accountBookId;
    }

    public String getDateAddedToMyBooks() {
        return dateAddedToMyBooks;
    }

    public void setDateAddedToMyBooks(String dateAddedToMyBooks) {
        this.dateAddedToMyBooks = dateAddedToMyBooks;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getLastHistoryActivityDate() {
        return lastHistoryActivityDate;
    }

    public void setLastHistoryActivityDate(String lastHistoryActivityDate) {
        this.lastHistoryActivityDate = lastHistoryActivityDate;
    }

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public int getAccount() {
        return account;
    }

    public void setAccount(int account) {
        this.account = account;
    }

    public int getAccountCodeId() {
        return accountCodeId;
    }

    public void setAccountCodeId(int accountCodeId) {
        this.accountCodeId = accountCodeId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public int getExpiredSeen() {
        return expiredSeen;
    }

    public void setExpiredSeen(int expiredSeen) {
        this.expiredSeen = expiredSeen;
    }

    /**
     * Does not take numberOfDownloads, so an instance built here reports 0 downloads until
     * setNumberOfDownloads is called.
     */
    public AccountBooks(int accountBookId, String dateAddedToMyBooks, int isDownloaded, String lastHistoryActivityDate, int book, int account, int accountCodeId, String startDate, String endDate, int expiredSeen) {
        this.accountBookId = accountBookId;
        this.dateAddedToMyBooks = dateAddedToMyBooks;
        this.isDownloaded = isDownloaded;
        this.lastHistoryActivityDate = lastHistoryActivityDate;
        this.book = book;
        this.account = account;
        this.accountCodeId = accountCodeId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.expiredSeen = expiredSeen;
    }

    /**
     * Leaves every field at its Java default for callers that fill the object through setters
     * afterwards.
     */
    public AccountBooks() {
    }

    public int getNumberOfDownloads() {
        return numberOfDownloads;
    }

    public void setNumberOfDownloads(int numberOfDownloads) {
        this.numberOfDownloads = numberOfDownloads;
    }
}
