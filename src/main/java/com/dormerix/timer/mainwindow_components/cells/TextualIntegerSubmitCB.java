/*
 * A callback that receives a row item together with its raw text and its parsed Integer value.
 */
package com.dormerix.timer.mainwindow_components.cells;

public interface TextualIntegerSubmitCB<T> {
    void call(T item, String rawText, Integer value);
}
