package com.dormerix.timer.ui;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

// A text field that takes whole numbers only.
public class NumberTextField extends TextField {
    public NumberTextField() {
        setTextFormatter(new TextFormatter<>(change -> change.getControlNewText().matches("\\d*") ? change : null));
    }
}
