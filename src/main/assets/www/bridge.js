/*
 * The page side of ca.dalviro.android.bridge.BridgeWebView. Messages are JSON texts: to Java
 * through the object AndroidBridge that the view adds, from Java through
 * Bridge._handleMessageFromNative. A message names a handler and carries data (text) and a
 * callbackId, or answers one with responseId and responseData.
 */
(function () {
    var handlers = {}, callbacks = {}, uniqueId = 0;

    function text(value) {
        return value === undefined || value === null || typeof value === 'string' ? value : JSON.stringify(value);
    }

    function send(message) {
        window.AndroidBridge.send(JSON.stringify(message));
    }

    window.Bridge = {
        registerHandler: function (name, handler) {
            handlers[name] = handler;
        },
        callHandler: function (name, data, callback) {
            var message = {handlerName: name, data: text(data)};
            if (callback) {
                message.callbackId = 'js_cb_' + (++uniqueId);
                callbacks[message.callbackId] = callback;
            }
            send(message);
        },
        _handleMessageFromNative: function (message) {
            if (message.responseId) {
                var callback = callbacks[message.responseId];
                delete callbacks[message.responseId];
                if (callback) callback(message.responseData);
                return;
            }
            var respond = function (data) {
                if (message.callbackId) send({responseId: message.callbackId, responseData: text(data)});
            };
            var handler = handlers[message.handlerName];
            if (handler) handler(message.data, respond); else respond('');
        },
        /* The activity's progress channel: state 0 while the page works, 1 when it is done. */
        save: function (state) {
            prompt('android', JSON.stringify({method: 'save', state: state}));
        },
        /* The activity's answer to save(1); nothing waits for it. */
        callBack: function () {
        }
    };

    document.addEventListener('DOMContentLoaded', function () {
        window.AndroidBridge.ready();
    });
})();
