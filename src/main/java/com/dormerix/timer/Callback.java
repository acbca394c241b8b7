/*
 * A one-argument callback taking a value of type T and returning nothing.
 */
package com.dormerix.timer;

public interface Callback<T> {
    void call(T value);
}
