/* Stand-in for the publisher SDK's callback. */
package com.dreamsky.model;

public interface LoginJsonCallback {
    void callback(boolean status, String info);
}
