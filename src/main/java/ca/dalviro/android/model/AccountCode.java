/*
 * Read-only record of an account code whose fields are bound by Gson to JSON keys written in
 * capitalised form, such as "AccountId" for accountId. The fields are final and have getters but
 * no setters, so an instance never changes once it is built.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

public class AccountCode {
    /**
     * Without this annotation Gson would look for the key "id"; the capitalised key must match the
     * JSON exactly.
     */
    @SerializedName("Id")
    private final Integer id;
    @SerializedName("AccountId")
    private final Integer accountId;
    @SerializedName("ProductId")
    private final Integer productId;
    @SerializedName("BookId")
    private final Integer bookId;
    @SerializedName("Date")
    private final String date;
    @SerializedName("StartDate")
    private final String startDate;
    @SerializedName("EndDate")
    private final String endDate;
    @SerializedName("NumberOfDownloads")
    private final Integer numberOfDownloads;

    /**
     * Takes boxed values, so any argument may be null and is stored as given.
     */
    public AccountCode(Integer id, Integer accountId, Integer productId, Integer bookId, String date, String startDate, String endDate, Integer numberOfDownloads) {
        this.id = id;
        this.accountId = accountId;
        this.productId = productId;
        this.bookId = bookId;
        this.date = date;
        this.startDate = startDate;
        this.endDate = endDate;
        this.numberOfDownloads = numberOfDownloads;
    }

    public Integer getId() {
        return id;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public Integer getProductId() {
        return productId;
    }

    public Integer getBookId() {
        return bookId;
    }

    public String getDate() {
        return date;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Returns an Integer that may be null; unboxing it into an int throws NullPointerException.
     */
    public Integer getNumberOfDownloads() {
        return numberOfDownloads;
    }

}
