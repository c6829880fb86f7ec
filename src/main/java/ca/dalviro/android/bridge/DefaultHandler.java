package ca.dalviro.android.bridge;

/**
 * Handles messages whose handler name has no registered handler: it answers with an empty text
 * so the page's callback is not left waiting.
 */
public class DefaultHandler implements BridgeHandler {

    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack("");
        }
    }
}
