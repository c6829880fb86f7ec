/*
 * Two-method callback contract with separate no-argument data and object signals.
 */
package ca.dalviro.android.utils.interfaces;

public interface DownloadInitialContentInterface {
    void onDataLoaded();
    void onObjectReady();
}
