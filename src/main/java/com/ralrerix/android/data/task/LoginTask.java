/*
 * Task built from request params for the login task ids, which Task.create routes here. The
 * constructor finds the matching project in the app config by projectID, iServer and hostUrl. It
 * then copies the project's display settings and server settings into the inherited Task fields.
 */
package com.ralrerix.android.data.task;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.SettingsNode;

import org.json.JSONObject;

public class LoginTask extends Task {

    public LoginTask(String id, String taskId, String title, int status, JSONObject params) {
        super(id, taskId, title, status);
        loadProjectInfo(params);
    }

    /**
     * Missing keys read as empty strings, and hostUrl defaults to "" explicitly. When findObjectByName
     * matches nothing, every project field stays null.
     */
    private void loadProjectInfo(JSONObject params) {
        String iServer = params.optString("iServer");
        String projectID = params.optString("projectID");
        String hostUrl = params.optString("hostUrl", "");
        Project project = MstrApplication.getInstance().getAppConfig().findObjectByName(projectID, null, iServer, hostUrl);
        if (project != null) {
            projectName = project.stringSetting("pn").getValue();
            serverName = project.stringSetting("sn").getValue();
            SettingsNode serverNode = project.getServer();
            objectName = serverNode.stringSetting("nm").getValue();
            // The server's integer 'po' setting is stored as text, because projectId is a String
            // and is written to the Parcel as one.
            projectId = String.valueOf(serverNode.integerSetting("po").getValue());
            projectType = serverNode.stringSetting("pt").getValue();
        }
    }
}
