package ca.dalviro.android.bridge;

/**
 * Receives the answer to a message: the page's answer to a Java call, or the text a Java handler
 * sends back to the page.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
