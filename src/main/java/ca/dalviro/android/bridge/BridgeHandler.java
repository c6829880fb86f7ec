package ca.dalviro.android.bridge;

/**
 * Answers one message the page sends under a handler name. data is the page's payload as text;
 * function sends the answer back to the page's callback.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function) throws Exception;
}
