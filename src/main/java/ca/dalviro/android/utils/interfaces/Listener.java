/*
 * Two no-argument callbacks: one for an available-button click, one for no connection.
 */
package ca.dalviro.android.utils.interfaces;

public interface Listener {

    void onAvailableBtnClick();
    void onNoInternetConnection();
}
