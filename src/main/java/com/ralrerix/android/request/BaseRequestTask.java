/*
 * Runs one REST call per task and reports the outcome to a RequestListener. execute checks
 * parameters and then submits the task to the serial tagged executor or the shared executor, or
 * runs it on the calling thread when the task is disabled. run gets an auth token from the session
 * store when the network is reachable and a session is required, asks the subclass's createCall
 * for a Retrofit call, and performRequest executes it. Login-page redirects, HTTP errors and
 * exceptions all become InfrastructureException. notifySuccess and notifyFailure hand results to
 * the listener, optionally on the main thread, and a 401 on an authenticated call clears the
 * server session and resubmits the task.
 */
package com.ralrerix.android.request;

import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.ImmutableMap;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.InfrastructureException;
import com.ralrerix.android.infrastructure.LoginManager;
import com.ralrerix.android.infrastructure.SessionManager;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.network.HTTPAuthHelper;
import com.ralrerix.android.network.HttpClientFactory;
import com.ralrerix.android.ui.activity.DossierLoginActivity;
import com.ralrerix.android.utils.logging.MstrLog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import okhttp3.Challenge;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * BaseRequestTask is the most basic kind of task.
 * It maintains a list of HTTP request parameters;
 * it prepares an HTTP connection,
 * executes the request and deals with its response.
 * It also provides dispatching mechanisms for request handlers
 * which facilitate task executing progress notification.
 */
public class BaseRequestTask implements Runnable {

    /**
     * Call built by createCall for the current attempt; performRequest does nothing while it is
     * null, and cancel cancels it.
     */
    protected Call<ResponseBody> call;

    /** Request handler (UI operations and progress calls should be handled by this listener). */
    protected volatile RequestListener listener;

    /**
     * Used by getServerInfo only when serverInfo is null; its server comes before the app's
     * current server.
     */
    protected Project projectInfo;

    protected ServerConnection serverInfo;

    /**
     * Set by startSessionRefresh so that cancel can also cancel the refresh and release its
     * request.
     */
    private SettingsTask refreshTask;

    /**
     * Set true only in run after a token is obtained; tryRelogin needs it and clears it before
     * resubmitting.
     */
    protected boolean authenticated = false;

    /**
     * Sent to acquireAuthToken as needShowSessionTimeOutError, reset to false after each
     * acquisition, and set true again by tryRelogin.
     */
    protected boolean showSessionTimeout = false;

    /** flag to indicate whether this request is waiting for a session or not */
    protected boolean fetchingSession = false;

    /** Whether to execute listeners. */
    protected boolean deliverResults = true;

    /**
     * Only cancel sets this, and nothing here resets it; run and both notify methods check it.
     */
    private volatile boolean cancelled = false;

    /**
     * Future from the last executor submit, kept so cancel can interrupt a task that is queued or
     * running.
     */
    private Future<?> pendingFuture;

    /**
     * When false, or when the network is unreachable, run builds the call with an empty token, so
     * buildHeaders adds no token header.
     */
    protected boolean requiresSession = true; //indicate whether we should acquire a session BEFORE making this call

    /**
     * Set by tryRelogin and sent once to acquireAuthToken as retryAfterSessionInvalid, then
     * cleared in run.
     */
    private boolean retryAfterInvalid = false;

    /**
     * Despite the name, false does not block the task: execute then calls run directly on the
     * caller's thread instead of submitting it.
     */
    protected boolean enabled = true;

    /** Indicates the whether the task should try to login again automatically when the server answers 401.*/
    protected boolean autoRelogin = true;

    /** If the callbacks should be guaranteed to be on the main thread*/
    protected boolean runOnMainThread = false;

    /**
     * Source of stored sessions (buildRequest, ObjectSearchTask) and of fresh tokens (run);
     * setSessionStore can replace it.
     */
    protected com.ralrerix.android.cache.SessionManager sessionStore = LoginManager.getInstance().getSessionRegistry();

