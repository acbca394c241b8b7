/*
 * Marks one button of a fixed list as selected by giving it an inline background and border
 * colour. Every other button is put back to the inline style it had when the group was built.
 */
package com.dormerix.timer.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;

public class ButtonGroup {
  private final List<Button> buttons;
  /**
   * Holds each button's inline style as captured in the constructor. A style set on a button after
   * construction is overwritten the next time setActive runs.
   */
  private final Map<Button, String> defaultStyles;
  private final String selectedBackground;
  private final String selectedBorder;
  
  public ButtonGroup(List<Button> buttons, String selectedBackground, String selectedBorder) {
    this.buttons = buttons;
    this.defaultStyles = new HashMap<>();
    for (Button currentButton : this.buttons) {
      this.defaultStyles.put(currentButton, currentButton.getStyle());
    }
    this.selectedBackground = selectedBackground;
    this.selectedBorder = selectedBorder;
  }
  
  public void setActive(Button activeButton) {
    for (Button currentButton : this.buttons) {
      // Buttons are compared by identity. Passing a button that is not in the list returns every
      // button to its default style.
      if (currentButton == activeButton) {
        currentButton.setStyle(String.format("-fx-background-color: %s; -fx-border-color: %s;", this.selectedBackground, this.selectedBorder));
      } else {
        currentButton.setStyle(this.defaultStyles.get(currentButton));
      }
    }
  }
  
}
