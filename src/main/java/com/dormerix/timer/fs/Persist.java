/*
 * Saves and loads one class of objects as JSON files named from a base name and a suffix. save()
 * serializes with the shared JSON Gson. It can skip output equal to the previous save, and it
 * either writes the file at once or hands a PersistTask to the shared PersistTaskRunner. load()
 * reads the whole file back and parses it into the stored class.
 */
package com.dormerix.timer.fs;

import com.dormerix.invoker.JSON;
import com.dormerix.timer.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Persist<T> {
  final String name;
  final Class<T> clazz;

  public Persist(String name, Class<T> clazz) {
    this.name = name;
    this.clazz = clazz;
  }

  /**
   * One value per Persist instance, shared by all suffixes, so duplicate checks compare against
   * the last save to any suffix.
   */
  private String lastWrittenValue;

  public void save(T instance, String fileSuffix, boolean skipIfDuplicated) {
    save(instance, fileSuffix, skipIfDuplicated, false);
  }

  public void save(
      T instance, String fileSuffix, boolean skipIfDuplicated, boolean saveImmediately) {
    long start = System.currentTimeMillis();
    File file = getFile(fileSuffix);
    String path = file.getPath();
    Logger.log("Persist", "Saving to " + path);
    var json = getJSON(instance);
    if (skipIfDuplicated && json.equals(lastWrittenValue)) {
      Logger.log("Persist", "Data unchanged, not saving.");
      return;
    }
    var task = new PersistTask(json, file);
    // With saveImmediately the write runs on the caller's thread; otherwise it runs later on the
    // runner's thread.
    if (saveImmediately) {
      task.writeToFile();
    } else {
      PersistTaskRunner.getInstance().enqueue(task);
    }
    Logger.log(
        "Persist",
        "Queued save to " + path + " in " + (System.currentTimeMillis() - start) + "ms.");
    // Set when the save is started, before the write is known to succeed.
    lastWrittenValue = json;
  }

  public String getJSON(T instance) {
    return JSON.getGson().toJson(instance, clazz);
  }

  private File getFile(String fileSuffix) {
    // For example, name "state" and suffix "main" give ~/.dormerix/state-main.json.
    return FileSystem.getFile(name + "-" + fileSuffix + ".json");
  }

  public long getLastSaveTime(String fileSuffix) {
    // File.lastModified returns 0 when the file does not exist.
    return getFile(fileSuffix).lastModified();
  }

  public boolean exists(String fileSuffix) {
    return getFile(fileSuffix).exists();
  }

  public T load(String fileSuffix) {
    File file = getFile(fileSuffix);
    Logger.log("Persist", "Loading from " + file.getAbsolutePath());
    long start = System.currentTimeMillis();
    try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
      StringBuilder data = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // readLine strips line breaks, so lines are joined without them before parsing.
        data.append(line);
      }
      var response = JSON.getGson().fromJson(data.toString(), clazz);
      long duration = System.currentTimeMillis() - start;
      Logger.log("Persist", "Loaded from " + file.getAbsolutePath() + " in " + duration + "ms.");
      return response;
    } catch (IOException e) {
      e.printStackTrace();
      Logger.log("Persist", "Error loading from " + file.getAbsolutePath());
    }
    // Reached on any IOException, including a missing file; parse errors are not caught here.
    return null;
  }
}
