/*
 * Adds a notification's shared bookmarks by running four requests in a chain, each started from
 * the previous one's success: resolve bookmark state to get an instance id, publish that instance,
 * look up the shortcut owner to get an id, then add the bookmarks under that id. Values passed
 * between steps are kept in fields, and three counters tally the per-operation results of the last
 * step. Results reach the OperationListener on the UI thread as onSuccess, onDeleteFailed with the
 * counts, or onError. Every path that ends the chain first calls updateSharedBookmark on
 * CollaborationManager with a null second argument. Calling start begins the chain.
 */
package com.ralrerix.android.infrastructure;

import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.collaboration.Notification2;
import com.ralrerix.android.request.AddBookmarksTask;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.BookmarkStateTask;
import com.ralrerix.android.request.PublishDossierTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.ShortcutOwnerTask;
import com.ralrerix.android.adapters.NotificationAdapter.OperationListener;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.dossier.model.EmbeddedBookmark;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@MSTRLogInclude(tag = MSTRLogFeature.ShareDossier)
public class ItemDeleteTask implements RequestListener {
    private Notification2 dossier;
    private OperationListener callback;

    private String[] bookmarkIds;
    private String mid;
    private String notificationId;

    /**
     * Filled only by countOperations from the last step's response.
     */
    private int successCount = 0;
    private int failureCount = 0;
    private int noContentCount = 0;

    public ItemDeleteTask(Notification2 dossier, OperationListener callback) {
        this.dossier = dossier;
        this.callback = callback;

        // Bookmark ids are read once here and used by both the first and last requests; they are
        // null when the notification has no bookmarks.
        bookmarkIds = getBookmarkIds(dossier);
    }

    /**
     * Used only in the failure log; it returns 0 when there is no notification, invitation or
     * bookmark list.
     */
    private int getBookmarkCount() {
        List<EmbeddedBookmark> embeddedBookmarks = null;

        if (dossier != null && dossier.getInvitation() != null) {
            embeddedBookmarks = dossier.getInvitation().getBookmarks();
        }

        return embeddedBookmarks == null ? 0 : embeddedBookmarks.size();
    }

