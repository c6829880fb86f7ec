/*
 * Bundles an immutable flag for showing an expired filter with a count of newly expired items;
 * both are fixed in the constructor and only read afterwards.
 */
package ca.dalviro.android.model;

public class ExpiredModel {

    private final boolean showExpiredFilter;
    private final int numOfNewExpired;

    public ExpiredModel(boolean showExpiredFilter, int numOfNewExpired) {
        this.showExpiredFilter = showExpiredFilter;
        this.numOfNewExpired = numOfNewExpired;
    }

    public boolean isShowExpiredFilter() {
        return showExpiredFilter;
    }

    public int getNumOfNewExpired() {
        return numOfNewExpired;
    }
}
