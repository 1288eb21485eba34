/*
 * Receives one response from an optional channel and closes it; a null channel does nothing.
 */
package com.ralrerix.android.dossier.ui.fragment.cache

import kotlinx.coroutines.channels.Channel
import okhttp3.Response

class ClearPageCacheCoroutine(private val channel: Channel<Response>?) {

    suspend fun run() {
        (channel?.receive())?.close()
    }
}
