/*
 * Wraps one intercepted WebView request together with its project session, and derives values from
 * that request only when they are asked for: the URL string, ids parsed from it, the cache key and
 * the request body. Each getter fills its field on the first call and returns the stored value
 * afterwards, so each value is read and parsed at most once while the result is non-null. The URL
 * and body setters replace what the getters would otherwise derive. A stream-closed listener can
 * be stored so it travels with the request; this class never calls it.
 */
package com.ralrerix.android.dossier.ui.fragment.interceptor;

import android.webkit.WebResourceRequest;

import com.ralrerix.android.config.Project;
import com.ralrerix.android.dossier.model.DossierLink;
import com.ralrerix.android.dossier.ui.fragment.cache.CacheRequests;
import com.ralrerix.android.dossier.ui.fragment.cache.ObservableInputStream;
import com.ralrerix.android.dossier.ui.fragment.cache.PageTracker;
import com.ralrerix.android.dossier.ui.fragment.cache2.CachedResponseHandler;

import java.util.regex.Matcher;

import org.json.JSONObject;

public class RequestInfo {
    private Project session;
    private WebResourceRequest request;
    private String url;

    private String objectId;
    private String dossierId;
    private String projectId;

    private String requestParams;
    private String pagePath;

    private ObservableInputStream.OnStreamClosedListener handler;

    public RequestInfo(WebResourceRequest request, Project session) {
        this.request = request;
        this.session = session;
    }

    public ObservableInputStream.OnStreamClosedListener getHandler() {
        return handler;
    }

    /**
     * Derived through getUrl, so a URL given to setUrl beforehand is the one parsed. Once cached,
     * the id is not recomputed if the URL changes later.
     */
    public String getProjectId() {
        if (projectId == null) {
            projectId = DossierLink.parse(getUrl()).getDossierId();
        }
        return projectId;
    }

    public String getObjectId() {
        if (objectId == null) {
            objectId = DossierLink.parse(getUrl()).getInstanceId();
        }
        return objectId;
    }

    /**
     * Not cached: each call builds a new object from getRequestParams. A missing or non-JSON body,
     * such as null or form-encoded text, lands in the catch and yields an empty object rather than
     * an exception.
     */
    public JSONObject getJsonBody() {
        try {
            return new JSONObject(getRequestParams());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public String getPagePath() {
        if (pagePath == null) {
            pagePath = CacheRequests.cacheKeyFor(getRequest());
        }
        return pagePath;
    }

    /**
     * The id is set only when the whole URL matches the instance page pattern, and it comes from
     * the second capture group. Otherwise null is returned, and the match is tried again on every
     * call.
     */
    public String getDossierId() {
        if (dossierId == null) {
            Matcher matcher = PageTracker.INSTANCE_PAGE_PATTERN.matcher(getUrl());
            if (matcher.matches()) {
                dossierId = matcher.group(2);
            }
        }
        return dossierId;
    }

    public String getRequestParams() {
        if (requestParams == null) {
            requestParams = CachedResponseHandler.getRequestBody(getRequest());
        }
        return requestParams;
    }

    public Project getSession() {
        return session;
    }

    public String getUrl() {
        if (url == null) {
            url = getRequest().getUrl().toString();
        }
        return url;
    }

    public WebResourceRequest getRequest() {
        return request;
    }

    public void setHandler(ObservableInputStream.OnStreamClosedListener handler) {
        this.handler = handler;
    }

    public void setRequestParams(String requestParams) {
        this.requestParams = requestParams;
    }

    /**
     * Call this before any id getter runs. Ids already derived from the earlier URL are kept as
     * they are.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
