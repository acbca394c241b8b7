/*
 * Wraps a change counter so Gson emits it as {"id": n}.
 */
package com.dormerix.timer.server;

public class ChangeCount {
    public final int id;

    public ChangeCount(int id) {
        this.id = id;
    }
}
