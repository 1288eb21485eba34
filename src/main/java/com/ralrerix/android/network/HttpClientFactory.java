/*
 * Builds configured OkHttp client builders that all derive from one lazily created shared client,
 * which holds a 64 MiB disk cache and the shared WebView cookie jar. buildClient starts from
 * HttpClientManager's client when it has one, otherwise from the shared client, and reuses the
 * shared dispatcher. It applies proxy settings, then replaces every interceptor with a fresh set
 * chosen by its arguments: Origin header, stored custom headers, offline cache handling, request
 * timing and debug logging. The timing interceptor drives RequestTracker, which keeps one active
 * tracker per URL and reports starts and finishes to the push-service NetworkManager for latency
 * monitoring.
 */
package com.ralrerix.android.network;

import android.text.TextUtils;
import android.util.Log;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.cache.SettingsManager;
import com.ralrerix.android.config.ServerConfig;
import com.ralrerix.android.config.ServerConnection;
import com.ralrerix.android.config.StringStore;
import com.ralrerix.android.ui.ScreenUtils;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientFactory {
    /**
     * One cookie jar shared by every client built here; getCookieStore and addCookies both act on
     * this instance.
     */
    private static final WebViewCookieJar cookieStore = new WebViewCookieJar();
    /**
     * Created once by buildClient under the class lock; volatile so the double-checked null test
     * never sees a partly built client from another thread.
     */
    private static volatile OkHttpClient client;
    /**
     * Public and mutable; while false, buildClient adds no timing interceptor even when
     * recordTimes is true.
     */
    public static boolean cachingEnabled = true;

    /**
     * No cache interceptor, no timing and no ProxySelector check; an Origin header is added to
     * every request when origin is non-empty.
     */
    public static OkHttpClient.Builder createClientBuilder(String origin) {
        return buildClient(false, null, false, origin);
    }

    public static OkHttpClient.Builder createClientBuilder() {
        return buildClient(false, null, false, null);
    }

    /**
     * buildClient registers one instance as both an application and a network interceptor, so it
     * runs once before OkHttp's cache layer and again on the real network exchange.
     */
    public static Interceptor createCacheInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // When offline, the request is rewritten to FORCE_CACHE so OkHttp answers from the
                // disk cache instead of the network.
                if (!MstrApplication.getInstance().isNetworkReachable()) {
                    request = request.newBuilder()
                            .cacheControl(CacheControl.FORCE_CACHE)
                            .build();
                }

                Response originalResponse = chain.proceed(request);

                // Reachability is checked again after the call, so a change during the request
                // decides which headers the response gets.
                if (MstrApplication.getInstance().isNetworkReachable()) {
                    String cacheControl = request.cacheControl().toString();
                    return originalResponse.newBuilder()
                            .removeHeader("pragma")
                            .header("Cache-Control", cacheControl)
                            .build();
                } else {
                    return originalResponse.newBuilder()
                            .header("Cache-Control", "public, only-if-cached")
                            .build();
                }
            }
        };
    }

    /**
     * Requests whose URL contains the configured task servlet name are not tracked; when no app
     * config is loaded, every request is tracked.
     */
    private static Interceptor createRecordInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                boolean shouldThrottle;
                Request request = chain.request();
                String url = request.url().toString();

                ServerConfig projectSettings =  MstrApplication.getInstance().getAppConfig();
                shouldThrottle = projectSettings != null && url.contains(projectSettings.getTaskServletName());

                RequestTracker tracker = null;
                if (!shouldThrottle) {
                    tracker = new RequestTracker(request);
                    tracker.start();
                }

                Response response = chain.proceed(request);

                if (tracker != null) {
                    tracker.finish();
                }

                return response;
            }
        };
    }

    /**
     * Copies every key/value pair in StringStore onto each request, replacing same-named headers.
     * The store is read per request, but buildClient adds this interceptor only if the store was
     * non-empty when the builder was made.
     */
    private static Interceptor createHeaderInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                for (String key : StringStore.getInstance().keys()) {
                    builder.header(key, StringStore.getInstance().get(key));
                }
                return chain.proceed(builder.build());
            }
        };
    }

    /**
     * Records one in-flight request for network monitoring; activeRequests maps a request URL to
     * its latest tracker and is shared by all clients.
     */
    public static class RequestTracker {
        public Request request;
        public String requestId;
        public static ConcurrentHashMap<String, RequestTracker> activeRequests = new ConcurrentHashMap<>(10);
        public boolean cancelled = false;

        public RequestTracker(okhttp3.Request request) {
            this.request = request;
            if (request != null) {
                this.requestId = this.request.url().url().toString() + "_" + System.currentTimeMillis();
            }
        }

        public void finish() {
            NetworkManager manager = MstrApplication.getInstance().getPushService();
            if (manager != null) {
                manager.onTrackerFinished(this);
            }
            // The two-argument remove drops the entry only if it still maps to this tracker, so
            // finishing an older tracker never evicts a newer one for the same URL.
            activeRequests.remove(request.url().toString(), this);
        }

        public void start() {
            NetworkManager manager = MstrApplication.getInstance().getPushService();
            String url = request.url().toString();
            if (manager != null) {
                // A tracker still registered for this URL is reported finished before being
                // replaced, so the host monitor stops waiting on it. With no manager, nothing is
                // registered at all.
                if (activeRequests.get(url) != null) {
                    manager.onTrackerFinished(activeRequests.get(url));
                }
                manager.onTrackerStarted(this);
                //Add all requests to the activeRequests list
                activeRequests.put(url, this);
            }
        }

        /**
         * Finishes whichever tracker is currently registered for the request's URL; does nothing
         * for a null request or an unregistered URL.
         */
        public static void finishRequest(okhttp3.Request request) {
            if (request != null) {
                RequestTracker tracker = activeRequests.get(request.url().toString());

                if (tracker != null) {
                    tracker.finish();
                }
            }
        }
    }

    public static okhttp3.OkHttpClient.Builder createClientBuilder(boolean useCache, String urlString, boolean recordTimes) {
        return buildClient(useCache, urlString, recordTimes, null);
    }

    /**
     * Sets the Origin header on each request, replacing any value already present.
     */
    private static Interceptor createOriginInterceptor(final String origin) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                builder.header("Origin", origin);
                return chain.proceed(builder.build());
            }
        };
    }

    /**
     * Returns a new builder on each call. Changing it leaves the shared client untouched, but it
     * shares that client's dispatcher, so all derived clients use one request queue and thread
     * pool.
     */
    public static okhttp3.OkHttpClient.Builder buildClient(boolean useCache, String urlString, boolean recordTimes, String origin) {
        if (client == null) {
            synchronized (HttpClientFactory.class) {
                // The Cache is created inside the lock before the second null check, so a thread
                // that loses the race discards an unused Cache instance.
                Cache clientCache = new Cache(new File(MstrApplication.getInstance().getApiPath()), 64 * 1024 * 1024);

                if (client == null) {
                    client = new okhttp3.OkHttpClient.Builder()
                            .cache(clientCache)
                            .cookieJar(getCookieStore())
                            .build();
                }
            }
        }

        // HttpClientManager's client, when set, is the template instead of the shared one; either
        // way the shared dispatcher is imposed next.
        okhttp3.OkHttpClient.Builder builder = (HttpClientManager.getClient() != null ? HttpClientManager.getClient() : client).newBuilder();
        builder.dispatcher(client.dispatcher());

        configureProxy(builder, urlString);

        // Clearing drops interceptors inherited from the template, so the builder carries only
        // those added below, in this order.
        builder.networkInterceptors().clear();
        builder.interceptors().clear();

        if (!TextUtils.isEmpty(origin)) {
            builder.addInterceptor(createOriginInterceptor(origin));
        }

        if (StringStore.getInstance().size() > 0) {
            builder.addInterceptor(createHeaderInterceptor());
        }

        if (useCache) {
            Interceptor cacheInterceptor = createCacheInterceptor();
            builder.addInterceptor(cacheInterceptor);
            builder.addNetworkInterceptor(cacheInterceptor);
        }

        if (recordTimes && cachingEnabled) {
            builder.addNetworkInterceptor(createRecordInterceptor());
        }

        // BASIC logs only request and response lines, so headers and bodies stay out of logcat.
        if (ScreenUtils.isLoggingEnabled(MstrApplication.getInstance())) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d("OKHttpClient", message);
                }
            });
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            builder.addInterceptor(loggingInterceptor);
        }

        // One settings value, in seconds, bounds both connecting and reading; a zero write timeout
        // means no limit in OkHttp.
        long value = SettingsManager.getInstance().getLogTimeout();

        builder.connectTimeout(value, TimeUnit.SECONDS);
        builder.readTimeout(value, TimeUnit.SECONDS);
        builder.writeTimeout(0, TimeUnit.SECONDS);

        return builder;
    }

    /**
     * This checks for the existence of a proxy and if found configures the client builder appropriately.
     *
     * @param clientBuilder the client builder to configure
     */
    public static void configureProxy(okhttp3.OkHttpClient.Builder clientBuilder, String urlString) {
        // The HTTP proxy comes from the JVM proxy properties; when a URL is given, the default
        // ProxySelector can still force a direct connection.
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        Proxy proxy = Proxy.NO_PROXY;

        // Reads the system proxy properties. With no port property the port is 80, the
        // documented default for http.proxyPort.
        if (proxyHost != null && proxyHost.length() > 0) {
            int port = Integer.parseInt(proxyPort == null ? "80" : proxyPort);
            proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxyHost, port));
        }

        // The proxy is set on the builder only when it differs from the shared client's; otherwise
        // the template client's proxy stays.
        boolean proxyChanged = client == null || !proxy.equals(client.proxy());
        if (proxyChanged) {
            clientBuilder.proxy(proxy);
        }
        if (urlString != null) {
            try {
                ProxySelector proxySelector = ProxySelector.getDefault();
                List<Proxy> proxyList = proxySelector.select(URI.create(urlString));
                // Only the first proxy returned counts; a null or empty list, or a DIRECT first
                // entry, forces NO_PROXY.
                boolean hasProxy = proxyList != null && proxyList.size() >= 1 && proxyList.get(0).type() != Proxy.Type.DIRECT;
                if (!hasProxy)
                    clientBuilder.proxy(Proxy.NO_PROXY);
            } catch (Exception ex) {
                // A URL that URI.create rejects, or a selector failure, is ignored and leaves the
                // proxy chosen above.
                MstrLog.ignoreThrowable(ex);
            }
        }
    }

    /**
     * Gets the global cookie store for all OkHttp client objects to use
     *
     * @return the cookie store
     */
    public static WebViewCookieJar getCookieStore() {
        return cookieStore;
    }

    /**
     * Delegates to the jar's clearSession for this connection; no cookies are added here.
     */
    public static void addCookies(ServerConnection connection) {
        cookieStore.clearSession(connection);
    }
}
