package com.ralrerix.android.dossier.ui.fragment.xwalkview

import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher

/**
 * One thread shared by the dossier web view's interceptors, so cache updates made after a
 * response stream closes run one at a time and off the thread that closed the stream.
 */
val dossierDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
