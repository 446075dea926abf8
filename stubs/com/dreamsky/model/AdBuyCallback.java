/* Stand-in for the publisher SDK's rewarded-video callback. */
package com.dreamsky.model;

public interface AdBuyCallback {
    void buyResultCallback(int result);
    void onContentDismiss();
    void onContentShow();
}
