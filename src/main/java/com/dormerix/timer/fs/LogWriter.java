/*
 * Appends objects as JSON lines to a log file, one file per filename. Callers hand records to
 * write(), which only queues them. A background thread takes them one by one, serializes each with
 * Gson and flushes it to disk. The thread is a daemon and is interrupted by a shutdown hook.
 */
package com.dormerix.timer.fs;

import com.google.gson.Gson;
import com.dormerix.timer.Logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogWriter {
  private final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
  private final String filename;
  private final Gson gson = new Gson();

  public LogWriter(String filename) {
    this.filename = filename;
    // The file is opened on the writer thread, so a failure to open is only logged there and never
    // reaches the constructor's caller.
    var writerThread = new Thread(this::processQueue, String.format("log-writer-%s", filename));
    writerThread.setDaemon(true);
    writerThread.start();
    Runtime.getRuntime().addShutdownHook(new Thread(writerThread::interrupt));
  }

  /**
   * The queue is unbounded, so put does not wait for the writer; if the caller is interrupted, the
   * record is dropped and the interrupt flag is restored.
   */
  public void write(Object data) {
    try {
      queue.put(data);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void processQueue() {
    try (BufferedWriter writer = new BufferedWriter(
        new FileWriter(FileSystem.getFile(filename + ".jsonl").getAbsolutePath(), true))) {
      // When interrupted, take throws and the loop ends; try-with-resources then closes the file.
      while (!Thread.currentThread().isInterrupted()) {
        try {
          Object data = queue.take();
          // Any error in serializing or writing one record is printed and the loop goes on to the
          // next record.
          writer.write(gson.toJson(data));
          writer.newLine();
          writer.flush();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        } catch (Throwable throwable) {
          throwable.printStackTrace();
        }
      }
    } catch (IOException e) {
      Logger.log("LogWriter", String.format("Warning! Could not open log for %s!", filename));
      e.printStackTrace();
    }
  }
}
