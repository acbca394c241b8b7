/*
 * Keeps a static map from font names to URLs, and creates fonts of one fixed family at a requested
 * size.
 */
package com.dormerix.timer.ui;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.text.Font;

public class FontProvider {
  private static final Map<String, URL> fonts = new HashMap<>(1);
  
  public static void add(String name, URL url) {
    fonts.put(name, url);
  }
  
  public static Font load(String name, double size) {
    return new Font("DSEG14 Modern", size);
  }
  
}