    // each successful request starts the next one: bookmark state, publish, shortcut owner, add bookmarks
    @Override
    public void onRequestSucceeded(final BaseRequestTask service, Object response) {
        if (service instanceof BookmarkStateTask) {
            JSONObject resultJson = (JSONObject) response;

            // optString gives an empty string when "mid" is missing, and the chain goes on with
            // that value.
            mid = resultJson.optString("mid");

            sendMidRequest(mid, dossier);
        } else if (service instanceof PublishDossierTask) {
            sendNotificationRequest(dossier, mid);
        } else if (service instanceof ShortcutOwnerTask) {
            // The owner task was asked to return an id, which becomes the session key for adding
            // the bookmarks.
            notificationId = (String) response;

            sendSelectionRequest(dossier, notificationId);
        } else if (service instanceof AddBookmarksTask) {
            CollaborationManager.getInstance().updateSharedBookmark(dossier, null);

            countOperations((JSONObject) response);

            UiThread.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Any operation that did not return 204 leads to onDeleteFailed. Statuses 204,
                    // 204 and an error with additionalProperties 3 give onDeleteFailed(2, 1, 0).
                    if (successCount != 0 || failureCount != 0) {
                        callback.onDeleteFailed(noContentCount, successCount, failureCount);
                    } else {
                        callback.onSuccess();
                    }
                }
            });

            MstrLog.info(String.format("Adding shared bookmarks is successful for notification with %d bookmarks", noContentCount));

        }
    }
    private void sendBookmarkRequest(Notification2 notification) {
        BookmarkStateTask bookmarkStateTask = new BookmarkStateTask();

        bookmarkStateTask.setServerInfo(LoginManager.getInstance().getServer());

        Project project = new Project(null, bookmarkStateTask.getServerInfo(), -1);
        project.setCachedPid(notification.getProjectId());

        bookmarkStateTask.setProjectInfo(project);
        bookmarkStateTask.setSessionKey(notification.getDossierId());
        // The dossier id is used as the session key for this first step.
        bookmarkStateTask.setResolveOnly(true);
        bookmarkStateTask.setBookmarkIds(bookmarkIds);
        bookmarkStateTask.setListener(this);
        bookmarkStateTask.executeParallel();


    }
    private void sendNotificationRequest(Notification2 notification, String mid) {
        // The dossier id and the instance id from the first step identify the shortcut.
        ShortcutOwnerTask ownerTask = new ShortcutOwnerTask(notification.getDossierId(), mid, true);
        ownerTask.setProjectName(notification.getProjectId());
        ownerTask.setServerInfo(LoginManager.getInstance().getServer());
        ownerTask.setReturnId(true);
        ownerTask.setListener(this);

        ownerTask.executeParallel();
    }
    @Override
    public void onRequestFailed(final BaseRequestTask service, final InfrastructureException error) {
        if (service instanceof PublishDossierTask) {

            // A publish failure with this server code still lets the chain continue. Another
            // specific code ends it with onError(true, ...). Any other failure, at any step, ends
            // it with onError(false, ...).
            if (InfrastructureException.extractServerCode(error) == -2147464985) {
                // go on with the next request despite this error
                sendNotificationRequest(dossier, mid);

                return;
            } else if (InfrastructureException.extractServerCode(error) == -2147468903) {
                CollaborationManager.getInstance().updateSharedBookmark(dossier, null);

                UiThread.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onError(true, error);
                    }
                });

                return;
            }
        }

        // A null task or error is logged with empty strings.
        String serviceName = service != null ? service.getClass().getSimpleName() : "";
        String message = error != null ? error.messageForEndUser : "";

        MstrLog.info(String.format("Adding shared bookmarks failed for notification with %d bookmarks, service: %s, error message: %s", getBookmarkCount(), serviceName, message));

        CollaborationManager.getInstance().updateSharedBookmark(dossier, null);

        UiThread.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                callback.onError(false, error);
            }
        });
    }

    @Override
    public void onRequestStart(BaseRequestTask service) {

    }

    @Override
    public void onRequestProgress(BaseRequestTask service, long transfered,
            long total) {

    }
    @Override
    public void onRequestEnd(BaseRequestTask service) {

    }

    /**
     * The first parameter is the dossier id and the second is the instance id from the
     * bookmark-state step.
     */
    private void sendMidRequest(String instanceId, Notification2 notification) {
        PublishDossierTask task = new PublishDossierTask();

        task.setServerInfo(LoginManager.getInstance().getServer());
        task.setSecondParam(instanceId);

        Project project = new Project(null, task.getServerInfo(), -1);
        project.setCachedPid(notification.getProjectId());

        task.setProjectInfo(project);
        task.setFirstParam(notification.getDossierId());
        task.setRunOnMainThread(true);
        task.setListener(this);
        task.executeParallel();
    }

    private void sendSelectionRequest(Notification2 notification, String mid) {
        AddBookmarksTask task = new AddBookmarksTask();

        task.setProjectName(notification.getProjectId());
        // The session key is the id returned by the owner step.
        task.setSessionKey(mid);

        task.setBookmarkIds(bookmarkIds);
        task.setListener(this);
        task.executeParallel();
    }

    private void countOperations(JSONObject resultJson) {
        JSONArray array = resultJson.optJSONArray("operations");

        // With no operations, all counters stay at 0 and the listener gets onSuccess.
        if (array == null || array.length() == 0) { return; }
        for (int ii = 0; ii < array.length(); ii++) {
            JSONObject operation = array.optJSONObject(ii);
            // Status 204 counts as no content. Any other status counts toward successCount only if
            // its body's error has additionalProperties equal to 3; all others count as failures.
            if (operation.optInt("status") == 204) {
                noContentCount++;
            } else {
                JSONObject body = operation.optJSONObject("body");
                JSONObject errorJson = body == null ? null : body.optJSONObject("error");
                if (errorJson != null && errorJson.optInt("additionalProperties") == 3) {
                    successCount++;
                } else {
                    failureCount++;
                }
            }
        }
    }

    private String[] getBookmarkIds(Notification2 dossier) {
        // Returns null when the notification has no bookmarks; otherwise the ids in list order.
        if (!dossier.hasBookmarks()) { return null; }

        List<EmbeddedBookmark> bookmarkList = dossier.getInvitation().getBookmarks();
        String[] ids = new String[bookmarkList.size()];

        for (int i = 0; i < bookmarkList.size(); i++) {
            ids[i] = bookmarkList.get(i).getBookmarkId();
        }

        return ids;
    }

    public void start() {
        sendBookmarkRequest(dossier);
    }
}
