/*
 * Owns one static OkHttpClient that the call-building methods here use, built by the constructor
 * and rebuilt by refresh when the secure store reports certificate or truststore changes.
 * initClient starts from HttpClientFactory's builder. Depending on a boolean resource, it adds a
 * pinning trust manager or only loads the device keystore. It then sets logging, timeouts and a
 * dispatcher, and the last constructed manager becomes the static instance. execute applies the
 * proxy host and builds a GET or POST call under CLIENT_LOCK, then runs it outside the lock.
 * setTimeout, setAuthenticator and applyHostOverride replace the client with a changed copy, and a
 * rebuild starts from a fresh builder without those changes.
 */
package com.ralrerix.android.network;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.network.authentication.AbstractAuthenticator;
import com.ralrerix.android.network.authentication.AuthInfo;
import com.ralrerix.android.network.authentication.BasicAuthenticator;
import com.ralrerix.android.network.authentication.NtlmAuthenticator;
import com.ralrerix.android.resources.PreferenceIds;
import com.ralrerix.android.storage.DatabaseManager;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Holds the shared OkHttpClient used for server requests and rebuilds it when the
 * secure store changes.
 */
public class HttpClientManager {

    /**
     * Set in initClient's finally block, so it points at the last manager whose initialisation
     * ran, even one that failed.
     */
    private static HttpClientManager instance;

    /**
     * Shared by all instances; null before construction, after shutdownClient, or after a failed
     * initialisation.
     */
    private static OkHttpClient client;

    /**
     * Held by reinitClient and execute; the other methods that replace client do not take it.
     */
    private static final Object CLIENT_LOCK = new Object();

    protected MstrApplication app;

    static {
        // Registered once when the class loads; events that come while instance is null are
        // ignored, and exceptions from the rebuild are only logged.
        SecureClientHelper.SecureStoreObserver observer = new SecureClientHelper.SecureStoreObserver(){

            @Override
            public void handleEvent(final SecureClientHelper.SecureStoreEvent event) {
                switch(event) {
                case DEVICE_CERTIFICATE_NEW:
                case DEVICE_CERTIFICATE_DELETED:
                case TRUSTSTORE_CHANGED:
                    if (HttpClientManager.instance != null) {
                        try {
                            // refresh rebuilds with useDefaultTrust false, whatever the
                            // constructor was given.
                            HttpClientManager.instance.refresh();
                        } catch (Exception ex) {
                            Log.e("MSTR Android", ex.getMessage(), ex);
                        }
                    }
                    break;

                default:
                    break;
                }
            }
        };
        SecureClientHelper.getInstance().addObserver (observer);
    }

    public HttpClientManager(MstrApplication app, boolean useDefaultTrust) {
        this.app = app;
        reinitClient(useDefaultTrust);
    }
    
