/* Stand-in for the publisher SDK's callback. */
package com.dreamsky.model;

public interface VoidCallback {
    void callback();
}
