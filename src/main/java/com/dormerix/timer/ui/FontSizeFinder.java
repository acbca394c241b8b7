/*
 * Works out the largest font size at which a string fits inside a given width and height.
 */
package com.dormerix.timer.ui;

import javafx.geometry.Bounds;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

public class FontSizeFinder {

  /**
   * Measures the text at a first-guess size, then scales linearly. Example: "12:34" in a 500x150
   * box guesses 100. If the text measures 300 wide and 120 tall, the width allows 166.7, but 166.7
   * × 1.2 = 200 exceeds 150, so 150 / 1.2 = 125 is returned.
   */
  public static double findFontSizeThatCanFit(String text, int maxWidth, int maxHeight) {
    double fontSize = (double) maxWidth / Math.max(text.length(), 1);
    Font tempFont = new Font(fontSize);
    fontSize = tempFont.getSize();
    
    // Empty text is measured as a single space so the width ratio is not zero.
    Text textNode = new Text(text.isEmpty() ? " " : text);
    textNode.setFont(tempFont);
    Bounds bounds = textNode.getBoundsInLocal();
    double widthPct = bounds.getWidth() / fontSize;
    double returnVal = maxWidth / widthPct;
    System.out.println(bounds.getWidth() + " " + bounds.getHeight());
    double heightPct = bounds.getHeight() / fontSize;
    if (returnVal * heightPct > maxHeight) {
      returnVal = maxHeight / heightPct;
    }
    return returnVal;
  }
}
