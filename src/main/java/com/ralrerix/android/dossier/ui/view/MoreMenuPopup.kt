/*
 * Shows a dossier toolbar overflow menu that toggles on each call to showAnchored, clamps its
 * width, then places it at the top end of the window. Callers can also enable or disable the
 * collaboration and reset entries. Layout and window setup come from PopoverMenu, and the two
 * setters look up views inside its card-wrapped content view. They throw if an expected view id is
 * absent from the layout.
 */
package com.ralrerix.android.dossier.ui.view

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrerix.android.R
import com.ralrerix.android.ui.ScreenUtils

class MoreMenuPopup(
    private val activity: Activity
) : PopoverMenu(activity) {

    /**
     * Called from the PopoverMenu constructor, so it returns a fixed resource without touching
     * this class's fields.
     */
    override fun getRootLayoutId(): Int {
        return R.layout.layout_dossier_pop_up_menus
    }

    fun showAnchored(v: View) {
        // A second call while the menu is shown only closes it, so the anchor acts as a toggle.
        if (isShowing) {
            dismiss()
            return
        }

        /**
        *  Actionbar popup menu location related to left side of the screen, calculate it first
        */
        val location = IntArray(2)

        v.getLocationOnScreen(location)
        val context = v.context

        val exactWidth = context.resources.getDimensionPixelSize(R.dimen.rsd_toolbar_more_menu_min_width)
        // popup window dynamically resized according to its content's width, but still has a max size, which should be smaller than screen width
        val maxPopWidth = ScreenUtils.getScreenWidth() - context.resources.getDimensionPixelSize(R.dimen.rsd_toolbar_more_menu_max_width_gap)

        // Width starts as WRAP_CONTENT (-2), which is below exactWidth, so the first show gets
        // exactWidth. A wider value is kept if it is below maxPopWidth; otherwise it becomes the
        // smaller of maxPopWidth and exactWidth. For example, with exactWidth 200 and maxPopWidth
        // 1000, a width of 300 stays but 1200 becomes 200.
        if (width > exactWidth) {
            if (width >= maxPopWidth) {
                //Force resize
                if (maxPopWidth < exactWidth) {
                    width = maxPopWidth
                } else {
                    width = exactWidth
                }
            } else {
                // keep the current width
                width = width
            }
        } else {
            width = exactWidth
        }

        showAtAnchor(v)
    }

    fun setCollaborationEnabled(enabled: Boolean) {
        val view = contentView.findViewById<ViewGroup>(R.id.dossier_collaboration_icon_layout)

        // The container is enabled even when hidden, but child colors change only while it is
        // visible.
        view!!.isEnabled = enabled

        if (view!!.visibility == View.VISIBLE) {
            val enabledColor = activity.resources.getColor(R.color.color_primary_text)
            val disabledColor = activity.resources.getColor(R.color.rsd_actionbar_button_disabled_color)

            view!!.findViewById<IconFontTextView>(R.id.rsd_collaboration_button)!!.apply {
                setTextColor(if (!enabled) disabledColor else enabledColor)
                isEnabled = enabled
            }

            view!!.findViewById<TextView>(R.id.rsd_collaboration_text_after_icon)!!.apply {
                // Enabled text uses its own color, unlike the icon.
                setTextColor(if (!enabled) disabledColor else activity.resources.getColor(R.color.dossier_color_of_collaboration_text_after_Icon))
                isEnabled = enabled
            }
        }
    }

    fun setResetEnabled(enabled: Boolean) {
        val view = contentView.findViewById<ViewGroup>(R.id.rsd_reset_button)

        view!!.isEnabled = enabled

        if (view!!.visibility == View.VISIBLE) {
            val enabledColor = activity.resources.getColor(R.color.color_primary_text)
            val disabledColor = activity.resources.getColor(R.color.rsd_actionbar_button_disabled_color)

            view!!.findViewById<IconFontTextView>(R.id.rsd_reset_tv)!!.apply {
                setTextColor(if (!enabled) disabledColor else enabledColor)
                isEnabled = enabled
            }

            view!!.findViewById<TextView>(R.id.rsd_reset_text)!!.apply {
                setTextColor(if (!enabled) disabledColor else activity.resources.getColor(R.color.dossier_color_of_collaboration_text_after_Icon))
                isEnabled = enabled
            }
        }
    }

}
