package ca.dalviro.android.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * A WebView that exchanges messages with the JavaScript object Bridge of its page
 * (assets/www/bridge.js). The page sends JSON text through the Java object added as
 * "AndroidBridge"; Java sends by evaluating Bridge._handleMessageFromNative(message). A message
 * either names a handler and carries data and an optional callbackId, or answers an earlier
 * message with responseId and responseData. Messages from Java wait in startupMessages until the
 * loaded page reports that its bridge is ready.
 */
public class BridgeWebView extends WebView {

    private final Map<String, BridgeHandler> messageHandlers = new HashMap<>();
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<String> startupMessages = new ArrayList<>();
    private BridgeHandler defaultHandler = new DefaultHandler();
    private long uniqueId = 0;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(new JsChannel(), "AndroidBridge");
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            messageHandlers.put(handlerName, handler);
        }
    }

    /**
     * Calls the page's handler handlerName with data; its answer reaches responseCallback.
     */
    public void callHandler(String handlerName, String data, CallBackFunction responseCallback) {
        JsonObject message = new JsonObject();
        message.addProperty("handlerName", handlerName);
        message.addProperty("data", data);
        if (responseCallback != null) {
            String callbackId = "java_cb_" + (++uniqueId);
            responseCallbacks.put(callbackId, responseCallback);
            message.addProperty("callbackId", callbackId);
        }
        dispatch(message.toString());
    }

    /**
     * A new page has a new Bridge: messages wait again until it is ready (those still waiting for
     * the page before are kept).
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (startupMessages == null) {
            startupMessages = new ArrayList<>();
        }
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    private void dispatch(final String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(message);
                }
            });
        } else if (startupMessages != null) {
            startupMessages.add(message);
        } else {
            // Gson escapes quotes, '<', '>' and line separators, so the JSON is a safe JS literal.
            evaluateJavascript("Bridge._handleMessageFromNative(" + message + ");", null);
        }
    }

    private void flushStartupMessages() {
        List<String> messages = startupMessages;
        startupMessages = null;
        if (messages != null) {
            for (String message : messages) {
                dispatch(message);
            }
        }
    }

    private void handleMessage(String json) {
        JsonObject message = new JsonParser().parse(json).getAsJsonObject();
        String responseId = text(message.get("responseId"));
        if (responseId != null) {
            CallBackFunction callback = responseCallbacks.remove(responseId);
            if (callback != null) {
                callback.onCallBack(text(message.get("responseData")));
            }
            return;
        }
        final String callbackId = text(message.get("callbackId"));
        CallBackFunction answer = new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId != null) {
                    JsonObject response = new JsonObject();
                    response.addProperty("responseId", callbackId);
                    response.addProperty("responseData", data);
                    dispatch(response.toString());
                }
            }
        };
        BridgeHandler handler = messageHandlers.get(text(message.get("handlerName")));
        try {
            (handler != null ? handler : defaultHandler).handler(text(message.get("data")), answer);
        } catch (Exception e) {
            Timber.e(e, "bridge handler %s", text(message.get("handlerName")));
        }
    }

    private static String text(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * What the page calls; WebView calls it on a background thread, so each message is handed to
     * the main thread.
     */
    private class JsChannel {

        @JavascriptInterface
        public void send(final String message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleMessage(message);
                }
            });
        }

        @JavascriptInterface
        public void ready() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    flushStartupMessages();
                }
            });
        }
    }
}
