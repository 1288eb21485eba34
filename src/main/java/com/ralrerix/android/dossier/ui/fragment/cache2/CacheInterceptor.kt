package com.ralrerix.android.dossier.ui.fragment.cache2

import com.ralrerix.android.dossier.ui.fragment.cache.ResourceTypes
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Serves requests that carry an "MSTR-Cache-Key" header from [cache], and stores successful
 * network answers to them there. Answers served from the cache have a cacheResponse, so callers
 * can tell them apart. Other requests pass through untouched.
 */
class CacheInterceptor(private val cache: DiskCache) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val key = request.header("MSTR-Cache-Key") ?: return chain.proceed(request)
        val mediaType = MediaType.parse(ResourceTypes.getMimeType(key))
        val file = cache.get(key)
        val cachedBytes = try {
            file?.readBytes()
        } catch (e: IOException) {
            null
        }
        if (cachedBytes != null) {
            val cached = Response.Builder()
                    .request(request)
                    .protocol(Protocol.HTTP_1_1)
                    .code(200)
                    .message("OK")
                    .header("Content-Type", mediaType.toString())
            val marker = cached.build()
            return cached.body(ResponseBody.create(mediaType, cachedBytes))
                    .cacheResponse(marker)
                    .build()
        }
        val response = chain.proceed(request)
        val body = response.body()
        if (!response.isSuccessful || body == null) {
            return response
        }
        val bytes = body.bytes()
        cache.put(key, bytes)
        return response.newBuilder().body(ResponseBody.create(body.contentType() ?: mediaType, bytes)).build()
    }
}
