/*
 * Callback interface for receiving an Activity once it becomes attached.
 */
package com.ralrerix.android.ui

import android.app.Activity

interface ActivityListener {
    fun onActivityAttached(activity: Activity)
}
