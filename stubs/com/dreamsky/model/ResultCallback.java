/* Stand-in for the publisher SDK's callback. */
package com.dreamsky.model;

public interface ResultCallback<T> {
    void callback(boolean success, T result);
}
