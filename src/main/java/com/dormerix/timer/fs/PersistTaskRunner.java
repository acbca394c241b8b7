/*
 * Runs queued PersistTasks on one background daemon thread, shared through getInstance(). Tasks
 * are written one at a time in the order they were added.
 */
package com.dormerix.timer.fs;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PersistTaskRunner {
  private static PersistTaskRunner instance;

  private final BlockingQueue<PersistTask> queue;

  public PersistTaskRunner() {
    this.queue = new LinkedBlockingQueue<>();
    Thread t = new Thread(new Consumer());
    t.setDaemon(true);
    t.start();
    Runtime.getRuntime().addShutdownHook(new Thread(t::interrupt));
  }

  /**
   * Synchronized so concurrent first calls create only one runner and one consumer thread.
   */
  public static synchronized PersistTaskRunner getInstance() {
    if (instance == null) {
      instance = new PersistTaskRunner();
    }
    return instance;
  }

  public void enqueue(PersistTask task) {
    this.queue.add(task);
  }

  class Consumer implements Runnable {
    public void run() {
      try {
        // After an interrupt the loop keeps running while tasks remain queued and exits once the
        // queue is empty.
        while (!Thread.currentThread().isInterrupted() || !queue.isEmpty()) {
          PersistTask task = queue.poll();
          if (task != null) {
            task.writeToFile();
          } else {
            // Polls every 100 ms when idle; an interrupt during the sleep ends the loop.
            Thread.sleep(100);
          }
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

}
