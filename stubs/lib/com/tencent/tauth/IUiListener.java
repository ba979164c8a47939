package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's result listener (the SDK is not served by a package registry).
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
