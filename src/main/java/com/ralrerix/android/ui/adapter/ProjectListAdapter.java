/*
 * Adapts JSON project entries for a list. Each row's label is its projectID, and its description
 * is the project name found for that ID in the app configuration. While the network is available
 * every row is enabled; otherwise SubscriptionChecks decides from the entry and the project
 * configured for its ID.
 */
package com.ralrerix.android.ui.adapter;

import android.app.Activity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.SubscriptionChecks;

import org.json.JSONObject;

public class ProjectListAdapter extends JsonItemAdapter {
  public ProjectListAdapter(Activity contex) {
    super(contex);
  }

  @Override
  protected String getDescription(JSONObject jsonObject) {
    String projID = jsonObject.optString("projectID");
    return MstrApplication.getInstance().getAppConfig().findObjectByName(projID, null, null, null).getProjectName();
  }

  @Override
  protected String getCurrentLabel(JSONObject jsonObject) {
    return jsonObject.optString("projectID");
  }

  @Override
  public boolean isEnabled(int position) {
    // networkAvailable enables every row without checking the project's subscription.
    if (networkAvailable) {
      return true;
    }

    JSONObject jobj = (JSONObject)getItem(position);
    String project = getCurrentLabel(jobj);
    return SubscriptionChecks.checkSubscription(jobj,
        MstrApplication.getInstance().getAppConfig().findObjectByName(project, null, null, null));
  }
}
