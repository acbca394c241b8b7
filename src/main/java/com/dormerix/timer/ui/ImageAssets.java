/*
 * Static registry that decodes an image from its stream when it is added and returns it by name.
 * An unknown name gives null, and adding the same name again replaces the earlier image.
 */
package com.dormerix.timer.ui;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

public class ImageAssets {
  private static final Map<String, Image> images = new HashMap<>();

  public static void add(String name, InputStream is) {
    images.put(name, new Image(is));
  }

  public static Image get(String name) {
    return images.get(name);
  }
}
