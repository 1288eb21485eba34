/*
 * Receives the result of the RetryableTask started by DossierLink.loadDossier. Success parses the
 * JSON body into a DossierItem, reports it once to the link's listener and opens it. A JSON parse
 * failure and any request failure are turned into flags and a message for LinkErrorHandler, which
 * runs on the UI thread. Both callbacks first remove the task from the pending list, and a
 * cancelled task stops there.
 */
package com.ralrerix.android.dossier.model;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.request.BaseRequestTask;
import com.ralrerix.android.request.RequestListener;
import com.ralrerix.android.request.RetryableTask;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.dossier.error.ErrorMapper;
import com.ralrerix.android.dossier.error.ErrorMessage;
import com.ralrerix.android.dossier.error.ErrorServer;
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.keyboard.UiThread;
import com.ralrerix.android.ui.LinkDrillManager;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class LinkLoadCallback implements RequestListener {
    final DossierLink link;
    final FragmentActivity activity;
    final ServerConnection connection;
    final Map params;
    /**
     * Set from loadDossier's isDrill flag; when true, a successfully opened dossier is also
     * subscribed through cacheDossier.
     */
    final boolean cache;

    LinkLoadCallback(
            DossierLink link, FragmentActivity activity,
            ServerConnection connection,
            Map params, boolean cache) {
        this.link = link;
        this.activity = activity;
        this.connection = connection;
        this.params = params;
        this.cache = cache;
    }

    @Override
    public void onRequestSucceeded(BaseRequestTask task, Object parsedResult) {
        try {
            // Removed before the cancel check so that even a cancelled task leaves the shared
            // pending list.
            link.removePending((RetryableTask) task);
            if (task.isCancelled()) {
                return;
            }
            MstrApplication.getInstance().getAppConfig().addServer(task.getServerInfo(), false);
            JSONObject obj = JsonUtils.parseJson((String) parsedResult);
            DossierItem item = new DossierItem();
            item.parseJson(obj);
            // Falls back to the link's project id when the response carries none.
            if (TextUtils.isEmpty(item.getProjectID())) {
                item.setProjectID(link.projectId);
            }
            link.applyCachedState(item);
            // The listener gets the server key computed from the task and is then cleared, so a
            // later success reports nothing.
            if (link.listener != null) {
                link.listener.onLinkResolved(task.getServerInfo().computeKey(), link.projectId, link.dossierId, item);
                link.listener = null;
            }
            link.openDossierInActivity(activity, item, connection, params);
            if (cache) {
                link.cacheDossier(item, connection);
            }
        } catch (JSONException e) {
            // A parse failure opens nothing; it clears the listener and shows a generic retry error.
            MstrLog.ignoreThrowable(e);
            link.listener = null;
            boolean isLinkDrill = params != null && params.containsKey("link_drill")
                    ? (boolean) params.get("link_drill") : false;
            if (isLinkDrill) {
                LinkDrillManager.INSTANCE.popIfMatches(link.projectId, link.dossierId);
            }
            // After this dossier is popped, a remaining link-drill path keeps LinkErrorHandler
            // from treating the activity as the library screen.
            boolean linkDrillActive = isLinkDrill && LinkDrillManager.INSTANCE.getLinkPathSize() > 0;
            UiThread.runOnUiThread(new LinkErrorHandler(this, linkDrillActive, true, true, false, null, null,
                    null, task, activity.getResources().getString(StringResourceIds.FAIL_TO_GET_RESPONSE_TRY_AGAIN)));
        }
    }

    @Override
    public void onRequestFailed(BaseRequestTask task, InfrastructureException error) {
        // The listener is cleared even for a cancelled task, unlike on the success path.
        link.listener = null;
        link.removePending((RetryableTask) task);
        if (task.isCancelled()) {
            // Don't do anything if task is canceled.
            return;
        }

        String errorMessage = error == null ? null : error.errorMessage;
        boolean hasError = false;
        boolean isSameServer = false;
        ServerConfig cacheInfo = MstrApplication.getInstance().getAppConfig();

        // set the error message.
        ErrorServer serverError = null;
        ErrorMessage actualError = null;
        // A null message or the text "session is null" is not shown as an error. Instead the code
        // checks whether the failed server is the current one, so the library can handle it as a
        // login error.
        if (errorMessage != null && !"session is null".equals(errorMessage)) {
            hasError = true;
            MstrApplication.getInstance().getAppConfig().addServer(task.getServerInfo(), false);
            // A certificate error replaces the text with the trust-error string; any other
            // non-empty text is read as JSON.
            if (InfrastructureException.isCertificateError(error)) {
                errorMessage = activity.getResources().getString(StringResourceIds.SERVER_TRUST_ERROR);
            } else if (errorMessage.length() > 0) {
                try {
                    JSONObject obj = new JSONObject(errorMessage);
                    // Only the three listed codes become an ErrorServer mapped by ErrorMapper, and
                    // errorMessage keeps the raw JSON so LinkErrorHandler takes the dialog path.
                    // For any other code, {"message":"m"} gives errorMessage "m", and a missing
                    // message key gives "", which leads to a refresh only.
                    final int iServerCode = obj.optInt("iServerCode");
                    if (iServerCode == -2147216373
                            || iServerCode == -2147214578
                            || iServerCode == -2147213784) {
                        ErrorServer.Builder builder = ErrorServer.newBuilder();
                        builder.setIServerCode(iServerCode);
                        builder.setMessage(errorMessage);
                        serverError = builder.build();
                        actualError = ErrorMapper.INSTANCE.map(serverError);
                    } else {
                        errorMessage = obj.optString("message");
                    }
                } catch (JSONException e) {
                    MstrLog.ignoreThrowable(e);
                    // Text that is not JSON is replaced by the generic try-again string.
                    errorMessage = activity.getResources().getString(StringResourceIds.FAIL_TO_GET_RESPONSE_TRY_AGAIN);
                }
            }
        } else {
            isSameServer = cacheInfo.getCurrentServer().isSameConnection(task.getServerInfo());
            if (activity instanceof DossierLibraryActivity) {
                ((DossierLibraryActivity) activity).resetLinkState();
            }
            errorMessage = null;
        }

        boolean isLinkDrill = params != null && params.containsKey("link_drill")
                ? (boolean) params.get("link_drill") : false;
        // remove this dossier from the link drill path
        if (isLinkDrill) {
            // This dossier's entry is removed before counting, so only the entries before it
            // count as active.
            LinkDrillManager.INSTANCE.popIfMatches(link.projectId, link.dossierId);
        }

        boolean linkDrillActive = isLinkDrill && LinkDrillManager.INSTANCE.getLinkPathSize() > 0;
        // Empty text counts as no text, so LinkErrorHandler then refreshes without showing
        // anything.
        boolean hasErrorText = errorMessage != null && errorMessage.length() > 0;

        UiThread.runOnUiThread(new LinkErrorHandler(this, linkDrillActive, hasError, hasErrorText,
                isSameServer, error, actualError, serverError, task, errorMessage));
    }

    /**
     * Start, progress and end events are ignored.
     */
    @Override
    public void onRequestStart(BaseRequestTask task) {

    }

    @Override
    public void onRequestProgress(BaseRequestTask task, long progress, long total) {

    }

    @Override
    public void onRequestEnd(BaseRequestTask task) {

    }
}
