/*
 * Single no-argument callback for dismissing a progress dialog immediately.
 */
package ca.dalviro.android.utils.interfaces;

public interface ProgressListener {
    void dismissProgressDialogNow();
}
