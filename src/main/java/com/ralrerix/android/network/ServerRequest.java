package com.ralrerix.android.network;

import android.net.TrafficStats;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.UrlParser;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Helper class that stores information about a request to the server
 */
public class ServerRequest {
    /**
     * The method used for the request
     */
    private HttpMethod method = HttpMethod.POST;

    private UrlBuilder urlBuilder;
    private boolean hasQuery;

    public String requestId;

    private URI uri;

    private boolean urlDirty = false;
    private String cachedUrl;

    /**
     * Fully qualified mojo name of the request
     */
    public String mojoRequestName;
    public boolean fromCache; // currently no setter

    // map form field names to their files
    private Map<String, File> files;
    private String label;

    // startTime - time the timing started
    // lastTime - time bytes were last received
    // bytesTransferred - total received bytes counted
    public long startTime, lastTime, bytesTransferred;

    // total received bytes of the device when the timing started / at the last stall check
    public long startBytes = -1, lastBytes = -1;

    /**
     * True if failures due to timeout are retryable.
     */
    public boolean retryable;

    /**
     * Supported methods for requests to the server
     */
    public enum HttpMethod {
        /**
         * Specifies request is a GET
         */
        GET,

        /**
         * Specifies request is a POST
         */
        POST;
    }

    /**
     * Initializes the ServerRequest with necessary constants and the base url.
     * 
     * @param subPackage - The sub-package of the request
     * @param url - The base url of the server request
     * @param requestId - The id used to identify the request in HttpRequestTransport
     * @param mojoRequestName - The mojo request name
     * @param legacy - The legacy mojo request name
     */
    public ServerRequest(String subPackage, String url, String requestId, String mojoRequestName, String legacy) {
        initUrl(url);
        this.requestId = requestId;
        this.mojoRequestName = "mstrmojo.all." + subPackage + "." + mojoRequestName;
        String legacyRequestName = "mstrmojo.all." + subPackage + "." + legacy;
    }

    private void addParamIfAbsent(String name, String value) {
        if (urlBuilder.indexOf(name) == -1) {
            appendParam(name, value);
        }
    }

    public String getLabel() {
        return label;
    }

    public URI toUri() throws URISyntaxException {
        if (uri == null || urlDirty) {
            urlBuilder = new UrlBuilder(UrlParser.stripDefaultPort(urlBuilder.toString()));
            cachedUrl = null;
            uri = new URI(toString());
        }
        urlDirty = false;
        return uri;
    }

    /**
     * Notifies the NetworkManager that data is being received for this request.
     */
    public void register() {
        NetworkManager networkManager = MstrApplication.getInstance().getPushService();
        if (null != networkManager) {
            networkManager.onReceivingData(this);
        }
    }

    /**
     * Notifies the NetworkManager that this request is complete.
     * 
     * @see #register()
     */
    public void unregister() {
        NetworkManager networkManager = MstrApplication.getInstance().getPushService();
        if (null != networkManager) {
            networkManager.onRequestComplete(this);
        }
    }

    /**
     * Notifies the NetworkManager of this request being started.
     */
    public void notifyComplete() {
        NetworkManager networkManager = MstrApplication.getInstance().getPushService();
        if (null != networkManager) {
            networkManager.onRequestStart(this);
        }
    }

    /**
     * Put this request in timeout check starting state.
     */
    public void startTiming() {
        startTime = lastTime = System.currentTimeMillis();
        startBytes = lastBytes = TrafficStats.getTotalRxBytes();
    }

    /**
     * Check if at least five seconds passed between the start of the timing and the last received bytes.
     * 
     * @return True if the request counts as stalled, false otherwise.
     */
    public boolean isStalled() {
        return (lastTime - startTime) >= 5000L;
    }

    @Override
    public String toString() {
        if (null == cachedUrl) {
            if (hasQuery) {
                addParamIfAbsent(RequestTransport.TASK_ENVELOPE, "xhr");
                addParamIfAbsent(RequestTransport.TASK_CONTENT_TYPE, "json");
                addParamIfAbsent(RequestTransport.XHR_TIME_STAMP, String.valueOf(new Date().getTime()));
            }
            cachedUrl = urlBuilder.toString();
        }
        return cachedUrl;
    }

    private void initUrl(String url) {
        urlBuilder = new UrlBuilder(url);

        // check if the provided url already has a query string, so we know whether to append '?' or '&'
        // for the first time for taskEnv and taskContentType if not already specified
        if (url.indexOf('?') > 0) {
            hasQuery = true;
        }
    }

    /**
     * Appends a parameter, encoding its value as UTF-8.
     * 
     * @param paramName - The name of the parameter
     * @param paramValue - The value of the parameter
     */
    public void appendParam(String paramName, String paramValue) {
        if (null != paramValue) {
            try {
                urlBuilder.append(hasQuery ? "&" : "?").append(paramName).append("=").append(URLEncoder.encode(paramValue, "UTF-8"));

                hasQuery = true;
                cachedUrl = null;
            } catch (UnsupportedEncodingException e) {
                // If it isn't supported, the URL will not contain this param
            }
        }
    }

    /**
     * Gets the method for the request
     * 
     * @return The method for the request
     */
    public HttpMethod getMethod() {
        return method;
    }

    /**
     * Gets the value of the specified query parameter
     * 
     * @param paramName - The name of the parameter
     * @return The value of the parameter
     */
    public String getQueryParam(String paramName) {
        toString();
        int paramIndex = -1;
        try {
            HttpUrl url = HttpUrl.parse(cachedUrl);
            // get the index of the parameter
            for (int i = 0; url != null && i < url.querySize(); i++) {
                if (paramName.equals(url.queryParameterName(i))) {
                    paramIndex = i;
                    break;
                }
            }
            return (paramIndex != -1) ? url.queryParameterValue(paramIndex) : null;
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
            return null;
        }
    }

    /**
     * Writes a parameter, encoding as UTF-8 (replacing it if it already exists).
     * 
     * @param paramName The name of the parameter
     * @param paramValue The value of the parameter
     */
    public void setParam(String paramName, String paramValue) {
        if (null != paramValue) {
            urlBuilder.removeParam(paramName);
            appendParam(paramName, paramValue);
        }
    }

    public void setMethod(HttpMethod _method) {
        method = _method;
    }

    public void onBytesReceived(int count) {
        bytesTransferred += count;
        lastTime = System.currentTimeMillis();

        // once the request counts as stalled, record the device's received byte count
        if (isStalled()) {
            lastBytes = TrafficStats.getTotalRxBytes();
        }
    }

    public void addFile(String name, File file) {
        if (files == null) {
            files = new HashMap<String, File>();
        }
        files.put(name, file);
    }

    public Map<String, File> getFiles() {
        return files == null ? null : Collections.unmodifiableMap(files);
    }

    private class UrlBuilder {
        StringBuilder builder;

        public UrlBuilder(String init) {
            builder = new StringBuilder(init);
            urlDirty = true;
        }

        public UrlBuilder append(String val) {
            urlDirty = true;
            builder.append(val);
            return this;
        }

        public int indexOf(String val) {
            return builder.indexOf(val);
        }

        public void removeParam(String param) {
            if (builder.indexOf(param) != -1) {
                urlDirty = true;
                String url = builder.toString();
                url = url.replaceAll("(?<=[?&])" + param + "=.*?(?:&(.*)|$)", "$1");
                builder = new StringBuilder(url);
                int length = url.length();
                if (url.charAt(length - 1) == '?') {
                    builder.deleteCharAt(length - 1);
                }
            }
        }

        @Override
        public String toString() {
            return builder.toString();
        }
    }
}
