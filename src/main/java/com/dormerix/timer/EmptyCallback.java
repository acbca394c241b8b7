/*
 * A callback that takes no arguments and returns nothing.
 */
package com.dormerix.timer;

public interface EmptyCallback {
    void call();
}
