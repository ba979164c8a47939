/* The app's JS bridge (JsBridge, reached through the EYOAPI interface of CustomWebView). */
/* A page calls WebViewJsBridge.call(methodName, parameters, callback); the app answers with */
/* _nativeCallJs({callbackId, data}). The app may inject this file with its line breaks removed, */
/* so every statement ends in a semicolon and comments are block comments. */
(function () {
    if (window.WebViewJsBridge) {
        return;
    }
    var callbacks = {};
    var nextId = 0;
    window.WebViewJsBridge = {
        call: function (methodName, parameters, callback) {
            var callbackId = 'cb' + (nextId++);
            if (callback) {
                callbacks[callbackId] = callback;
            }
            window.EYOAPI.call(JSON.stringify({methodName: methodName, parameters: parameters || {}, callbackId: callbackId}));
        }
    };
    window._nativeCallJs = function (response) {
        var callback = callbacks[response.callbackId];
        if (callback) {
            delete callbacks[response.callbackId];
            callback(response.data || {});
        }
    };
})();
