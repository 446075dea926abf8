/* Stand-in for the publisher SDK's callback. */
package com.dreamsky.model;

public interface ChargeCallback {
    void callback(boolean status, String productId, String orderId);
}
