/*
 * Exposes paged search to the UI by delegating each query to a single SearchRepository, and
 * cancels that repository's work when clear is called.
 */
package com.ralrerix.android.search.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.ralrerix.android.dossier.search.model.SearchModel
import com.ralrerix.android.search.result.BaseResponse
import com.ralrerix.android.search.result.SearchRepository

class SearchViewModel: ViewModel() {

    private var repository = SearchRepository()

    fun search(q: String, pageNo: Int): LiveData<BaseResponse<SearchModel>> = repository.search(q, pageNo)


    fun clear() {
        repository.cancel()
    }
}
