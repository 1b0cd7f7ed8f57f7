/*
 * Receives the outcome of an asynchronous call, either a value or a failure.
 */
package com.tapsdk.tapad.internal;

public interface Callback<T> {
    void onSuccess(T t);

    void onFail(Exception e);
}
