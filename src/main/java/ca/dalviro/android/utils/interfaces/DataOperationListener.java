/*
 * One-method callback interface signalled with no arguments through onFinish.
 */
package ca.dalviro.android.utils.interfaces;

public interface DataOperationListener {
    void onFinish();
}
