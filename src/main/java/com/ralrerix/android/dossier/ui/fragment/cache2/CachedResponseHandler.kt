/*
 * Forwards WebView requests through OkHttp and turns the results into WebView responses. intercept
 * rebuilds a RequestInfo as an OkHttp request with toRequestBuilder and runs it with process. It
 * returns null when the network is unreachable, when the call fails, or when a redirected success
 * comes back as HTML. toWebResourceResponse converts an OkHttp response for WebView, and
 * createCachedResponse builds JSON responses without any network call. Every client from
 * createClient shares one dispatcher, so cancelAll stops calls made through all of them.
 */
package com.ralrerix.android.dossier.ui.fragment.cache2

import android.os.Build
import android.os.LocaleList
import android.text.TextUtils
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.google.common.base.Joiner
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.model.DossierLink
import com.ralrerix.android.dossier.ui.fragment.cache.CacheRequests
import com.ralrerix.android.dossier.ui.fragment.cache.ResourceTypes
import com.ralrerix.android.dossier.ui.fragment.interceptor.RequestInfo
import com.ralrerix.android.infrastructure.LoginManager
import com.ralrerix.android.network.HttpClientFactory
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpMethod

public open class CachedResponseHandler {

    fun intercept(requestWrapper: RequestInfo): Response? {
        val application = MstrApplication.getInstance()
        if(!application.isNetworkReachable()) {
            return null
        }

        val builder = toRequestBuilder(requestWrapper)
        val request = builder.build()

        return process(request)
    }

    /**
     * The default client is new for each call but shares the companion dispatcher. A successful
     * response that followed an earlier one, such as a redirect, is closed and replaced by null
     * when its body is text/html. Any other response, error codes included, is returned open for
     * the caller to close. Exceptions are printed and become null.
     */
    open fun process(request: Request, client: OkHttpClient = createClient()): Response? {
        try {
            val response = client.newCall(request).execute()
            response.body().let {
                if(response.isSuccessful() && it != null && response.priorResponse() != null &&
                        response.body()!!.contentType() != null) {
                    if(response.body()!!.contentType().toString().contains("text/html")) {
                        response.close()
                        return null
                    }
                }

                return response
            }
        } catch(e:Exception) {
            e.printStackTrace()
            return null
        }
    }

