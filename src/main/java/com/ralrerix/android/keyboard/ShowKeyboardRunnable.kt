/*
 * Focuses a view and shows the soft keyboard for it, reposting itself on UiThread every 100 ms
 * while focus fails, the input method manager is not active for the view, or showSoftInput returns
 * false. When the activity or view is null, or the view is not focusable in touch mode, it does
 * nothing and never retries.
 */
package com.ralrerix.android.keyboard

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

class ShowKeyboardRunnable(private val activity: Activity?, private val targetView: View?) :
    Runnable {

    private fun scheduleRetry() {
        UiThread.postDelayed(this, DELAY)
    }

    override fun run() {
        if (activity != null && targetView != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // Retry later until the view has focus and the keyboard is shown.
            if (targetView.isFocusable && targetView.isFocusableInTouchMode) {
                // There is no retry limit, so a view that never takes focus keeps rescheduling
                // this runnable.
                if (!targetView.requestFocus()) {
                    scheduleRetry()
                } else if (!imm.isActive(targetView)) {
                    scheduleRetry()
                } else if (!imm.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT)) {
                    scheduleRetry()
                }
            }
        }
    }

    companion object {
        private const val DELAY = 100L
    }
}
