/*
 * Maps a file name to a path in the .dormerix folder of the user's home.
 */
package com.dormerix.timer.fs;

import java.io.File;

public class FileSystem {
  public static File getFile(String fileName) {
    String userHome = System.getProperty("user.home");
    return new File(userHome + File.separator + ".dormerix" + File.separator + fileName);
  }
}
