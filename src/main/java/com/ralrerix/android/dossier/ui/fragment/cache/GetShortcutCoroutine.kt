/*
 * Sends a fixed OkHttp response into a channel, suspending until the channel accepts it.
 */
package com.ralrerix.android.dossier.ui.fragment.cache

import kotlinx.coroutines.channels.Channel
import okhttp3.Response

class GetShortcutCoroutine(private val shortcutChannel: Channel<Response>, private val response: Response) {

    suspend fun run() {
        shortcutChannel.send(response)
    }
}