    /**
     * Prepare to execute a HTTP request.
     */
    protected void execute(boolean waitForResults) {
        // The start callback fires before the parameter check, so a listener sees a start even for
        // a task that fails the check.
        if (this.listener != null) {
            listener.onRequestStart(this);
        }

        // A failed check goes through notifyFailure; that exception has no 401 status, so
        // tryRelogin returns false and the listener gets onRequestFailed.
        if (checkParameters() == false) {
            notifyFailure(new InfrastructureException("Parameter check failed!!"));

            return;
        }
        if (this.isEnabled()) {
            // true queues the task behind the other serial tasks; false runs it in parallel. The
            // Future is kept for cancel.
            pendingFuture = waitForResults ? TaskExecutor.getTaggedExecutor("dossier_service_serial").submit(this) : TaskExecutor.submit(this);
        } else {
            run();
        }
    }

    /**
     * The base rule needs only a resolvable server; subclasses add their own required fields.
     */
    protected boolean checkParameters() {
        return (getServerInfo() != null);
    }

    /** Async tasks (the default) run in parallel; a synchronous one waits its turn on the serial executor. */
    private boolean async = true;

    public void setAsync(boolean async) {
        this.async = async;
    }

    /**
     * Maps the async flag to the executor choice: after setAsync(false), execute() calls
     * execute(true), which uses the serial executor.
     */
    public void execute() {
        execute(!async);
    }

    /** A silent task shows no session-timeout prompt. */
    public void setSilent(boolean silent) {
        showSessionTimeout = !silent;
    }

    /** Execute the task on the serial executor */
    public final void executeSerial() {
        execute(true);
    }

    public void setRunOnMainThread(boolean flag){
        this.runOnMainThread = flag;
    }

    public void setAutoRelogin(boolean autoRelogin) {
        this.autoRelogin = autoRelogin;
    }

    public Project getProjectInfo() {
        return projectInfo;
    }

    /** Build request to be sent to the server */
    public Request buildRequest() {
        SessionManager.SessionInfo session = this.sessionStore.getSession(getServerInfo());
        // With no stored session the call is built with an empty token; the base createCall
        // returns null, so this returns null unless a subclass overrides it.
        Call call = createCall(session != null ? session.getSessionId() : "");
        if(call!=null){
            return call.request();
        }else{
            return null;
        }
    }

