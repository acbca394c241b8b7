/*
 * A styled row of labels, one per key. set creates and appends a label on a key's first use and
 * reuses it afterwards, so labels keep first-use order. Every call restyles the label with the
 * given color, #333333 by default.
 */
package com.dormerix.timer.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class StatBar<T> extends HBox {
  private final Map<T, Label> labels = new HashMap<>();

  public StatBar() {
    setPadding(new Insets(5, 10, 5, 10));
    setSpacing(10);
    setStyle("-fx-background-color: #EEEEEE; -fx-border-color: black; -fx-padding: 5px;");
  }

  public Label set(T key, String text, String color) {
    Label lbl = labels.get(key);

    if (lbl == null) {
      lbl = new Label(text);
      getChildren().add(lbl);
      labels.put(key, lbl);
    } else {
      lbl.setText(text);
    }

    lbl.setStyle(String.format("-fx-text-fill: %s; -fx-font-weight: bold;", color));
    return lbl;
  }

  public Label set(T key, String text) {
    return set(key, text, "#333333");
  }
}
