/*
 * Sends a logout call for the session token held in targetId to the base URL formed from dossierId
 * plus a slash. run first rejects an empty token. Otherwise it restores cookies for that URL under
 * the display name, pushes the token to the configured server found for dossierId plus "/api/",
 * resets that server's collaboration session, and then performs the request. Both the failure path
 * and a parsed response call evictFromNetworkCache, which repeats the same server lookup.
 */
package com.ralrerix.android.request;

import com.ralrerix.android.collaboration.core.CollaborationManager;
import com.ralrerix.android.cache.SessionManager;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.network.HttpClientFactory;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.utils.SessionUtils;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class DossierSyncTask extends BaseRequestTask {
    private String dossierId;
    private String targetId;
    private String name;

    public DossierSyncTask(String dossierId, String session, String displayName) {
        this.targetId = session;
        this.name = displayName;
        this.dossierId = dossierId;
    }

    /** The configured server whose URL the key (its base URL) belongs to, as SessionManager.restoreSessions maps it. */
    private ServerConnection findServer() {
        return MstrApplication.getInstance().getAppConfig().findServer(dossierId + "/api/");
    }

    /**
     * Does nothing when no configured server matches. Otherwise it sends the token with a false
     * flag before resetting the collaboration session.
     */
    private void syncDossierMetadata() {
        ServerConnection connInfo = findServer();
        if (connInfo == null) {
            return;
        }
        SessionUtils.sendTokenForServer(connInfo, this.targetId, false);
        CollaborationManager.getInstance().resetSession(connInfo);
    }

    private void evictFromNetworkCache() {
        HttpClientFactory.addCookies(findServer());
    }

    @Override
    protected void notifyFailure(InfrastructureException e) {
        // Runs before the base failure handling, so it also happens when run rejects an empty
        // token.
        evictFromNetworkCache();
        super.notifyFailure(e);
    }

    @Override
    protected String buildBaseUrl(Project projInfo) {
        return dossierId + "/";
    }

    @Override
    protected Object parseResponse(Response<ResponseBody> resp) throws Exception {
        evictFromNetworkCache();
        // The result is the HTTP status code, not the body.
        return resp.code();
    }

    @Override
    public void run() {
        // A null or empty token fails at once, with no cookie, server or network work.
        if (targetId == null || targetId.length() <= 0) {
            notifyFailure(new InfrastructureException("session is null"));
        } else {
            SessionManager.restoreCookies(buildBaseUrl(getProjectInfo()), this.name);
            syncDossierMetadata();
            // The headers are built from the token itself, whereas the other tasks here pass a
            // base URL to buildHeaders.
            call = buildRetrofit(getProjectInfo()).create(MstrRestApi.class).logout(buildHeaders(targetId));
            performRequest();
        }
    }

    @Override
    protected boolean checkParameters() {
        return true;
    }
}
