/*
 * Builds theme-based background drawables for views and checks a predicate up a view's parent
 * chain. The selected variant layers a rounded primary-color shape over the theme's selectable
 * background.
 */
package com.ralrerix.android.ui

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.resources.ColorRes

/**
 * Apply appropriate styling attributes to the Views.
 *
 */
object ViewStyler{


    fun setSelectableBackground(view: View?) {
        view?.setBackground(getSelectableItemBackground())
    }

    fun setSelectedBackground(view: View?) {
        if (view != null) {
            val selected = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(MstrApplication.getInstance().getResources().getColor(ColorRes.color_primary_theme))
                setCornerRadius(ScreenUtils.dpToPx(6).toFloat())
            }

            // The selected entry comes first because StateListDrawable uses the first matching
            // state set, and the empty set matches any state.
            val background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_selected), selected)
                addState(intArrayOf(), getSelectableItemBackground())
            }

            view.setBackground(background)
        }
    }

    private fun getSelectableItemBackground(): Drawable? {
        val attrs = intArrayOf(android.R.attr.selectableItemBackground)
        val ta = MstrApplication.getInstance().getTheme()?.obtainStyledAttributes(attrs)
        val selectableItemBackground = ta?.getDrawable(0)
        // The TypedArray is recycled after the drawable is read; a null theme gives null, which
        // clears the view's background.
        ta?.recycle()
        return selectableItemBackground
    }


    /**
     * Returns true only if the predicate holds for the view and each View ancestor; the walk stops
     * at the first non-View parent, and a null view gives true.
     */
    fun allParentsMatch(view: View?, predict: (View) -> Boolean): Boolean {
        var currentView: View? = view
        while (currentView != null) {
            if (!predict(currentView)) {
                return false
            }
            currentView = currentView.getParent() as? View
        }
        return true
    }
}
