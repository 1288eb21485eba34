/*
 * Tracks one request's lifecycle. create parses a JSON request, picks a subclass by its taskId and
 * starts it as pending; later the caller stores the raw response and calls complete, which fixes
 * the final status and the completion time. The display helpers turn the status, the timestamps
 * and a failed response into text. The whole state, including the project fields that subclasses
 * fill, is written to a Parcel and read back in the same order.
 */
package com.ralrerix.android.data.task;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.JsonUtils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Task implements Parcelable {
    private final String id;
    private final String taskId;
    private final String title;
    private String response;
    private int status;
    private final long createdAt;
    private long completedAt;

    /**
     * Filled by subclasses from the app config and null in a plain Task; they travel through the
     * Parcel, so a restored task keeps them.
     */
    protected String projectName;
    protected String serverName;
    protected String objectName;
    protected String projectId;
    protected String projectType;

    /**
     * Returns null when the request fails to parse, has no params object, or names a taskId other
     * than the four recognised ones; matching ignores case, so 'MOBILELOGIN' still gives a
     * LoginTask.
     */
    public static Task create(String id, String request) {
        Task task = null;
        JSONObject params = null;
        String taskId = "";
        try {
            params = JsonUtils.parseJson(request).optJSONObject("params");
            if (params == null) {
                return task;
            }
            taskId = params.optString("taskId");
        } catch (JSONException e) {
            return task;
        }

        Application app = MstrApplication.getInstance();
        if (taskId.equalsIgnoreCase("preloadSubscription")
                || taskId.equalsIgnoreCase("preloadReport")) {
            task = new ReconcileTask(id, taskId, app.getString(StringResourceIds.RECONCILE), STATUS_PENDING, params);
        } else if (taskId.equalsIgnoreCase("mobileLogin")
                || taskId.equalsIgnoreCase("usherLogin")) {
            task = new LoginTask(id, taskId, app.getString(StringResourceIds.LOGIN), STATUS_PENDING, params);
        }

        return task;
    }

    public Task(String id, String taskId, String title, int status) {
        this.id = id;
        this.taskId = taskId;
        this.title = title;
        this.status = status;
        // createdAt is set once here; completedAt stays 0 until complete runs.
        this.createdAt = System.currentTimeMillis();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side alone
     * shifts every later value.
     */
    private Task(Parcel in) {
        id = in.readString();
        taskId = in.readString();
        title = in.readString();
        response = in.readString();
        createdAt = in.readLong();
        completedAt = in.readLong();
        status = in.readInt();
        projectName = in.readString();
        serverName = in.readString();
        objectName = in.readString();
        projectId = in.readString();
        projectType = in.readString();
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void complete(boolean success) {
        status = success ? STATUS_COMPLETE : STATUS_FAILED;
        completedAt = System.currentTimeMillis();
    }

    /**
     * Only a failed task reports a message, taken from the 'message' key of the stored response;
     * any other status, or a response that fails to parse, gives an empty string.
     */
    public String getMessage() {
        String message = "";
        if (isFailed()) {
            try {
                message = JsonUtils.parseJson(response).optString("message");
            } catch (JSONException e) {
                return message;
            }
        }

        return message;
    }

    public String getServerName() {
        return serverName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getProjectType() {
        return projectType;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getId() {
        return id;
    }

    public String getCreatedAtText() {
        return DateFormat.getDateTimeInstance().format(new Date(createdAt));
    }

    /**
     * Before complete is called, completedAt is 0, so this formats the start of the epoch.
     */
    public String getCompletedAtText() {
        return DateFormat.getDateTimeInstance().format(new Date(completedAt));
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Any status other than complete or failed, pending included, gets the pending label, which is
     * then joined to the title with ' - '.
     */
    public String getSummary() {
        Application app = MstrApplication.getInstance();
        return (status == Task.STATUS_COMPLETE ?
                app.getString(StringResourceIds.SUCCESS) :
                (status == Task.STATUS_FAILED ?
                        app.getString(StringResourceIds.FAILED) :
                        app.getString(StringResourceIds.PENDING))) + " - " + title;
    }

    public boolean isFailed() {
        return status == STATUS_FAILED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static final int STATUS_FAILED = 2;
    private static final int STATUS_PENDING = 3;
    private static final int STATUS_COMPLETE = 1;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(taskId);
        out.writeString(title);
        out.writeString(response);
        out.writeLong(createdAt);
        out.writeLong(completedAt);
        out.writeInt(status);
        out.writeString(projectName);
        out.writeString(serverName);
        out.writeString(objectName);
        out.writeString(projectId);
        out.writeString(projectType);
    }

    public static final Parcelable.Creator<Task> CREATOR
            = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            // Always rebuilds a plain Task, never a subclass; subclass data survives only through
            // the shared project fields.
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
