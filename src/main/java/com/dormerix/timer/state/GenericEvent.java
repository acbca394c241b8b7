/*
 * Pairs a name with an untyped data payload as one event.
 */
package com.dormerix.timer.state;

public class GenericEvent {
    public String name;
    public Object data;

    public GenericEvent(String name, Object data) {
        this.name = name;
        this.data = data;
    }
}
