/*
 * Builds a PopupWindow that wraps a subclass-supplied layout in a rounded, elevated CardView and
 * shows it pinned to the window's top end. The constructor does all the setup, so getRootLayoutId
 * runs before any subclass properties are initialised.
 */
package com.ralrerix.android.dossier.ui.view

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.cardview.widget.CardView
import com.ralrerix.android.R
import com.ralrerix.android.ui.ScreenUtils

abstract class PopoverMenu(
    private val activity: Activity
) : PopupWindow(activity) {

    init {
        setUpWindow()
    }

    private fun setUpWindow() {
        val contentView = LayoutInflater.from(activity).inflate(getRootLayoutId(), null)

        val cardView = CardView(activity)
        cardView.addView(contentView)
        cardView.cardElevation = activity.resources.getDimensionPixelSize(R.dimen.popover_first_elevation).toFloat()
        cardView.radius = activity.resources.getDimensionPixelSize(R.dimen.rsd_more_menu_pop_round_radius).toFloat()
        cardView.useCompatPadding = true

        // The card, not the inflated layout, becomes contentView, so subclasses find their views
        // through it.
        this.contentView = cardView
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        width = ViewGroup.LayoutParams.WRAP_CONTENT

        // The transparent background, together with outside-touchable and focusable, lets a tap
        // outside dismiss the menu.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
        isFocusable = true

        animationStyle = R.style.PopupWindowAnim

        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }

    abstract fun getRootLayoutId(): Int

    fun showAtAnchor(v: View) {
        // v only supplies the window. The inset is the padding dimension minus the card's compat
        // padding, e.g. 16 − 6 = 10 px across, and adding a 24 px status bar gives 34 px down.
        val xOffset = v.context.resources.getDimensionPixelSize(R.dimen.rsd_more_menu_pop_padding) - this.contentView.paddingRight
        val yOffset = xOffset + ScreenUtils.getStatusBarHeight(this.activity)
        showAtLocation(v, Gravity.TOP or Gravity.END, xOffset, yOffset)
    }

}