    public ServerConnection getServerInfo() {
        // Resolution order: the explicit server, then the project's server, then the application's
        // current server, else null.
        if (this.serverInfo != null) {
            return this.serverInfo;
        }
        if (this.projectInfo != null && this.projectInfo.getServer() != null) {
            return this.projectInfo.getServer();
        }
        // Guards against the application instance being null before it reads the config.
        ServerConfig config = MstrApplication.getInstance() == null ? null : MstrApplication.getInstance().getAppConfig();
        if (config != null) {
            return config.getCurrentServer();
        }
        return null;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public final void executeParallel() {
        execute(false);
    }

    public void run() {
        // A cancelled task sends nothing and reports nothing.
        if (isCancelled()) {
            return;
        }
        if (MstrApplication.getInstance().isNetworkReachable() && requiresSession) {
            // The flag brackets the blocking token acquisition so that cancel knows it must
            // release a login waiter.
            fetchingSession = true;
            Map<String, Object> session = this.sessionStore.acquireAuthToken(ImmutableMap.of("server", getServerInfo(), "needShowSessionTimeOutError", showSessionTimeout, "retryAfterSessionInvalid", retryAfterInvalid));
            fetchingSession = false;
            retryAfterInvalid = false;
            if (session != null) {
                session.containsKey("X-MSTR-AuthToken");
            }
            showSessionTimeout = false;
            // The token is read from the returned map under the auth-token header key; a null map
            // or a missing key fails the task without sending a request.
            if (session != null && session.containsKey("X-MSTR-AuthToken")) {
                this.authenticated = true;
                call = createCall((String)session.get("X-MSTR-AuthToken"));
                performRequest();
            } else {
                notifyFailure(new InfrastructureException("session is null"));
            }
        } else {
            // Offline or session-free path: the request is sent with no token header.
            call = createCall("");
            performRequest();
        }


    }

    /**
     * Acts only when the response followed a redirect. If the final URL lies under the server, it
     * marks the credentials invalid with sub-code 4 and throws a 401 exception, which
     * performRequest reports as a failure.
     */
    private void checkSessionRedirect(Response<ResponseBody> response) throws Exception {
        if(response.raw().priorResponse() == null) {
            return;
        }

        String statusUrl = response.raw().request().url().toString();
        if (getServerInfo().isUrlUnderServer(statusUrl)) {
            configureSession(4L);
            throw new InfrastructureException(getProjectInfo(), getServerInfo(), HttpURLConnection.HTTP_UNAUTHORIZED, 4, null);
        }
    }

    protected String buildBaseUrl(Project model) {
        // The project argument is ignored: a server key K always gives the base URL K/api/.
        return getServerInfo().getServerKey() + "/api/";
    }

    public void setProjectInfo(Project projectInfo) {
        this.projectInfo = projectInfo;
    }

    /**
     * Executes the prepared call and notifies the listener of the result.
     */
    protected void performRequest() {
        // With no call, for example when createCall returned null, neither success nor failure is
        // reported.
        if (call == null) {
            return;
        }

        try {
            Response<ResponseBody> response = call.execute();
            // Runs before the success check, so a redirected response with a 2xx status can still
            // end as a failure.
            checkSessionRedirect(response);

            if (response.isSuccessful()) {
                notifySuccess(parseResponse(response));
                return;
            } else {
                InfrastructureException ex = buildHttpError(response);

                notifyFailure(ex);
            }

        } catch (Exception ex) {
            // Every exception here, including those thrown by the redirect check, readResponseBody
            // or parseResponse, is wrapped in a new InfrastructureException.
            notifyFailure(new InfrastructureException(ex));
        }
    }

    protected boolean tryRelogin(InfrastructureException ex) {
        // Retries only a 401 on a call that carried a token, and only while autoRelogin is on. It
        // clears the server's session, sets flags so the next acquisition shows the timeout prompt
        // and marks a retry, then resubmits. Returning true stops notifyFailure from reporting
        // this failure. Because run sets authenticated again after a new token, another 401 leads
        // to another retry.
        if (this.autoRelogin && ex != null && ex.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && authenticated) {
            this.authenticated = false;
            ImmutableMap.Builder<String,Object> builder = ImmutableMap.builder();
            builder.put("server", getServerInfo());
            LoginManager.getInstance().getSessionRegistry().onServerChanged(builder.build());

            showSessionTimeout = true;
            retryAfterInvalid = true;

            executeParallel();
            return true;
        }

        return false;
    }

    public void setProjectName(String projectId)
    {
        // Project built from an empty JSON object, holding only the given id.
        projectInfo = new Project(new JSONObject(), null, -1);
        // Replaces any earlier projectInfo, so a server taken from the old project is no longer
        // used by getServerInfo.
        projectInfo.setCachedPid(projectId);
    }

    public void setEnabled(boolean status) {
        enabled = status;
    }

    protected Map<String, Object> buildDefaultHeaders() {
        // Headers without a token, for calls made outside the session flow.
        return buildHeaders(null);
    }

    public void cancel() {
        // The flag is set first so that results still arriving in notifySuccess or notifyFailure
        // are dropped.
        cancelled = true;
        if(refreshTask != null) {
            refreshTask.cancel();
            if(refreshTask.call != null) {
                // The refresh call's request is also removed from the shared request tracker.
                HttpClientFactory.RequestTracker.finishRequest(refreshTask.call.request());
            }
        }

        if(call != null) {
            call.cancel();
            HttpClientFactory.RequestTracker.finishRequest(call.request());
        }

        if(pendingFuture != null && !pendingFuture.isCancelled() && !pendingFuture.isDone()) {
            // Interrupts the queued or running task only when its Future is still pending.
            pendingFuture.cancel(true);
        }

        if (this.listener != null) {
            this.listener.onRequestEnd(this);
        }
        // Clearing the listener makes runnables already posted by dispatch return without calling
        // back.
        this.listener = null;

        // If the task is blocked acquiring a session, a waiting login thread is released unless
        // the login activity is on screen.
        if (fetchingSession) {
            LoginManager loginManager = LoginManager.getInstance();
            if (loginManager.hasWaitingThreads() && !(MstrApplication.getInstance().getCurrentActivity() instanceof DossierLoginActivity)) {
                loginManager.releaseWaiter();
            }
            fetchingSession = false;
        }
    }

    protected InfrastructureException buildHttpError(Response<ResponseBody> response) throws Exception {
        // Sub-code 6 is chosen only when the first challenge uses the Basic scheme, and the server
        // is then reconfigured. For example, a 401 with a Basic challenge gives sub-code 6, and a
        // 500 without a challenge gives 0. The error body is read as text for the exception.
        int subCode = 0;
        List<Challenge> challenges = response.raw().challenges();
        if (challenges.isEmpty() == false && "Basic".equalsIgnoreCase(challenges.get(0).scheme())) {
            subCode = 6;
            configureSession(subCode);
        }

        return new InfrastructureException(getProjectInfo(), getServerInfo(),
                response.code(), subCode, response.errorBody().string());
    }

    protected long parseRetryAfter(Response<ResponseBody> response) {
        // Reads the retryAfter header as seconds, possibly fractional, and returns milliseconds:
        // "1.5" gives 1500. A missing or non-numeric value gives the default of 500.
        long retryAfter = 500L;

        try {
            String retryAfterValue = response.headers().get("retryAfter");
            if (retryAfterValue != null) {
                retryAfter = (long) (Double.parseDouble(retryAfterValue) * 1000L);
            }
        } catch (NumberFormatException ignored) {
        }

        return retryAfter;
    }

    /**
     * Build HTTP request headers.
     *
     * @return HTTP request headers setup with X-Requested-With, project id and authentication token
     */
    protected Map<String, Object> buildHeaders(String authToken) {
        Map<String, Object> headers = new HashMap<String, Object>();
        // The X-Requested-With header is sent only when a server resolves; the project id and the
        // token are sent only when present and non-empty.
        if (getServerInfo() != null) {
            headers.put("X-Requested-With", "XMLHttpRequest");
        }
        Project project = this.getProjectInfo();
        if (project != null && project.getProjectId() != null) {
            headers.put("X-MSTR-ProjectID", project.getProjectId());
        }
        if (authToken != null && !authToken.isEmpty()) {
            headers.put("X-MSTR-AuthToken", authToken);
        }

        return headers;
    }

    public void startSessionRefresh(boolean forced) {
        // Runs only when forced or when the server has no known web version. The SettingsTask is
        // disabled, so executeParallel leads to execute(false), which calls run directly: the
        // refresh finishes on this thread before the method returns.
        if (forced || ServerConnection.getWebVersion(getServerInfo()) == null) {
            refreshTask = new SettingsTask();
            refreshTask.setServerInfo(getServerInfo());
            refreshTask.setEnabled(false);
            refreshTask.executeParallel();
        }
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void setServerInfo(ServerConnection serverInfo) {
        this.serverInfo = serverInfo;
    }

    public void setSessionStore(com.ralrerix.android.cache.SessionManager sessionStore) {
        this.sessionStore = sessionStore;
    }

    protected Retrofit buildRetrofit(Project proj) {
        // Both the Retrofit base URL and the HTTP client are built from buildBaseUrl, with the
        // subclass's cookie and redirect choices and a Gson converter.
        return new Retrofit.Builder()
                .baseUrl(HttpUrl.parse(buildBaseUrl(proj)))
                .addConverterFactory(GsonConverterFactory.create())
                .client(HttpClientFactory.createClientBuilder(useCookies(), buildBaseUrl(proj), followRedirects()).build())
                .build();
    }

    protected String readResponseBody(Response<ResponseBody> response) throws Exception {
        // The body can be read only once, so callers must use the returned string. A redirected
        // response that is an HTML form, or that comes from a form host, marks the credentials
        // invalid, records the final URL as the session state and throws a 401 with sub-code 4.
        String body = response.body().string();
        if(response.raw().priorResponse() != null && (HTTPAuthHelper.isHtmlForm(body) || HTTPAuthHelper.isHtmlFormHost(MstrApplication.getInstance(), response.raw()))) {
            configureSession(4L);
            getServerInfo().setSessionState(response.raw().request().url().toString());
            throw new InfrastructureException(getProjectInfo(), getServerInfo(), HttpURLConnection.HTTP_UNAUTHORIZED, 4, null);
        }
        return body;
    }

    private void configureSession(long subCode) {
        // Overwrites the server's auth settings with the fixed modes JSON and mode 64, marks its
        // credentials invalid and stores the sub-code as the revision.
        ServerConnection server = getServerInfo();
        server.setAuthModes("{\"modes\":[64],\"authFilter\":true,\"dm\":64}");
        server.setAuthMode(64);
        server.setCredentialsInvalid(true);
        server.setCrInvRevision(subCode);
    }

    /** Method called right after a request is finished,
     *   and its result indicates the operations to be performed. */
    protected void notifySuccess(final Object result) {
        // Results are dropped when delivery is off, when the task is cancelled or when no listener
        // is set.
        if (!deliverResults || cancelled) return;
        if (listener == null) {
            //the listener is gone, nothing to do
            return;
        }

        dispatch(new Runnable() {
            @Override
            public void run() {
                // The listener is read again inside the runnable because cancel may clear it
                // between posting and running.
                RequestListener current = listener;
                if (current == null) {
                    return;
                }
                current.onRequestSucceeded(BaseRequestTask.this, result);
            }
        });
    }

    /** Method called if the request failed. */
    protected void notifyFailure(final InfrastructureException ex) {
        // The failure is logged even when the task is cancelled or will be retried.
        MstrLog.severe(ex != null ? ex.toString() : this.toString() + " request failed!");

        // tryRelogin is evaluated first, so a 401 may resubmit the task even after cancel; the
        // resubmitted run then returns at once because the task is cancelled.
        if (!tryRelogin(ex) && !cancelled) {
            if (listener == null) {
                return;
            }

            dispatch(new Runnable() {
                @Override
                public void run() {
                    RequestListener current = listener;
                    if (current == null) {
                        return;
                    }
                    current.onRequestFailed(BaseRequestTask.this, ex);
                }
            });
        }
    }

    protected void dispatch(final Runnable runnable) {
        // Posts to the main looper only when main-thread callbacks are requested and the current
        // thread is not the main thread; otherwise the callback runs on the current thread.
        if (runOnMainThread && Looper.myLooper() != Looper.getMainLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Parse something from the success response of the API request.
     *
     * @param response
     *            The successful HTTP response.
     * @return The result passed to the listener
     */
    protected Object parseResponse(Response<ResponseBody> response) throws Exception {
        // By default the listener receives the raw Retrofit response without the body being read.
        return response;
    }

    /**
     * The base task builds no call, so performRequest does nothing; each concrete task overrides
     * this.
     */
    protected Call<ResponseBody> createCall(String authToken){return null;}

    /**
     * Cookies are off by default; ObjectSearchTask turns them on.
     */
    protected boolean useCookies() {
        return false;
    }

    protected boolean followRedirects() { return true; } /* Default OkHttpClient config */

    /**
     * No-op listener, so a caller can override only the callbacks it needs.
     */
    public static class EmptyRequestListener implements RequestListener {

        @Override
        public void onRequestStart(BaseRequestTask task) {

        }

        @Override
        public void onRequestSucceeded(BaseRequestTask task, Object result) {

        }

        @Override
        public void onRequestProgress(BaseRequestTask task, long progress, long total) {

        }

        @Override
        public void onRequestFailed(BaseRequestTask task, InfrastructureException ex) {

        }

        @Override
        public void onRequestEnd(BaseRequestTask task) {

        }
    }
}
