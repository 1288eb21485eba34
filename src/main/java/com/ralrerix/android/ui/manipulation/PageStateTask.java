/*
 * Applies a saved page state in two requests. execute sends a page request for the page given to
 * setPage, using the project given to setProject. When that page request succeeds, the completion
 * callback runs once. Then a filter selection, built from the pageState filters in the document
 * key JSON, is sent along with the project, dossier and page identifiers. Failures of either
 * request go to reportError, and setPage and setProject must both be called before execute.
 */
package com.ralrerix.android.ui.manipulation;

import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.PageRequestTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.RequestTaskFactory;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.dossier.model.Dossier;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.ui.controller.ViewController;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageStateTask extends MultiDocSelectionManipulation implements RequestListener {
  private Page page;
  private Runnable completionCallback;
  private Project project;

  public PageStateTask(boolean persist, String content, HashMap<String, Object> responses,
      ViewController controller, Runnable uiCallback, Runnable completionCallback) {
    super(persist, content, responses, controller, uiCallback);

    this.completionCallback = completionCallback;
    // The task is marked as started on construction, before any request is sent.
    setStarted(true);
  }

  /**
   * Identifies the target page for the filter selection request, from the same page and project
   * that the page request used. Both must be set.
   */
  public HashMap<String, Object> buildRequestParams() {
    Dossier doc = page.getDossier();

    HashMap<String, Object> responses = new HashMap<String, Object>();
    responses.put("projectID", project.getProjectId());
    responses.put("dossierId", doc.getId());
    responses.put("dossierInstanceId", doc.getMid());
    responses.put("pageKey", page.getPageKey());
    responses.put("pageInstanceId", page.getMessageId());
    return responses;
  }

  /**
   * Turns each pageState filter into an object holding ctlKey, eid and ck, where eid and ck are
   * joined from elemList and keyContext. Returns "{}" when there is no pageState or when any JSON
   * step fails, so a partly read filter list is dropped as a whole.
   */
  private String buildFilterState() {
    String result = "{}";
    try {
      JSONObject jsObject = JsonUtils.parseJson(getDocumentKey());
      if (jsObject.has("pageState")) {
        JSONObject pageState = jsObject.getJSONObject("pageState");
        JSONArray filters = pageState.getJSONArray("filters");
        JSONArray selections = new JSONArray();
        for (int tmp = 0; tmp < filters.length(); tmp++) {
          JSONObject filter = filters.getJSONObject(tmp);
          JSONObject selection = new JSONObject();
          selection.put("ctlKey", filter.get("ctlKey"));
          selection.put("eid", joinValues(filter.getJSONArray("elemList")));
          selection.put("ck", joinValues(filter.getJSONArray("keyContext")));
          selections.put(selection);
        }
        result = selections.toString();
      }
    } catch (JSONException e) {
      MstrLog.ignoreThrowable(e);
    }

    return result;
  }

  /**
   * Joins string values with the U+001E record separator, so "a", "b" and "c" become a, b and c
   * separated by that character. An empty array gives an empty string.
   */
  private String joinValues(JSONArray values) throws JSONException {
    StringBuilder sb = new StringBuilder();
    if (values.length() > 0) {
      sb.append(values.getString(0));
      for (int tmp = 1; tmp < values.length(); tmp++) {
        sb.append("\u001e").append(values.getString(tmp));
      }
    }
    return sb.toString();
  }

  @Override
  public void onRequestFailed(BaseRequestTask requestTask, InfrastructureException e) {
    reportError(e.getMessage(), false);
  }

  @Override
  public void onRequestStart(BaseRequestTask requestTask) {}

  @Override
  public void onRequestProgress(BaseRequestTask requestTask, long done, long total) {}

  @Override
  public void onRequestEnd(BaseRequestTask requestTask) {}

  @Override
  public void onRequestSucceeded(BaseRequestTask requestTask, Object result) {
    // Only a page request's success moves the task on; other request types are ignored.
    if (requestTask instanceof PageRequestTask) {
      if (this.completionCallback != null) {
        this.completionCallback.run();
      }
      // Cleared after running, so the callback runs at most once even if another page request
      // succeeds.
      this.completionCallback = null;

      ResponseHandler callback = createCallback();
      String content;

      try {
        content = RequestHelper.filterSelection(isIncludeAll(), buildFilterState(), buildRequestParams(), callback);
        showMessage(content);
      } catch (InfrastructureException e) {
        reportError(e.getMessage(), false);
      }
    }

  }

  private void sendPageRequest() {
    Dossier doc = page.getDossier();
    PageRequestTask requestTask = (PageRequestTask) RequestTaskFactory.getInstance().createTask(3);
    requestTask.setProjectInfo(project);
    requestTask.setFirstParam(doc.getDossierId());
    requestTask.setSecondParam(doc.getMid());
    requestTask.setThirdParam(page.getPageKey());
    requestTask.setFourthParam(page.getMessageId());
    // This task registers itself as listener, so the outcome arrives through its RequestListener
    // methods.
    requestTask.setListener(this);
    // The document key JSON goes as the request body, and buildFilterState later reads the same
    // JSON.
    requestTask.setBody(getDocumentKey());
    requestTask.executeParallel();
  }

  @Override
  public void execute() {
    // With no page, or no dossier on the page, nothing is sent and an error is reported instead.
    if (this.page == null || this.page.getDossier() == null) {
      reportError("page is a null object", false);
    } else {
      sendPageRequest();
    }
  }

  public void setPage(Page page) {
    this.page = page;

  }

  public void setProject(Project proj) {
    this.project = proj;
  }
}