    companion object {
        /**
         * Header whose value carries the URL-encoded request body; toRequestBuilder never forwards
         * it, and getRequestBody decodes it.
         */
        private var requestBodyHeader = "MSTR-Request-Body"
        private var setCookieHeader = "Set-Cookie"
        @JvmField
        var tagHeader = "MSTR-Tag"

        @JvmField
        val dispatcher = createDispatcher()

        /**
         * Placeholder request for responses from createCachedResponse, because an OkHttp Response
         * cannot be built without a request.
         */
        @JvmField
        var cachedRequest = Request.Builder().url("http://cachedResponse").build()
        @JvmField
        val cachedHeaders = Headers.of(
                "Cache-Control","no-store",
                "Content-Type","application/json",
                "Content-Security-Policy","frame-ancestors'self'"
        )

        /**
         * Raises the per-host limit from OkHttp's default of 5 to 64 concurrent calls; the overall
         * request limit keeps its default.
         */
        fun createDispatcher(maxRequests: Int = 64): Dispatcher {
            val dispatcher = Dispatcher()
            dispatcher.setMaxRequestsPerHost(maxRequests)
            return dispatcher
        }

        fun createClient(): OkHttpClient {
            return HttpClientFactory.createClientBuilder()
                    .dispatcher(dispatcher)
                    .build()
        }

        @JvmStatic
        fun toWebResourceResponse(response: Response?): WebResourceResponse? {
            try {
                response?.run {
                    request().url().toString().let { url ->
                        val mimeType: String?
                        body()?.contentType().let {
                            mimeType = if(it != null) {
                                "${it.type()}/${it.subtype()}"
                            } else {
                                ResourceTypes.getMimeType(url)
                            }
                        }

                        val headersMap = HashMap<String,String>()
                        var value: String
                        // Set-Cookie headers are left out, and repeated headers are joined with
                        // commas, so two Vary values a and b become one entry a,b.
                        headers().names().forEach {
                            if(!it.equals(setCookieHeader, ignoreCase = true)) {
                                value = Joiner.on(",").join(headers().values(it))
                                headersMap[it] = value
                            }
                        }

                        // WebResourceResponse rejects an empty reason phrase, hence the OK
                        // default; the body stream is passed on unread.
                        return WebResourceResponse(
                                mimeType,
                                "UTF-8",
                                code(),
                                if(TextUtils.isEmpty(message())) "OK" else message(),
                                headersMap,
                                body()?.byteStream()
                        )
                    }
                }
            } catch(e : Exception) {
                e.printStackTrace()
            }

            return CacheRequests.offlineFailure()
        }

        @JvmStatic
        fun getRequestBody(request: WebResourceRequest?): String {
            return request?.run {
                if (HttpMethod.invalidatesCache(method)) {
                    getHeaderValue(this,requestBodyHeader)?.let {
                        if(!TextUtils.isEmpty(it)) {
                            return decodeUrl(it)
                        }
                    }
                }
                return@run null
            } ?: ""
        }

        @JvmStatic
        fun getHeaderValue(request: WebResourceRequest,name:String):String? {
            request.requestHeaders.forEach {
                it.key.let { key ->
                    it.value.let { value ->
                        if(name.equals(key,ignoreCase = true)) {
                            return value
                        }
                    }
                }
            }
            return null
        }

        /**
         * Decodes percent escapes and turns + into a space, so a%3D1+b becomes a=1 b; if UTF-8 is
         * unsupported the input is returned unchanged.
         */
        fun decodeUrl(data:String):String {
            try {
                return URLDecoder.decode(data,"UTF-8")
            } catch(e:UnsupportedEncodingException) {
                e.printStackTrace()
            }
            return data
        }

        /**
         * Builds a JSON response with no network call: the message is OK whatever the code, and
         * the fixed headers forbid storing it.
         */
        fun createCachedResponse(code:Int,body:String):Response {
            val builder = Response.Builder()
                    .request(cachedRequest)
                    .protocol(Protocol.HTTP_1_1)
                    .message("OK")
                    .code(code)
                    .headers(cachedHeaders)

            builder.body(ResponseBody.create(MediaType.parse("application/json"),body))

            return builder.build()
        }

        @JvmStatic
        fun toRequestBuilder(requestWrapper: RequestInfo): Request.Builder {
            val url = requestWrapper.url
            val request = requestWrapper.request
            val method = request.method
            val builder = Request.Builder().url(url)
            var mediaType: String? = "application/json"
            request.requestHeaders.forEach {
                val name = it.key
                val value = it.value
                if(name.equals("Content-Type",ignoreCase = true)) {
                    mediaType = value
                } else if (!name.equals(requestBodyHeader,ignoreCase = true)) {
                    builder.header(name,value!!)
                }
            }

            // A body is attached only when params are non-empty and the method is
            // cache-invalidating. Otherwise the request goes out with no body, or an empty one
            // where the method requires a body.
            if(!TextUtils.isEmpty(requestWrapper.requestParams) && HttpMethod.invalidatesCache(method)) {
                builder.method(method, RequestBody.create(MediaType.parse(mediaType!!),requestWrapper.requestParams))
            } else {
                // OkHttp throws when a body-requiring method gets a null body or when GET or HEAD
                // gets any body, so the empty body goes only to methods that require one.
                builder.method(method, if (HttpMethod.requiresRequestBody(method)) RequestBody.create(null, ByteArray(0)) else null)
            }

            // header replaces any value copied in the loop above, so these values and the auth
            // token override what WebView sent.
            builder.header("Accept-Language", getAcceptLanguage())
            builder.header(CachedResponseHandler.tagHeader, "Web via okhttp/3.8.1")

            // The auth token is added only when the whole URL matches the app root pattern and the
            // session registry returns a non-empty token for it.
            val matcher = DossierLink.appRootPattern.matcher(requestWrapper.url)
            if(matcher.matches()) {
                LoginManager.getInstance().sessionRegistry.getAuthToken(requestWrapper.url).let {
                    if(!(it.isNullOrEmpty() ?: true)) {
                        builder.header("X-MSTR-AuthToken", it!!)
                    }
                }
            }

            return builder
        }

        @JvmStatic
        fun getAcceptLanguage(): String {
            var language: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = LocaleList.getDefault().toLanguageTags()
            } else {
                language = Locale.getDefault().language
            }
            return language
        }

        fun getRequestBodyHeader(): String {
            return requestBodyHeader
        }

        fun getSetCookieHeader(): String
        {
            return setCookieHeader
        }

        @JvmStatic
        fun cancelAll() {
            dispatcher.cancelAll()
        }

        @JvmStatic
        fun getDispatcher(): Dispatcher {
            return createDispatcher()
        }

    }
}
