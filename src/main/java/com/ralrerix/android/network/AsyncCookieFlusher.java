/*
 * Batches WebView cookie flushes through one shared instance and one timer thread. scheduleFlush
 * marks cookies dirty and, if no task is running, starts a repeating task every flushIntervalMs
 * (first run at once). Each run flushes only when the dirty flag was set since the last run. After
 * maxIdleMs without changes the task cancels itself and clears flushTask, so the next
 * scheduleFlush starts a new one.
 */
package com.ralrerix.android.network;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncCookieFlusher {

  private static volatile AsyncCookieFlusher instance;

  private int flushIntervalMs = 5000;
  private int maxIdleMs = 60000;
  private int idleMs = 0;
  private AtomicBoolean dirty = new AtomicBoolean(false);
  private TimerTask flushTask = null;
  private Timer flushTimer = new Timer("asyncFlushCookieTimer");

  private static void flushCookies() {
    WebViewCookieJar.getCookieManager().flush();
  }

  public static AsyncCookieFlusher getInstance() {
    if (instance == null) {
      synchronized (AsyncCookieFlusher.class) {

        if (instance == null) {
          instance = new AsyncCookieFlusher();
        }
      }
    }
    return instance;
  }

  private TimerTask createFlushTask(){
    return new TimerTask() {
      @Override
      public void run() {
        if (dirty.getAndSet(false)) {
          flushCookies();
          idleMs = 0;
        } else {
          idleMs += getFlushIntervalMs();
          if (idleMs >= getMaxIdleMs()) {
            // The dirty flag is checked again under the lock that scheduleFlush also takes. Either
            // a flush that raced in here keeps the task alive, or scheduleFlush sees flushTask as
            // null and schedules a new task.
            synchronized (AsyncCookieFlusher.this) {
              if (!dirty.get()) {
                flushTask = null;
                this.cancel();
                idleMs = 0;
              }
            }
          }
        }
      }
    };
  }

  public void scheduleFlush() {
    dirty.set(true);
    synchronized (this) {
      if (flushTask == null) {
        flushTask = createFlushTask();
        flushTimer.schedule(flushTask, 0, getFlushIntervalMs());
      }
    }
  }

  public int getMaxIdleMs() {
    return maxIdleMs;
  }

  public int getFlushIntervalMs() {
    return flushIntervalMs;
  }
}
