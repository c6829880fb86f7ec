package ca.dalviro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * The account part of a sync request (SyncDictionary.Account): the account id and the time of its
 * last sync.
 */
public class AccountSyncModel {

    @SerializedName("AccountId")
    private int accountId;
    @SerializedName("Timestamp")
    private String timestamp;

    public AccountSyncModel() {
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
