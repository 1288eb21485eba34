/*
 * Creates a new instance for a dossier on the current server and reports the outcome to an
 * InstanceCallback. createInstance builds a BookmarkStateTask and hands it to storeAndFinish
 * together with the callback. When the task reports back, the inherited listener methods call
 * handleResult or handleError, which pack the outcome into an options map. dispatchToHandler then
 * finds the stored callback and posts dispatchResult to the UI thread, which unpacks the map into
 * the callback's four arguments.
 */
package com.ralrerix.android.infrastructure;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.BookmarkStateTask;
import com.ralrerix.android.config.Project;

import java.util.Map;

import org.json.JSONObject;

public class InstanceCreator extends TaskHandler {

    public interface InstanceCallback {
        void onInstanceCreated(boolean success, String instanceId, int status, int serverCode);
    }

    /**
     * Shared instance handed out by getInstance and created lazily on the first call.
     */
    static InstanceCreator instance;

    public InstanceCreator() {
    }

    public static synchronized InstanceCreator getInstance() {
        if (instance == null) {
            synchronized (InstanceCreator.class) {
                if (instance == null) {
                    instance = new InstanceCreator();
                }
            }
        }
        return instance;
    }

    /**
     * Only BookmarkStateTask results are dispatched; a null result dispatches nothing, so the
     * callback is not called for it.
     */
    protected void handleResult(BaseRequestTask task, Object result) {
        if (result != null && (task instanceof BookmarkStateTask)) {
            JSONObject json = (JSONObject) result;
            // optString and optInt give an empty string and 0 when the response lacks "mid" or
            // "status".
            dispatchToHandler(task, ImmutableMap.of("success", Boolean.valueOf(true), "newInstanceId", json.optString("mid"), "status", Integer.valueOf(json.optInt("status"))));
        }
    }

    protected void handleError(BaseRequestTask task, InfrastructureException ex) {
        if (task instanceof BookmarkStateTask) {
            dispatchToHandler(task, ImmutableMap.of("success", Boolean.valueOf(false), "iServerCode", Integer.valueOf(InfrastructureException.extractServerCode(ex))));
        }
    }

    /**
     * The Project is built only to carry the cached pid and the server; the dossier id is sent as
     * the task's session key.
     */
    public void createInstance(String pid, String dossierId, InstanceCallback callback, boolean useApiChains) {
        BookmarkStateTask task = new BookmarkStateTask();
        task.setServerInfo(LoginManager.getInstance().getServer());
        Project project = new Project(null, task.getServerInfo(), -1);
        project.setCachedPid(pid);
        task.setProjectInfo(project);
        task.setSessionKey(dossierId);
        task.setResetManipulation(true);
        task.setListener(this);
        // With API chains, an explicit JSON body is sent that asks for a manipulation reset and
        // persisted view state.
        if (useApiChains) {
            task.setRawBody("{\n  \"bookmarkInfo\": {\n    \"resetManipulation\": true,\n    \"id\": \"00000000000000000000000000000000\"\n  },\n  \"persistViewState\": true,\n  \"disableManipulationsAutoSaving\": true\n}");
        }
        storeAndFinish(task, callback);
    }

    /**
     * On success the id and status come from the map; on failure they are null and 0, and the
     * server code is 0 unless the error map set it.
     */
    protected void dispatchResult(Object listener, Map<String, Object> options) {
        boolean success = isSuccess(options);
        if (listener instanceof InstanceCallback) {
            ((InstanceCallback) listener).onInstanceCreated(success, success ? (String) options.get("newInstanceId") : null, success ? ((Integer) options.get("status")).intValue() : 0, options.get("iServerCode") == null ? 0 : ((Integer) options.get("iServerCode")).intValue());
        }
    }
}
