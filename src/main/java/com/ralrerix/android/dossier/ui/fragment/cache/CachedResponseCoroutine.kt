/*
 * Receives one OkHttp response from an optional channel and stores it in a shared reference cell
 * for the caller.
 */
package com.ralrerix.android.dossier.ui.fragment.cache

import kotlinx.coroutines.channels.Channel
import okhttp3.Response
import kotlin.jvm.internal.Ref

class CachedResponseCoroutine(private val responseWithOkHttp: Ref.ObjectRef<Response?>,
                              private val channel: Channel<Response>?) {

    suspend fun run() {
        // With a null channel the cell is overwritten with null.
        responseWithOkHttp.element = channel?.receive()
    }
}
