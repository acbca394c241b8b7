/*
 * Writes a fixed string to a target file by first writing a temporary file beside it and then
 * moving that file over the target. Errors are printed and logged rather than thrown.
 */
package com.dormerix.timer.fs;

import com.dormerix.timer.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class PersistTask {
  private final String content;
  private final File targetFile;

  public PersistTask(String content, File targetFile) {
    this.content = content;
    this.targetFile = targetFile;
  }

  public void writeToFile() {
    // Create a temporary file in the same directory as the target file
    File tempFile = null;
    try {
      createTargetDirectory();
      long start = System.currentTimeMillis();
      // The temp file is placed in the target's own directory, so the move stays on one file
      // system and the target is never left half written.
      tempFile = File.createTempFile("temp", ".tmp", targetFile.getParentFile());

      // Write to the temporary file
      try (BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile, false))) {
        writer.write(content);
      }

      // REPLACE_EXISTING lets the move overwrite an earlier save.
      Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      long now = System.currentTimeMillis();
      Logger.log("PersistTask", "Wrote " + targetFile.getAbsolutePath() + " to disk in " + (now - start) + "ms.");
    } catch (Throwable e) {
      e.printStackTrace();
      Logger.log("PersistTask", "Error saving to " + targetFile.getAbsolutePath());
    } finally {
      // After a successful move the temp file is gone, so this only removes leftovers from a
      // failed write.
      if (tempFile != null && tempFile.exists()) {
        tempFile.delete();
      }
    }
  }

  /**
   * A failure here is only logged; createTempFile then fails and writeToFile reports the error.
   */
  private void createTargetDirectory() {
    Path path = Paths.get(targetFile.getParent());
    if (!Files.exists(path)) {
      try {
        Files.createDirectories(path);
        Logger.log("PersistTask", "Created directory " + path.toString());
      } catch (Exception e) {
        e.printStackTrace();
        Logger.log("PersistTask", "Failed to create directory " + path.toString());
      }

    }

  }
}
