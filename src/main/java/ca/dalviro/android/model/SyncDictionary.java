/*
 * Holds one sync exchange as mutable fields: the account application ID, the current and last sync
 * timestamps, an account object, and lists of marking positions and EPub history positions. Each
 * accessor only stores or returns a value or reference.
 */
package ca.dalviro.android.model;

import java.util.List;

public class SyncDictionary {
    private int AccountApplicationId;
    /**
     * Both timestamps are kept as strings, and no format or ordering between them is checked.
     */
    private String CurrentSyncTimestamp;
    private AccountSyncModel Account;
    /**
     * The lists are stored by reference, so later changes by the caller show through the getters.
     */
    private List<MarkingSyncPosition> Markings;
    private List<EPubSyncPosition> EPubHistoryActivities;
    private String LastSyncTimestamp;

    public int getAccountApplicationId() {
        return AccountApplicationId;
    }
    public void setAccountApplicationId(int accountApplicationId) {
        // The capitalized field name differs from the parameter, so the plain assignment targets
        // the field.
        AccountApplicationId = accountApplicationId;
    }
    public String getCurrentSyncTimestamp() {
        return CurrentSyncTimestamp;
    }
    /**
     * Stores the value as given, with no parsing.
     */
    public void setCurrentSyncTimestamp(String currentSyncTimestamp) {
        CurrentSyncTimestamp = currentSyncTimestamp;
    }
    public AccountSyncModel getAccount() {
        return Account;
    }
    public void setAccount(AccountSyncModel account) {
        this.Account = account;
    }
    public List<MarkingSyncPosition> getMarkings() {
        return Markings;
    }
    public void setMarkings(List<MarkingSyncPosition> markings) {
        this.Markings = markings;
    }
    public List<EPubSyncPosition> getEPubHistoryActivities() {
        return EPubHistoryActivities;
    }
    public void setEPubHistoryActivities(List<EPubSyncPosition> ePubHistoryActivities) {
        this.EPubHistoryActivities = ePubHistoryActivities;
    }
    public String getLastSyncTimestamp() {
        return LastSyncTimestamp;
    }
    public void setLastSyncTimestamp(String lastSyncTimestamp) {
        LastSyncTimestamp = lastSyncTimestamp;
    }

}
