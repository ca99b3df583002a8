/*
 * Caps how many AsyncTasks run at once. execute starts a task if fewer than the cap are tracked as
 * running; otherwise it parks the task with its params in a first-in-first-out pending list.
 * onTaskComplete drops the finished task and starts the oldest parked one. Callers must report
 * each finished task through onTaskComplete, or its slot stays taken and parked tasks never start.
 */
package com.tapjoy;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class AsyncTaskQueue {
  
  private int maxConcurrent;
  private ArrayList runningTasks = new ArrayList();
  private ArrayList pendingTasks = new ArrayList();
  
  /**
   * Limits of 5 or more are clamped to 4, so new AsyncTaskQueue(10) allows 4 at once; a limit of
   * zero sends every task to the pending list.
   */
  public AsyncTaskQueue(int limit) {
    maxConcurrent = limit;
    
    if (maxConcurrent >= 5) {
      maxConcurrent = 4;
    }
  }
  
  public int getMaxConcurrent() {
    return maxConcurrent;
  }
  
  public boolean removeTask(AsyncTask task) {
    boolean success = false;
    if (runningTasks.contains(task)) {
      runningTasks.remove(task);
      success = true;
    }
    return success;
  }
  
  /**
   * Always returns true; a null params array runs the task with no arguments.
   */
  public boolean execute(AsyncTask task, Object... params) {
    boolean success = true;
    if (runningTasks.size() < maxConcurrent) {
      runningTasks.add(task);
      try {
        if (params != null) {
          task.execute(params);
        } else {
          task.execute();
        }
      } catch (RejectedExecutionException e) {}
    } else {
      // Queued as {task, params} until a running slot frees up
      Object[] taskData = new Object[] { task, params };
      pendingTasks.add(taskData);
    }
    return success;
  }

  public boolean onTaskComplete(AsyncTask task) {
    removeTask(task);
    
    // Starts at most one parked task per completion, oldest first, and execute checks the cap
    // again.
    if (pendingTasks.size() > 0 && runningTasks.size() < maxConcurrent) {      
      Object[] firstTask = (Object[])pendingTasks.get(0);
      pendingTasks.remove(firstTask);
      execute((AsyncTask)firstTask[0], (Object[])firstTask[1]);
    }
    return false;
  }
}
