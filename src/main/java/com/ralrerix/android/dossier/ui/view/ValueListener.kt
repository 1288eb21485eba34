/*
 * Callback interface that reports a changed integer value.
 */
package com.ralrerix.android.dossier.ui.view

interface ValueListener {
    fun onValueChanged(value: Int)
}
