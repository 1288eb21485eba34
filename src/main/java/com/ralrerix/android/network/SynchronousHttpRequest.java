/*
 * Runs one ServerRequest over HTTP on the calling thread through HttpClientManager and returns the
 * result as a string, a byte array or a progress-reporting stream. loadUrl fills the shared fields
 * response, resultType, responseText and failed, and the execute and open methods then read those
 * fields. Those methods unregister the request when done; openStream does so only on failure,
 * because the caller still reads the body. Error replies become JSON-like text via errorToString
 * and failureToJson. After the network step, HTTPAuthHelper may mark the result cancelled or
 * trigger a single SSO reload.
 */
package com.ralrerix.android.network;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.infrastructure.SessionTask;
import com.ralrerix.android.keyboard.TaskExecutor;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.controller.Commander;
import com.ralrerix.android.utils.AppLog;
import com.ralrerix.android.utils.ErrorMessageParser;
import com.ralrerix.android.utils.JsonUtils;
import com.ralrerix.android.utils.RelativeTimeFormatter;
import com.ralrerix.android.utils.ThreadPriorities;
import com.ralrerix.android.utils.UriUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SynchronousHttpRequest {

  protected static MstrApplication app = null;

  /**
   * Caps the body size at 20% of the heap. For example, a 256 MB heap gives 256 × 0.2 = 51.2, and
   * 51.2 × 1024 × 1024 is 53687091 bytes after the int cast. getContentLength throws when a
   * declared length is larger than this.
   */
  public static int MAX_DOCUMENT_SIZE = (int) ((MstrApplication.getMaxHeapMb() * 0.2) * 1024.0 * 1024.0);

  protected ServerRequest request = null;
  protected Context context;
  protected String responseText;
  // 1 = success, 0 = failure, -1 = cancelled or failed authentication
  protected int resultType;
  protected boolean failed;
  protected RequestProvider progressListener = null;
  protected HTTPAuthHelper.AuthType authMode = HTTPAuthHelper.AuthType.SSO;
  protected Response response = null;
  private boolean ssoRetryEnabled = true;
  private boolean ssoReloading = false; // a flag used to ensure
                                        // SynchronousHttpRequest.loadUrl() is
                                        // only called once for reloading
  private final AtomicBoolean cancelled = new AtomicBoolean();

  /**
   * Hex text of the installation ID, shared by all instances and filled on the first call to
   * installationId that has an application. Access is guarded by locking on the builder itself.
   */
  private static final StringBuilder installationIdCache = new StringBuilder();

  /**
   * Initial capacity of ProgressOutputStream when the content length is unknown or zero.
   */
  private static int DEFAULT_BUFFER_SIZE = 4000;

  public SynchronousHttpRequest(ServerRequest request, Context context) {
    this(null, request, context);
  }

  /**
   * Appends each key byte as two lowercase hex digits, only while the cache is empty. Returns the
   * shared builder itself, not a copy. With a null application and an empty cache, it returns an
   * empty builder.
   */
  public static StringBuilder installationId(MstrApplication a) {
    synchronized (installationIdCache) {
      if (installationIdCache.length() == 0 && a != null) {
        byte[] instID = a.getDiskObjectManager().getKeyBytes("installationID", true);
        for (byte b : instID) {
          installationIdCache.append(String.format("%02x", b));
        }
      }
      return installationIdCache;
    }
  }

  /**
   * Copies the installation ID hex and pads it with 'f' up to 40 characters. A 16-byte key gives
   * 32 hex digits plus 8 'f'. Longer IDs are kept as they are, and an empty ID yields forty 'f'
   * characters.
   */
  public static StringBuilder getDeviceId() {
    StringBuilder deviceId = new StringBuilder(installationId(app).toString());
    while (deviceId.length() < 40) {
      deviceId.append("f");
    }
    return deviceId;
  }

  private boolean isCancelled() {
    return cancelled.get();
  }

  /**
   * Looks only at the first Server header, lowercased, for "microsoft-iis". loadUrl uses this to
   * switch a 403 to client-certificate auth.
   */
  private boolean isIisServer() {
    if (response != null) {
      List<String> serverHeaders = response.headers("server");
      if (serverHeaders != null && serverHeaders.size() > 0) {
        String serverValue = serverHeaders.get(0);
        if (serverValue != null)
          return serverValue.toLowerCase().contains("microsoft-iis");
      }
    }
    return false;
  }

  /**
   * Exceptions from close are swallowed, so this can run from several finally blocks and from
   * stream close without failing.
   */
  public void closeResponse() {
    try {
      if (response != null) {
        response.close();
      }
    } catch (Exception e) {
      MstrLog.ignoreThrowable(e);
    }
  }

  /**
   * resultType 0 returns the error text from responseText, and 1 reads the whole body, which also
   * closes the response. -1 (cancelled or auth refused) returns null. Any throwable becomes error
   * JSON with resultType 0. The request is unregistered in every case.
   */
  public String executeAsString() {
    String result = null;
    try {
      long ts = new Date().getTime();
      loadUrl();
      switch (resultType) {
        case 0:
          result = responseText;
          break;
        case 1:
          result = readResponseBuffer().toString();
          break;
      }
      if (AppLog.isDevEnabled()) {
        long diff = new Date().getTime() - ts;
        AppLog.devLog("MSTR Android", "SYNC TASK, total time=" + diff+ "ms");
      }
    } catch (Throwable t) {
      resultType = 0;
      failed = true;
      result = errorToString(t);
      Log.e("MSTR Android", t.getMessage(), t);
    } finally {
      request.unregister();
    }
    return result;
  }

  /**
   * Same flow as executeAsString, but error text is converted to bytes with the platform default
   * charset.
   */
  public byte[] executeAsBytes() {
    byte[] result = null;
    try {
      long ts = new Date().getTime();
      loadUrl();
      switch (resultType) {
        case 0:
          if (responseText != null) {
            result = responseText.getBytes();
          }
          break;
        case 1:
          result = readResponseBuffer().toByteArray();
          break;
      }
      if (AppLog.isDevEnabled()) {
        long diff = new Date().getTime() - ts;
        AppLog.devLog("MSTR Android", "SYNC TASK, total time=" + diff+ "ms");
      }
    } catch (Throwable t) {
      resultType = 0;
      failed = true;
      result = errorToString(t).getBytes();
      Log.e("MSTR Android", t.getMessage(), t);
    } finally {
      request.unregister();
    }
    return result;
  }

  /**
   * The result is discarded; only the fields of this object and the side effects of the request
   * remain after the task runs.
   */
  public void executeAsync() {
    TaskExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          executeAsString();
        } catch (Throwable t) {
          // ignore
        }
      }
    });
  }

  /**
   * Returns a stream over the live body only when resultType is 1, otherwise null with the error
   * in responseText. Closing the returned stream also closes the response.
   */
  public InputStream openStream() {
    InputStream fis = null;
    try {
      long ts = new Date().getTime();
      loadUrl();
      if (resultType == 1 && response != null) {
        fis = new ProgressInputStream(response, progressListener,
            getContentLength());
      }
      if (AppLog.isDevEnabled()) {
        long diff = new Date().getTime() - ts;
        AppLog.devLog("MSTR Android", "SYNC TASK, total time=" + diff+ "ms");
      }
    } catch (Throwable t) {
      resultType = 0;
      failed = true;
      responseText = errorToString(t);
      Log.e("MSTR Android", t.getMessage(), t);
    } finally {
      // on success the request stays registered while the stream is read
      if (resultType != 1) {
        request.unregister();
      }
    }
    return fis;
  }

  public String getResponseText() {
    return responseText;
  }

  /**
   * Uses the body's declared length. When OkHttp reports -1 (unknown), it parses the first
   * "total-length" header instead. With no response it returns 0. The size check runs before the
   * narrowing cast to int.
   */
  protected int getContentLength() throws IOException {
    long contentLength = 0;
    if (response != null) {
      contentLength = response.body().contentLength();
    }
    if (contentLength < 0) {
      // unknown length: fall back to the "total-length" header
      List<String> fix = response.headers("total-length");
      if (fix.size() > 0) {
        contentLength = Long.parseLong(fix.get(0).trim());
      }
    }
    if (contentLength > MAX_DOCUMENT_SIZE) {
      throw new IOException(
          "The requested document is too large to be rendered.");
    }
    return (int) contentLength;
  }

  public int getResultType() {
    return resultType;
  }

  /**
   * Finds the configured server whose entry matches the request URL. loadUrl adds X-Requested-With
   * only when this is non-null and XHR compat mode is on.
   */
  public ServerConnection getCachedResult() {
    if (request != null) {
      String uri = request.toString();
      return MstrApplication.getInstance().getAppConfig().findServer(uri);
    }
    return null;
  }

  /**
   * Copies the whole body into memory in 2048-byte chunks, reporting progress per chunk. The
   * buffer is pre-sized from the content length, and the response is closed even when reading
   * fails.
   */
  ProgressOutputStream readResponseBuffer() throws IOException {
    ProgressOutputStream contentBuffer = new ProgressOutputStream(
        progressListener, getContentLength());
    try {
      if (response != null) {
        byte[] bytes = new byte[2048];
        InputStream input = response.body().byteStream();
        int length;
        while ((length = input.read(bytes)) != -1) {
          contentBuffer.write(bytes, 0, length);
        }
        contentBuffer.flush();
      }
    } finally {
      closeResponse();
    }
    return contentBuffer;
  }

  @TargetApi(value = 17)
  public void loadUrl() {

    // Uncached requests in offline mode make no network call: response is cleared and responseText
    // becomes a JSON message, while resultType keeps its previous value.
    if (!request.fromCache && app.isOfflineMode()) {
      response = null;
      String message = context.getString(StringResourceIds.APPLICATION_OFFLINE_ERROR);

      this.responseText = "{\"message\":\"" + message + "\"}";
      return;
    }

    if (!app.hasNetworkConnection()) {
      response = null;
      String message = context.getString(StringResourceIds.err_ex_socket_exception);

      this.responseText = "{\"message\":\"" + message + "\"}";
      return;
    }

    try {
      URI uri = request.toUri();
      HttpClientManager hcm = app.getHttpClientManager();

      Map<String, String> headers = new HashMap<>();
      ContentValues cv = UriUtils.getValuesForHost(uri);

      // In token-header mode, the session and project IDs from the query string are also sent as
      // headers.
      if (Commander.usesAuthTokenHeaders()) {
        headers.put("X-MSTR-AuthToken", request.getQueryParam("sessionID"));
        headers.put("X-MSTR-ProjectID", request.getQueryParam("projectID"));
      }

      ServerConnection cachedResult = getCachedResult();
      if (cachedResult != null && Commander.isXhrCompatMode()) {
        headers.put("X-Requested-With", "XMLHttpRequest");
      }

      long ts = RelativeTimeFormatter.now();
      try {
        // Per-host handling and the request's completion notice both run before the HTTP call is
        // made.
        UriUtils.handleUri(uri, hcm);
        request.notifyComplete();
        try {
          this.response = hcm.execute(request, uri.toString(),
              headers);
        } catch (Exception e) {
          Log.e("MSTR Android", e.getMessage(), e);
          // Retry non-timeout cases.
          if (e instanceof SocketTimeoutException || isCancelled()
              || e instanceof IOException) {
            throw e;
          }
          this.response = hcm.execute(request, uri.toString(),
              headers);
        }
        AppLog.devLog("MSTR Android", "HTTP GET,  network: " + " time="
            + RelativeTimeFormatter.elapsedSince(ts) + "ms" + ", reqID="
            + request.requestId);
        // handleResponseCode sets resultType and responseText first. Any status other than 401
        // then marks the host as connected in its per-host values.
        if (response != null) {
          ts = RelativeTimeFormatter.now();
          handleResponseCode();
          AppLog.devLog("MSTR Android",
              "HTTP GET,  response:" + " time="
                  + RelativeTimeFormatter.elapsedSince(ts) + "ms" + ", reqID="
                  + request.requestId);
          if (response.code() != 401) {
            cv.put("MSTR_CONNECTED", true);
            AppLog.logError("MSTR Android", "Connected to " + uri.getHost());
          }
          // A 403 from an IIS server while a client certificate is configured switches authMode,
          // which HTTPAuthHelper sees in the step below.
          if (response.code() == 403 && isIisServer()
              && SecureClientHelper.getInstance().isConfigured()) {
            authMode = HTTPAuthHelper.AuthType.CLIENT_CERTIFICATE;
          }
        }
      } catch (Throwable e) {
        if ((e instanceof SSLPeerUnverifiedException)
            && SecureClientHelper.getInstance().isConfigured()) {
          // SSL authentication failed while a client certificate is configured
          boolean isMstrRequest = uri.toString().contains(
              MstrApplication
                  .getInstance().getServerInfo().getProjectBaseUrl(false));
          // Caches are cleared only when the failing URL contains the project base URL.
          if (isMstrRequest) {
            app.clearCaches();
          }
        }
        // The response is closed unless the error is a timeout, an unknown host or a cancellation.
        if (!(e instanceof SocketTimeoutException)
            && !(e instanceof UnknownHostException)
            && !isCancelled()) {
          // UnknownHostException is subclass of IOException
          if (response != null) {
            response.close();
          }
        }

        // Specifically handling "broken pipe" errors...
        if (e instanceof SocketException
            && (e.getMessage().toLowerCase(Locale.US)
                .contains("broken pipe") || e
                .getMessage().toUpperCase(Locale.US).contains("ECONNRESET"))) {
          // A reset connection drops the stored values for this host. An SSL handshake error
          // switches to client-certificate auth and leaves responseText unchanged; any other error
          // becomes error JSON.
          UriUtils.removeValuesForHost(uri.getHost());
          if (response != null) {
            response.close();
          }
        } else if (SecureClientHelper.getInstance().isSslHandshakeError(e)) {
          authMode = HTTPAuthHelper.AuthType.CLIENT_CERTIFICATE;
        } else {
          responseText = errorToString(e);
        }
        AppLog.logError("MSTR Android",
            "Broken pipe error, retrying; uri=" + request.toString());

        // Every throwable caught here marks the request failed, whichever branch ran above.
        failed = true;
      }
    } catch (Exception e2) {
      Log.e("MSTR Android", e2.getMessage(), e2);
      responseText = errorToString(e2);
      failed = true;
    }
    // ssoReloading limits this to one nested reload: the recursive loadUrl sees the flag, clears
    // it and skips HTTPAuthHelper. A wait result of -1 marks the result cancelled and closes the
    // response, 1 reloads once, and any other value leaves the result as it is.
    if (this.ssoRetryEnabled) {
      // In this part, we may call loadUrl again if the auth mode is SSO.
      if (ssoReloading) {
        // We are in the reloading
        ssoReloading = false; // cancel the reload flag
      } else {
        // Ask for SSO if needed
        try {
          int waitResult = HTTPAuthHelper.handleResponse(this);
          switch (waitResult) {
            case -1:
              this.resultType = -1;
              this.closeResponse();
              break;
            case 1:
              ssoReloading = true;
              AppLog.logError("MSTR Android",
                  "SynchronousHttpRequest.loadURL SSO reloading");
              this.loadUrl();
              break;
          }
        } catch (Exception e) {
          // Shouldn't be here.
          ssoReloading = true;
          // Setting the flag makes the next loadUrl on this object skip the auth step once.
          this.failed = true;
        }
      }
    }
  }

  /**
   * Sets thread priority -3 while classifying and restores 10 afterwards, even on failure.
   * getContentLength runs first, so an oversized body throws before any status handling. Only 200,
   * 201 and 304 set resultType to 1. 401, 403, 404 and 500 set it to 0 with failure JSON. 400 and
   * unlisted codes only set responseText.
   */
  protected void handleResponseCode() throws Exception {
    ThreadPriorities.setThreadPriority(-3);
    try {
      int status;
      // checks the content length; throws if the document is too large
      getContentLength();
      status = response.code();
      if (AppLog.isErrorEnabled()) {
        AppLog.logError("MSTR Android", "HTTP Response: " + status);
      }
      switch (status) {
        case 200:
        case 201:
        case 304:
          resultType = 1;
          break;
        case 400:
          responseText = failureToJson(response);
          break;
        case 401:
        case 403:
        case 404:
          resultType = 0;
          responseText = failureToJson(response);
          break;
        case 500:
          resultType = 0;
          responseText = failureToJson(response);
          break;
        default:
          AppLog.logError("MSTR Android", "Unknown HTTP response code: " + status);
          responseText = failureToJson(response);
          break;
      }
    } finally {
      ThreadPriorities.setThreadPriority(10);
    }
  }

  public boolean isSuccess() {
    return (resultType == 1);
  }

  /**
   * Counts received bytes and turns them into whole percentages. For example, 512 of 2048 bytes
   * gives 25. Every positive chunk is passed to the request's onBytesReceived. onStatus fires only
   * when the integer percent changes and the total is positive. Chunks of zero or less, including
   * the -1 that marks end of stream, are ignored.
   */
  static class ProgressTracker {
    private RequestProvider listener = null;
    private long totalBytes = 0;
    private long bytesRead = 0;
    private long lastPercent = 0;

    public ProgressTracker(RequestProvider listener, int totalSize) {
      this.listener = listener;
      totalBytes = totalSize;
      lastPercent = 0;
      System.currentTimeMillis();
      if (listener != null) {
        listener.getRequest().startTiming();
      }
    }

    private void addBytes(int i) {
      if (i <= 0) {
        return;
      }
      bytesRead += i;
      if (listener != null) {
        listener.getRequest().onBytesReceived(i);
      }
      int perc = (int) ((1.0 * bytesRead / totalBytes) * 100);
      if (perc != lastPercent) {
        lastPercent = perc;
        if (listener != null) {
          if (totalBytes > 0) {
            listener.onStatus((int) ((1.0 * bytesRead / totalBytes) * 100));
          }
        }
      }
    }
  }

  /**
   * A ByteArrayOutputStream pre-sized to the expected length, whose write overloads each report
   * their byte count to the tracker.
   */
  static class ProgressOutputStream extends ByteArrayOutputStream {

    ProgressTracker tracker;

    public ProgressOutputStream(RequestProvider listener, int length) {
      super((length > 0) ? length : DEFAULT_BUFFER_SIZE);
      tracker = new ProgressTracker(listener, length);
    }

    @Override
    public void write(int oneByte) {
      super.write(oneByte);
      tracker.addBytes(1);
    }

    @Override
    public void write(byte[] buffer) throws IOException {
      int bytesWritten = 0;
      if (buffer != null) {
        bytesWritten = buffer.length;
      }
      super.write(buffer, 0, bytesWritten);
      tracker.addBytes(bytesWritten);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) {
      int bytesWritten = 0;
      super.write(buffer, offset, count);
      bytesWritten = count;
      tracker.addBytes(bytesWritten);
    }
  }

  /**
   * Non-static, so close() can also close the enclosing request's response. Each read passes its
   * count to the tracker, and end of stream (-1) adds nothing.
   */
  class ProgressInputStream extends BufferedInputStream {

    ProgressTracker tracker;

    public ProgressInputStream(Response response,
        RequestProvider listener, int length)
        throws IllegalStateException, IOException {
      super(response.body().byteStream());
      tracker = new ProgressTracker(listener, length);
    }

    @Override
    public void close() throws IOException {
      super.close();
      closeResponse();
    }

    @Override
    public synchronized int read() throws IOException {
      int oneByte = super.read();
      if (oneByte != -1) {
        tracker.addBytes(1);
      }
      return oneByte;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
      int result = super.read(buffer, 0, buffer.length);
      tracker.addBytes(result);
      return result;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int nbytes)
        throws IOException {
      int result = super.read(buffer, offset, nbytes);
      tracker.addBytes(result);
      return result;
    }
  }

  /**
   * A null context falls back to the application, which is also stored once in the static app. If
   * the URL has a taskId parameter naming a login task, deviceID is appended to the request. Parse
   * errors are swallowed and leave the request unchanged.
   */
  public SynchronousHttpRequest(RequestProvider listener,
      ServerRequest request, Context context) {

    this.request = request;
    progressListener = listener;
    if (context != null) {
      this.context = context;
    } else {
      this.context = MstrApplication.getInstance();
    }
    if (app == null) {
      app = MstrApplication.getInstance();
    }
    if (app != null) {
      try {
        HttpUrl httpUrl = HttpUrl.parse(request.toString());
        if (httpUrl != null) {
          for (int i = 0; i < httpUrl.querySize(); i++) {
            if ("taskId".equals(httpUrl.queryParameterName(i))
                && SessionTask.isLoginTask(httpUrl.queryParameterValue(i))) {
              request.appendParam("deviceID", getDeviceId().toString());
              return;
            }
          }
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Builds a fragment with single-quoted, JS-escaped strings, not strict JSON, for failureToJson
   * to embed. Two headers give 'headers' : [{ 'A' : '1' },{ 'B' : '2' }].
   */
  protected String headersToJson(Response connection) {
    Headers headers = connection.headers();
    StringBuilder hdrJson = new StringBuilder("'headers' : [");
    for (int i = 0; i < headers.size(); i++) {
      if (i != 0) {
        hdrJson.append(",");
      }
      hdrJson.append("{ '")
          .append(JsonUtils.escapeJs(headers.name(i)))
          .append("' : '")
          .append(JsonUtils.escapeJs(headers.value(i)))
          .append("' }");
    }
    hdrJson.append("]");
    return hdrJson.toString();
  }

  /**
   * When disabled, loadUrl skips the HTTPAuthHelper step entirely, so neither the -1 result nor an
   * SSO reload can occur.
   */
  public void setSsoRetryEnabled(boolean enable) {
    ssoRetryEnabled = enable;
  }

  /**
   * Marks the result -1 and cancels in-flight calls for this request; a loadUrl that is running
   * then rethrows instead of retrying.
   */
  public void cancel() {
    cancelled.set(true);
    resultType = -1;
    HttpClientManager.getInstance().cancelCalls(request);
  }

  /**
   * If airplane mode is on, returns JSON holding the localized airplane-mode message. Otherwise,
   * or if building that JSON fails, it defers to ErrorMessageParser with the throwable.
   */
  protected String errorToString(Throwable t) {
    int airPlaneMode = (context != null)
        ? Settings.System.getInt(
            context.getContentResolver(),
            Settings.Global.AIRPLANE_MODE_ON,
            0)
        : 0;
    if (airPlaneMode != 0 && context != null) {
      JSONObject errorJson = new JSONObject();
      try {
        errorJson.put("message", context.getString(StringResourceIds.err_ex_airplane_mode));
        return errorJson.toString();
      } catch (JSONException e) {
        return ErrorMessageParser
            .buildErrorJson("MSTR Android", t, context);
      }
    }

    return ErrorMessageParser
        .buildErrorJson("MSTR Android", t, context);
  }

  /**
   * Prefers the Base64-decoded X-MSTR-TaskFailureMsg with its optional X-MSTR-TaskErrorCode;
   * without it, uses the HTTP reason phrase, adding a fixed code for 401 in XHR compat mode.
   * Status, headers and any non-empty body follow. Reading the body as a string consumes it, so it
   * cannot be read again afterwards.
   */
  protected String failureToJson(Response connection)
      throws IOException {
    StringBuilder json = new StringBuilder();
    json.append("{ ");

    // X-MSTR-TaskFailureMsg - encoded error message
    // X-MSTR-TaskErrorCode - error code

    String mstrErrorMsg = connection.header("X-MSTR-TaskFailureMsg");
    String mstrErrorCode = null;

    if (mstrErrorMsg != null) {
      mstrErrorMsg = UriUtils.decodeUtf8Base64Header(mstrErrorMsg);
      json.append("'message': '").append(JsonUtils.escapeJs(mstrErrorMsg)).append("',");
      mstrErrorCode = connection.header("X-MSTR-TaskErrorCode");
      if (mstrErrorCode != null) {
        json.append("'code': ").append(JsonUtils.escapeJs(mstrErrorCode)).append(",");
      }
    } else {
      if (Commander.isXhrCompatMode() && connection.code() == 401) {
        json.append("'code': -2147209051,");
      }
      json.append("'message': '").append(JsonUtils.escapeJs(connection.message().toString())).append("',");
    }
    json.append("'status': ").append(connection.code()).append(",");

    // headers
    json.append(headersToJson(connection));

    String line = connection.body().string();

    if (!TextUtils.isEmpty(line)) {
      json.append(",");
      json.append("'body': ").append("'")
          .append(JsonUtils.escapeJs(line)).append("'");
    }
    json.append(" }");
    if (AppLog.isErrorEnabled()) {
      AppLog.logError("MSTR Android", "XHR failure: " + json);
    }
    return json.toString();
  }
}
