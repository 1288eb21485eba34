/*
 * Sends requests one at a time on a tagged executor and coalesces whatever piled up meanwhile into
 * a single request. enqueue adds to the queue and submits this runnable when no task is pending or
 * the last one finished. run drains the queue, merging every drained request's closed page ids and
 * the last valid restored id into the newest request's params, sends only that one and blocks
 * until it answers. The earlier drained requests are not sent, and after each send run resubmits
 * itself if more work arrived.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.SubmitTransactions.ResponseListener;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;

public class SerialRequestQueue implements Runnable {

  /**
   * Created eagerly, so all callers share one queue.
   */
  private static SerialRequestQueue instance = new SerialRequestQueue();

  private static class Request2 {
    public MstrApplication      application;
    public String               path;
    public Map<String, Object>  params;
    public Project              project;
    public boolean              forceRefresh;
    public ResponseListener     callback;

    public Request2(MstrApplication application, String path, Map<String, Object> params, Project project, boolean forceRefresh, ResponseListener callback) {
      this.application  = application;
      this.path         = path;
      this.params       = params;
      this.project      = project;
      this.forceRefresh = forceRefresh;
      this.callback     = callback;
    }
  }

  private final Queue<Request2>   queue = new ArrayDeque<>();
  /**
   * The Future of the submitted run, or null when none is scheduled, and it is only touched while
   * holding the queue lock.
   */
  private Future<?>               pendingTask;

  private Request2 drainQueue() {
    synchronized (queue) {
      // The string "0" serves as the empty value for restored and as the fallback for unreadable
      // closed entries.
      String restored = "0";
      // Records how many closed ids came before the chosen restored id, so only ids closed at the
      // same time or later can cancel it.
      int restoredFrom = 0;
      JSONArray closed = new JSONArray();
      Request2 returnRequest = null;

      while (!queue.isEmpty()) {
        Request2 next = queue.poll();
        returnRequest = next;
        // Take the "restored" page id from the request parameters if it is valid
        if (next.params.containsKey("restored")) {
          String restoredParamRaw = (String)next.params.get("restored");
          if (FragmentStack.isValidPageId(restoredParamRaw)) {
            restored = restoredParamRaw;
            restoredFrom = closed.length();
          }
        }

        // Collect the "closed" page ids from the request parameters
        if (next.params.containsKey("closed")) {
          // A null closed parameter is skipped.
          JSONArray closedParamRaw = (JSONArray)next.params.get("closed");
          if (null != closedParamRaw) {
            for (int i = 0; i < closedParamRaw.length(); i++) {
              closed.put(closedParamRaw.optString(i, "0"));
            }
          }
        }

        // Only the last polled request receives the merged values, written into its own params
        // map.
        if (queue.isEmpty()) {
          // Merge the values collected from all drained requests into the last one
          for (int i = restoredFrom; i < closed.length(); i++) {
            if (closed.optString(i, "0").equals(restored)) {
              restored = "0"; // Clear restored since it is in the closed set
              break;
            }
          }
          next.params.put("restored", restored);
          next.params.put("closed", closed);
        }
      }
      return returnRequest;
    }
  }

  @Override
  public void run() {
    Request2 next = drainQueue();
    if (next != null) {
      // Starts with zero permits so acquire blocks this executor thread until returnResponse
      // releases it, which keeps the next request from starting early.
      final Semaphore semaphore = new Semaphore(0);
      final Request2 realRequest = next;

      // Forward callbacks only while no newer request is queued; release the semaphore once a response arrives
      ResponseListener localCallback = new ResponseListener() {
        @Override
        public void reportProgress(int i) {
          // Once a newer request is queued, progress and responses for this one are withheld from
          // the caller.
          if (null != realRequest.callback && isQueueEmpty()) {
            realRequest.callback.reportProgress(i);
          }
        }

        @Override
        public void returnResponse(String response, boolean failed) {
          if (null != realRequest.callback && isQueueEmpty()) {
            realRequest.callback.returnResponse(response, failed);
          }
          // Released whether or not the callback was forwarded, or run would never finish.
          semaphore.release();
        }
      };

      try {
        RequestHelper.sendRequest(next.application, next.path, next.params, next.project, next.forceRefresh, localCallback);
        semaphore.acquire();
      } catch (Exception ex) {
        MstrLog.ignoreThrowable(ex);
      }
    }
    // While run is still executing, enqueue sees this task's Future as not done and does not
    // submit, so run must resubmit itself for requests that arrived meanwhile.
    synchronized (queue) {
      if (queue.isEmpty()) {
        pendingTask = null;
      } else {
        pendingTask = TaskExecutor.getTaggedExecutor("current_view_serial_executor").submit(this);
      }
    }
  }

  public static SerialRequestQueue getInstance() { return instance; }

  private boolean isQueueEmpty() {
    synchronized (queue) {
      return queue.isEmpty();
    }
  }

  public void enqueue(MstrApplication application, String path, Map<String, Object> params, Project project, boolean forceRefresh, ResponseListener callback) {
    synchronized (queue) {
      queue.add(new Request2(application, path, params, project, forceRefresh, callback));
      // Submits only when nothing is scheduled or running, so at most one run is active at a time.
      if ((null == pendingTask) || pendingTask.isDone()) {
        pendingTask = TaskExecutor.getTaggedExecutor("current_view_serial_executor").submit(this);
      }
    }
  }

}
