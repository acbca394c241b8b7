/*
 * A callback taking two values, of types A and B, and returning nothing.
 */
package com.dormerix.timer;

public interface Callback2P<A, B> {
    void call(A a, B b);
}
