/* Stand-in for the publisher SDK's callback. */
package com.dreamsky.model;

public interface ArgCallback<T> {
    void callback(T value);
}
