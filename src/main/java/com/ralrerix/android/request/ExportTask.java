/*
 * Exports one dossier page in steps driven by run. It gets an auth token from the session store
 * and makes sure the page has a message ID, creating a page instance if needed. It then downloads
 * the page binary with a nested DownloadTask and hands the file path and extra fields to
 * RequestHelper.renderDossierPageData. Results and progress reach the listener from that
 * renderer's callback, and failures at each step go through notifyFailure. The private fields
 * carry values from one step to the next.
 */
package com.ralrerix.android.request;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.dossier.model.Page;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.RequestHelper;
import com.ralrerix.android.network.SubmitTransactions.ResponseListener;
import com.ralrerix.android.cache.DossierController;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ExportTask extends BaseRequestTask {

    private Page page;
    private Map<String, Object> extraParams;

    private String messageId;
    private String projectIdValue;
    private String pageId;
    private String serverId;
    private Map<String, Object> responseData;

    private String getPageKey(String authToken) throws Exception {

        // A message ID already on the page skips the server round trip. This local shadows the
        // field, and exportPage stores the returned value in the field.
        String messageId = page.getMessageId();
        if (messageId != null) {

            return messageId;
        }
        call = buildRetrofit(getProjectInfo()).create(MstrRestApi.class).createPageInstance(buildHeaders(authToken),
                projectIdValue, serverId, pageId);


        // Runs synchronously on the calling thread, and the call is kept in the call field.
        Response<ResponseBody> response = call.execute();
        // The response is parsed only when a listener is set. Without one, the method returns null
        // and exportPage stops.
        if(listener != null) {

            if (response.isSuccessful()) {
                try {

                    page.loadFromJson(new JSONObject(readResponseBody(response)));
                    messageId = page.getMessageId();
                } catch (JSONException e) {

                    notifyFailure(new InfrastructureException(e));
                }
            }else{
                // A non-successful reply is reported with its HTTP code and error body, and null
                // is returned.
                notifyFailure(new InfrastructureException(getProjectInfo(), getServerInfo(), response.code(), 0, response.errorBody().string()));
            }
        }

        return messageId;
    }

    private Map<String, Object> requestDownload() throws IOException {

        // The page values go to the DownloadTask setters as follows: projectIdValue as the session
        // token, serverId as the user ID, pageId as the project ID and messageId as the client ID.
        DownloadTask task = new DownloadTask();
        task.setProjectInfo(projectInfo);
        task.setSessionToken(projectIdValue);
        task.setUserId(serverId);
        task.setProjectId(pageId);
        task.setClientId(messageId);
        task.setChunkSize(7);
        task.setFlags(0x80880);
        task.setEnabled(false);
        task.setSessionStore(sessionStore);
        task.setListener(new RequestListener() {

            @Override
            public void onRequestStart(BaseRequestTask task) {

            }

            @Override
            public void onRequestSucceeded(BaseRequestTask task, Object response) {

                // Only this callback writes responseData. A failed download leaves it unchanged
                // and forwards the failure to this task's listener.
                responseData = (Map<String, Object>) response;
            }

            @Override
            public void onRequestFailed(BaseRequestTask task, InfrastructureException error) {
                notifyFailure(error);
            }

            @Override
            public void onRequestEnd(BaseRequestTask task) {

            }

            @Override
            public void onRequestProgress(BaseRequestTask task, long transferedBytes, long totalBytes) {

            }
        });

        task.executeParallel();

        return responseData;
    }

    protected void exportPage(final String authToken) throws Exception {

        if (page == null) {

            notifyFailure(new InfrastructureException("page is null"));
            return;
        }

        if (DossierController.sDebugEnabled) {
            // In debug mode the dossier ID gets a ":2" suffix, and the same value is later chosen
            // as "did".
            projectIdValue = page.getDossier().getId() + ":2";
        } else {
            projectIdValue = page.getDossier().getId();
        }
        serverId = page.getDossier().getMid();
        pageId = page.getPageKey();
        projectInfo.getProjectId();
        final String did = page.getId();


        messageId = getPageKey(authToken);
        if (messageId == null) {
            return;
        }
        Map<String, Object> params = requestDownload();
        // Stops without further notice when there is no downloaded file path. Download failures
        // are forwarded by the nested listener.
        if (params == null || !params.containsKey("path")) {
            return;
        }
        // The copy keeps "path" and "totalSize" from the download and adds the fields the renderer
        // needs.
        HashMap<String, Object> postData = new HashMap<>(params);

        postData.put("messageID", messageId);
        postData.put("csp", false);
        // "did" is projectIdValue in debug mode or when it contains ":14081", and the page's own
        // ID otherwise.
        postData.put("did", DossierController.sDebugEnabled || projectIdValue.contains(":14081") ? projectIdValue : did);
        if (extraParams != null) {
            // These are applied last, so extra parameters override any key set above.
            postData.putAll(extraParams);
        }

        try {
            RequestHelper.renderDossierPageData(postData,
                    projectInfo,
                    new ResponseListener() {
                        @Override
                        public void reportProgress(int percentage) {
                            if (listener != null) {
                                // The renderer reports a percentage, which is passed on as that
                                // value out of 100.
                                listener.onRequestProgress(ExportTask.this, percentage, 100);
                            }
                        }

                        @Override
                        public void returnResponse(String result, boolean success) {
                            if (listener == null) {
                                return;
                            }

                            if (success) {
                                try {
                                    // On success the result string is parsed as JSON and
                                    // delivered. A parse error is reported as a failure instead.
                                    notifySuccess(JsonUtils.parseJson(result));
                                } catch (JSONException e) {
                                    notifyFailure(new InfrastructureException(e));
                                }
                            } else {
                                notifyFailure(new InfrastructureException(result));
                            }
                        }
                    }
            );
        } catch (InfrastructureException e) {
            notifyFailure(new InfrastructureException(e));
        }
    }

    @Override public void run() {

        fetchingSession = true;
        // fetchingSession is true only while acquireAuthToken runs. showSessionTimeout is passed
        // once and then cleared, so later runs do not ask for the timeout error.
        Map<String, Object> settings = ImmutableMap.of("server", projectInfo.getServer(),
                "needShowSessionTimeOutError", showSessionTimeout);
        Map<String, Object> session = sessionStore.acquireAuthToken(settings);
        fetchingSession = false;
        showSessionTimeout = false; // once a time setting

        // A map holding "X-MSTR-AuthToken" means a session was obtained. Otherwise, its "error"
        // entry is reported.
        if (session.containsKey("X-MSTR-AuthToken")) {
            authenticated = true;
            try {
                exportPage((String)session.get("X-MSTR-AuthToken"));
            } catch (Exception e) {
                // Any exception from the export steps is logged and then reported as a single
                // InfrastructureException.
                MstrLog.ignoreThrowable(e);
                notifyFailure(new InfrastructureException(e));
            }
        } else {

            notifyFailure((InfrastructureException) session.get("error"));
        }
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public void setExtraParams(Map<String, Object> params) {
        extraParams = params;
    }
}
