/*
 * Counts cache hits and cache downloads through one lazily created instance whose creation is
 * synchronized. Each event is logged with its dossier and page at fine level under the CacheStats
 * tag.
 */
package com.ralrerix.android.dossier.ui.fragment.cache2

import com.ralrerix.android.utils.logging.MstrLog

public class DossierCacheStatistics {
    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DossierCacheStatistics()
        }
    }

    private var hitCount = 0
    private var downloadCount = 0

    fun recordHit(dossier: String,page: String)  {
        hitCount ++
        log("dossier:$dossier page:$page hit cache.")
    }

    fun recordDownload(dossier: String,page: String)  {
        downloadCount ++
        log("dossier:$dossier page:$page download cache.")
    }

    private fun log(message: String) {
        MstrLog.fineWithTag("CacheStats",message)
    }
}
