/*
 * Carries a list of items, an optional error and a total; `hasError` checks only the error.
 */
package com.ralrerix.android.search.result

import com.ralrerix.android.infrastructure.InfrastructureException

data class BaseResponse<T>(val data: List<T>, val error: InfrastructureException? = null, val total: Int = 0) {
    fun hasError(): Boolean = error != null
}
