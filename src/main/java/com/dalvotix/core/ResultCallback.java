package com.dalvotix.core;

/**
 * Single-method callback; the dialog and popup helpers here always pass null as the result.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
