/*
 * Provides one shared coroutine exception handler that logs any uncaught coroutine exception as a
 * warning and does nothing else.
 */
@file:JvmName("CoroutineErrorHandlers")

package com.ralrerix.android.dossier.ui.fragment.cache

import com.ralrerix.android.utils.logging.MstrLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Keyed by CoroutineExceptionHandler, so it can be added to a coroutine context and found there
 * when a coroutine fails.
 */
private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        MstrLog.warning("MSTR",
                "Coroutine Exception has been caught.",
                exception)
    }
}

fun getExceptionHandler(): CoroutineExceptionHandler {
    return exceptionHandler
}
