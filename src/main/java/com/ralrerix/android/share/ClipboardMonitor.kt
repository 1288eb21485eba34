/*
 * A singleton listener that records the latest clipboard text while it is registered. On
 * unregister, if copy/paste is not allowed and anything was copied meanwhile, it overwrites the
 * clipboard with a single space. A flag makes repeated register or unregister calls do nothing.
 */
package com.ralrerix.android.share

import android.content.ClipboardManager
import android.content.Context
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.utils.RestrictedFeature

object ClipboardMonitor : ClipboardManager.OnPrimaryClipChangedListener {
    private var registered = false
    private var lastClipText: String? = null

    private fun getClipboardManager(context: Context): ClipboardManager? {
        return context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
    }

    fun unregister(context: Context) {
        if (registered) {
            // The listener is removed before the overwrite below, so writing the space does not
            // update lastClipText.
            getClipboardManager(context)?.removePrimaryClipChangedListener(this)
            val app = MstrApplication.getInstance()
            // Overwrite the clipboard if something was copied while copy/paste is not allowed
            if (!app.getProcessMode().isFeatureAllowed(RestrictedFeature.CopyPaste)) {
                if (lastClipText != null) ClipboardUtils.copyToClipboard(context, " ")
            }
            registered = false
        }
    }

    fun register(context: Context) {
        if (!registered) {
            getClipboardManager(context)?.addPrimaryClipChangedListener(this)
            registered = true
            // Cleared so that only copies made after registration can trigger the overwrite on
            // unregister.
            lastClipText = null
        }
    }

    override fun onPrimaryClipChanged() {
        // Reads through the application context because this callback receives no context of its
        // own.
        lastClipText = ClipboardUtils.getClipboardText(MstrApplication.getInstance())
    }
}
