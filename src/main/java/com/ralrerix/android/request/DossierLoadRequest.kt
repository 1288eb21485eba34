/*
 * Loads the shortcut groups for the current server and merges them into a DossierManager cached
 * per server in LibraryCache. A manager is created and registered the first time a server is seen.
 */
package com.ralrerix.android.request

import com.ralrerix.android.cache.LibraryCache
import com.ralrerix.android.dossier.model.DossierManager
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class DossierLoadRequest : BaseRequestTask() {

    // Indicates whether or not more dossiers exist
    var hasMore = true
        private set

    override fun createCall(sessionID: String): Call<ResponseBody> {
        val retrofit = buildRetrofit(projectInfo)
        val service = retrofit.create(MstrRestApi::class.java)

        return service.getShortcutGroups(
            buildHeaders(sessionID)
        )
    }

    override fun parseResponse(response: Response<ResponseBody?>): Any? {
        deliverResults = true

        var dossierManager: DossierManager? = null
        val serverInfo = serverInfo

        // Create a new dossier manager if none is cached for this server
        if (LibraryCache.getInstance().getLibrary(serverInfo).also { dossierManager = it } == null) {
            dossierManager = DossierManager()
            LibraryCache.getInstance().updateLibrary(this.serverInfo, dossierManager, false)
        }

        // Parse results
        val source = readResponseBody(response)!!
        hasMore = dossierManager!!.updateGroups(source)

        dossierManager!!.rebuildGroupMappings()

        return dossierManager
    }

}
