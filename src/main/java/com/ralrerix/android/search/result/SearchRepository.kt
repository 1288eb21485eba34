/*
 * Runs one search request at a time and publishes each outcome to a single `LiveData`. Starting a
 * new search cancels the previous one. Callbacks check identity against the current request, so
 * late results from a replaced or cancelled request are dropped.
 */
package com.ralrerix.android.search.result

import androidx.lifecycle.MutableLiveData
import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.dossier.search.model.SearchResponse
import com.ralrerix.android.infrastructure.InfrastructureException
import com.ralrerix.android.request.BaseRequestTask
import com.ralrerix.android.request.RequestListener
import com.ralrerix.android.search.request.SearchRequest

class SearchRepository {
    private var request : SearchRequest? = null
    val results = MutableLiveData<BaseResponse<SearchModel>>()
    fun search(query: String, offset: Int) : MutableLiveData<BaseResponse<SearchModel>> {
        val map = mutableMapOf<String, Any>()
        // The defaults go in first; `name` and `offset` are then added on top. `searchWithParams`
        // alone adds no defaults.
        map.putAll(DEFAULT_PARAMS)
        map["name"] = query
        map["offset"] = offset
        return searchWithParams(map)
    }
    fun searchWithParams(query : Map<String, Any>) : MutableLiveData<BaseResponse<SearchModel>> {
        // Cancels the prior request before it is replaced, so only the newest query can update
        // `results`.
        request?.cancel()
        request = SearchRequest()
        request?.addQueryParams(query)
        request?.setEnabled(true)
        // The results are set on the LiveData, which only the main thread may do.
        request?.setRunOnMainThread(true)
        request?.setListener(object: RequestListener{
            override fun onRequestStart(t: BaseRequestTask?) {

            }

            override fun onRequestSucceeded(t: BaseRequestTask?, result: Any?) {
                // After `cancel()` sets `request` to null, this check rejects every late callback.
                if(t === request && result is SearchResponse<*>) {
                    // A null result list becomes an empty list, and entries that are not
                    // `SearchModel` are dropped.
                    val list : List<SearchModel> = (result as? SearchResponse<*>)?.result?.filterIsInstance<SearchModel>()?: listOf()
                    val total : Int = (result as? SearchResponse<*>)?.totalItems ?: 0
                    results.value = BaseResponse(list, null, total)
                }
            }

            override fun onRequestProgress(t: BaseRequestTask?, transferred: Long, total: Long) {

            }

            override fun onRequestFailed(t: BaseRequestTask?, error: InfrastructureException?) {
                if(t === request) {
                    // A failure publishes an empty list with the error and a total of 0, replacing
                    // any earlier results.
                    results.value = BaseResponse(listOf(), error, 0)
                }
            }

            override fun onRequestEnd(t: BaseRequestTask?) {

            }
        })
        request?.executeParallel()
        // The same `LiveData` instance is returned on every call, so observers keep receiving
        // later searches.
        return results
    }

    fun cancel() {
        request?.cancel()
        request = null
    }
    companion object {
        val DEFAULT_PARAMS = mapOf<String, Any>("pattern" to 0, "type" to 55, "limit" to 999, "isCrossCluster" to true)
    }
}
