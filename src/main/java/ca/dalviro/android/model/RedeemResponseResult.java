/*
 * Gson maps the "Result" part of a redeem reply into this immutable object: a list of account
 * codes and a start date and end date.
 */
package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RedeemResponseResult {
    @SerializedName("AccountCodes")
    private final List<AccountCode> accountCodes;
    /**
     * Dates are kept as the raw JSON strings; nothing here parses or compares them.
     */
    @SerializedName("EndDate")
    private final String endDate;
    @SerializedName("StartDate")
    private final String startDate;

    /**
     * Stores the list reference given, so the caller and this object share it.
     */
    public RedeemResponseResult(List<AccountCode> accountCodes, String endDate, String startDate) {
        this.accountCodes = accountCodes;
        this.endDate = endDate;
        this.startDate = startDate;
    }

    public List<AccountCode> getAccountCodes() {
        return accountCodes;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartDate() {
        return startDate;
    }
}
