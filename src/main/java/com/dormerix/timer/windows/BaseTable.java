/*
 * Vertical table base whose subclasses supply a toolbar and toggle their keyboard shortcuts.
 */
package com.dormerix.timer.windows;

import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public abstract class BaseTable extends VBox
{
    public abstract void setShortcutsEnabled(boolean enabled);
    public abstract Pane getToolbar();
}