    /**
     * @param useDefaultTrust use default device certificates
     */
    private void initClient(boolean useDefaultTrust) {
        shutdownClient();
        // The plain default client is assigned first. If any later step throws, it is shut down
        // and no client is kept.
        try {
            client = buildClient();
            OkHttpClient.Builder clientBuilder = client.newBuilder();

            // Certificate pinning is used only when the resource allowNonCertificatePinningServers is false.
            boolean allowNonCertificatePinningServers = true;
            try {
                // A missing resource keeps the default true, which means no pinning.
                allowNonCertificatePinningServers = app.getResources().getBoolean(PreferenceIds.allowNonCertificatePinningServers);
            } catch (Resources.NotFoundException nex) {
            }

            if (!allowNonCertificatePinningServers) {
                PinningTrustManager trustManager = new PinningTrustManager();
                // Installs the PinningTrustManager as the trust manager to use.
                SSLSocketFactory sslSocketFactory;
                if (useDefaultTrust) {
                    // default device cert chain is all that is used
                    SSLContext sslContext = SSLContext.getDefault();
                    sslSocketFactory = sslContext.getSocketFactory();
                } else {
                    // device cert and pins
                    sslSocketFactory = createSslSocketFactory(app.getApplicationContext(), trustManager);
                }
                // Both branches give the builder the PinningTrustManager; only the socket factory
                // differs.
                clientBuilder.sslSocketFactory(sslSocketFactory, trustManager);
            } else {
                // The keystore is still loaded without pinning, which also initialises
                // SecureClientHelper. A keystore that cannot be loaded yet (still locked) leaves
                // the settings below in place.
                try {
                    loadKeystore(app.getApplicationContext());
                } catch (Exception ex) {
                    Log.e("HttpClientManager", "Keystore loading failed", ex);
                }
            }

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d("HttpClientManager", message);
                }
            });
            // BASIC logs one line per request and per response through Log.d; as a network
            // interceptor it sees each network attempt, redirects and retries included.
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

            DatabaseManager connManager = app.getConnectionManager();
            clientBuilder.addNetworkInterceptor(logging);
            if (null != connManager) {
                // Connect and read use the stored timeout in seconds, e.g. 30 gives 30 s each, and
                // a write timeout of 0 means none; without a DatabaseManager the factory's values
                // stay.
                long timeOut = connManager.getNetworkTimeout();
                clientBuilder.connectTimeout(timeOut, TimeUnit.SECONDS);
                clientBuilder.readTimeout(timeOut, TimeUnit.SECONDS);
                clientBuilder.writeTimeout(0, TimeUnit.SECONDS);
            }

            // A new Dispatcher brings its own executor, which shutdownClient later stops; it lets
            // up to 10 calls run at once per host.
            Dispatcher dispatcher = new Dispatcher();
            dispatcher.setMaxRequestsPerHost(10);
            clientBuilder.dispatcher(dispatcher);
            client = clientBuilder.build();
        } catch (Exception ex) {
            MstrLog.ignoreThrowable(ex);
            Log.e("HttpClientManager", "Client initialisation failed", ex);
            shutdownClient();
        } finally {
            instance = this;
        }
    }

    /**
     * Reinitialize the shared client instance.
     *
     * @param useDefaultTrust use default device certificates
     */
    private void reinitClient(boolean useDefaultTrust) {
        synchronized (CLIENT_LOCK) {
            // Errors from this first shutdown are ignored; initClient shuts down again, which does
            // nothing once client is null.
            if(client != null) {
                try {
                    shutdownClient();
                } catch (Exception ex) {
                    // ignore
                }
            }
            initClient(useDefaultTrust);
        }
    }

    public static OkHttpClient getClient() {
        // May return null, so callers must check, as cancelCalls does.
        return client;
    }

    public static HttpClientManager getInstance() {
        return instance;
    }

    public void shutdownClient() {
        if (client != null) {
            // Copies made with newBuilder share this dispatcher, so this cancels calls started
            // through earlier copies too and stops their executor as well.
            client.dispatcher().cancelAll();
            client.dispatcher().executorService().shutdown();
            client = null;
        }
    }

    /**
     * Refresh the singleton instance
     */
    public void refresh() {
        reinitClient(false);
    }

    /**
     * Builds a client from the default client builder.
     */
    public OkHttpClient buildClient() {
        OkHttpClient.Builder okBuilder = HttpClientFactory.createClientBuilder();
        return okBuilder.build();
    }

    public Call buildPostCall(ServerRequest serverRequest, Map<String, String> headers) {
        // POST sends the URL's query parameters in the body; e.g. a string ending "/p?a=1&b=2" is
        // posted to the part ending "/p" with a=1 and b=2 in the body.
        String encodedUrlString = serverRequest.toString();
        String baseUrl = encodedUrlString;
        int i = baseUrl.indexOf('?');
        // Only a '?' after the first character splits; one at index 0 leaves the string whole.
        if (i > 0) {
            baseUrl = baseUrl.substring(0, i);
        }

        Request.Builder builder = new Request.Builder();
        addHeaders(builder, headers);
        Request okRequest;
        // The body type is chosen in order: attached files give a multipart form, a non-null label
        // gives a JSON body, and otherwise a URL-encoded form is sent.
        if (serverRequest.getFiles() != null) {
            Map<String, File> fileParams = serverRequest.getFiles();
            HttpUrl httpUrl = HttpUrl.parse(encodedUrlString); // expect maybe params on url
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            int p = 0;
            // Query parameters become plain text parts ahead of the files; a URL HttpUrl cannot
            // parse adds none.
            while (httpUrl != null && p < httpUrl.querySize()) {
                bodyBuilder.addFormDataPart(httpUrl.queryParameterName(p), httpUrl.queryParameterValue(p));
                p++;
            }

            for (Map.Entry<String, File> fileEntry : fileParams.entrySet()) {
                String fileKey = fileEntry.getKey();
                File file = fileEntry.getValue();
                // Each file part is named by its key, and its MIME type comes from the key's
                // extension, e.g. "chart.png" gives image/png; unknown extensions fall back to
                // application/octet-stream.
                String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileKey);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                bodyBuilder.addFormDataPart(fileKey, fileKey, RequestBody.create(MediaType.parse(mimeType != null ? mimeType : "application/octet-stream"), file));
            }
            MultipartBody multipartBody = bodyBuilder.build();
            okRequest = builder.url(baseUrl).post(multipartBody).build();
        } else if (serverRequest.getLabel() != null){
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), serverRequest.getLabel());
            okRequest = builder.url(baseUrl).post(body).build();
        } else {
            // parse url for params
            HttpUrl httpUrl = HttpUrl.parse(encodedUrlString);
            FormBody.Builder bodyBuilder = new FormBody.Builder();
            int p = 0;
            while (p < httpUrl.querySize()) {
                bodyBuilder.add(httpUrl.queryParameterName(p), httpUrl.queryParameterValue(p));
                p++;
            }
            FormBody formBody = bodyBuilder.build();
            // Only this branch tags the request with the ServerRequest and sets the User-Agent;
            // the multipart and JSON requests get neither.
            okRequest = builder.url(baseUrl).tag(serverRequest).post(formBody).header("User-Agent", "com.ralrerix.android.webapp").build();
        }
        // Called from execute under CLIENT_LOCK right after applyHostOverride, so the call uses
        // that freshly configured client.
        return client.newCall(okRequest);
    }

    /**
     * Creates an SSLContext for the passed instance of KeyStore.
     * 
     * @param keystore
     *            - the KeyStore holding the key material for the key managers, or null.
     */
    private SSLContext createSslContext(KeyStore keystore, TrustManager trustManager) {
        // Key managers come from the keystore, unlocked with the device-derived password, or from
        // the platform defaults when keystore is null; a null trustManager leaves TLS to the
        // default trust managers, and any of the four caught errors gives null.
        String algorithm = KeyManagerFactory.getDefaultAlgorithm();
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            if (keystore == null) {
                kmf.init(null, null);
            } else {
                String password = SecureClientHelper.getInstance().deriveDeviceKey("secureLinkKeystore");
                kmf.init(keystore, password.toCharArray());
            }
            sslContext.init(kmf.getKeyManagers(),
                            trustManager != null ? new TrustManager[] { trustManager } : null,
                            null);
            return sslContext;
        } catch (UnrecoverableKeyException ex) {
            MstrLog.ignoreThrowable(ex);
        } catch (NoSuchAlgorithmException ex) {
            MstrLog.ignoreThrowable(ex);
        } catch (KeyStoreException ex) {
            MstrLog.ignoreThrowable(ex);
        } catch (KeyManagementException ex) {
            MstrLog.ignoreThrowable(ex);
        }
        return null;
    }

    /**
     * Create an SSLSocketFactory for socket connections.
     * 
     * @param context
     *            - the context
     * @return the SSLSocketFactory
     * @throws NullPointerException
     * @throws GeneralSecurityException
     * @throws IOException
     */
    private SSLSocketFactory createSslSocketFactory(Context context, TrustManager trustManager) throws NullPointerException,
            GeneralSecurityException, IOException {
        // loadKeystore initialises the helper first, and the store is then fetched again with the
        // same derived password; a null context gives a null factory.
        loadKeystore(context);
        final String password = SecureClientHelper.getInstance().deriveDeviceKey("secureLinkKeystore");
        SSLContext sslContext = createSslContext(SecureClientHelper.getKeyStore(context, password.toCharArray()), trustManager);
        return sslContext != null ? sslContext.getSocketFactory() : null;
    }

    private void loadKeystore(Context context) throws NoSuchAlgorithmException,
            CertificateException, NoSuchProviderException, KeyStoreException, IOException {
        // init must run before deriveDeviceKey and getKeyStore; errors from opening the store go
        // to the caller.
        SecureClientHelper.getInstance().init(app);
        final String password = SecureClientHelper.getInstance()
                .deriveDeviceKey("secureLinkKeystore");
        SecureClientHelper.getKeyStore(context, password.toCharArray());
    }

    public Call buildGetCall(ServerRequest serverRequest, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder();
        addHeaders(builder, headers);
        String encodedUrlString = serverRequest.toString();
        // The full URL, query included, goes on the GET, and the ServerRequest tag lets
        // cancelCalls find it.
        builder.url(encodedUrlString)
                .tag(serverRequest)
                .addHeader("User-Agent", "com.ralrerix.android.webapp")
                .get();
        return client.newCall(builder.build());
    }

    private void addHeaders(Request.Builder builder, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Entries with null values are dropped; the map itself must not be null.
            if (header.getValue() != null) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
    }

    /** Executes the request after applying the host override.*/
    public Response execute(ServerRequest serverRequest, String proxyHost, Map<String, String> headers) throws IOException {
        Call call;
        // The lock covers only the proxy update and call creation; the blocking execute runs
        // outside it, so requests can proceed in parallel.
        synchronized (CLIENT_LOCK) {
            applyHostOverride(proxyHost);
            call = serverRequest.getMethod() == ServerRequest.HttpMethod.POST ?
                    buildPostCall(serverRequest, headers) : buildGetCall(serverRequest, headers);
        }
        return call.execute();
    }

    private void applyHostOverride(String hostOverride) {
        if (client != null) {
            // Every request builds a new client from the current one with the given proxy host;
            // the copy shares the old dispatcher and connection pool.
            OkHttpClient.Builder builder = client.newBuilder();
            HttpClientFactory.configureProxy(builder, hostOverride);
            client = builder.build();
        }
    }

    /**
     * Passes the application's server info to the client factory's cookie store.
     */
    public void refreshConfig() {
        HttpClientFactory.getCookieStore().setServerInfo(app.getServerInfo());
    }

    /**
     * Sets the connect and read timeouts of the shared client.
     * 
     * @param newTimeout - the timeout in seconds
     */
    public void setTimeout(int newTimeout) {
        // The write timeout keeps its value; e.g. 45 sets connect and read to 45 s until a rebuild
        // restores the stored network timeout.
        if (client != null) {
            OkHttpClient.Builder builder = client.newBuilder();
            builder.connectTimeout(newTimeout, TimeUnit.SECONDS);
            builder.readTimeout(newTimeout, TimeUnit.SECONDS);
            client = builder.build();
        }
    }

    public void setAuthenticator(AuthInfo aInfo) {
        // Code 1 and any code other than 2 or 3 leave the client unchanged.
        AbstractAuthenticator authenticator = null;
        // 2: basic, 3: NTLM
        switch (aInfo.code) {
        case 1:
            break;
        case 2:
            authenticator = new BasicAuthenticator(aInfo.realm, aInfo.username);
            break;
        case 3:
            authenticator = new NtlmAuthenticator(aInfo.realm, aInfo.username, aInfo.host);
            break;
        }

        if (authenticator != null) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (aInfo.code == 3) {
                // NTLM is done over HTTP/1.1
                builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            }
            // The same authenticator answers both server and proxy challenges.
            client = builder.authenticator(authenticator).proxyAuthenticator(authenticator).build();
        }
    }

    /** Cancel all task calls using this tag.*/
    public void cancelCalls(Object tag) {
        if (tag == null) return;

        // Reads the current client once; its copies share the dispatcher, so calls from earlier
        // copies are found too.
        OkHttpClient client = getClient();
        if (client == null) return;

        // Queued and running calls are both checked, with tags compared by equals; calls without a
        // matching tag, such as the multipart and JSON posts, keep running.
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
