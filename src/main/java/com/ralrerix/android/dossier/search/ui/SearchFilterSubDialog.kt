/*
 * Shows a filter sub-panel, bound to the main library search filter dialog, as a dialog of its
 * own. Callers build it with the secondary constructor, which inflates the content and binds the
 * panel. They then chain configure, setWidth and setBounds before showing it. When the dialog
 * starts, its window is set up either as a popup placed at the stored coordinates on tablets, or
 * as a full-screen page with a back-button toolbar otherwise. Dismissing it clears the selection
 * on the row in the main panel that opened it.
 */
package com.ralrerix.android.dossier.search.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.resources.DimenRes
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.StyleResources
import com.ralrerix.android.resources.ViewIds

@SuppressLint("ValidFragment")
class SearchFilterSubDialog() : DialogFragment() {
    private lateinit var contentView: View
    private var mainPanelRow: View? = null
    private var title: String = ""
    private lateinit var context: Context
    private lateinit var panel: SearchFilterSubPanel

    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var posX = 0
    private var posY = 0
    private var maxHeight = 0
    private var maxWidth = 0
    private var cache: HashMap<Any, Any>? = null

    /**
     * Only this constructor sets contentView and panel, so any instance meant to show content must
     * come from it; configure would throw on the lateinit panel otherwise.
     */
    constructor(ctx: Context, mainPopup: LibrarySearchFilterDialog, type: Int) : this() {
        context = ctx
        contentView = LayoutInflater.from(context).inflate(LayoutRes.library_search_filters_sub, null)
        panel = contentView.findViewById(ViewIds.library_search_filter_sub_panel)!!
        panel.bindPopup(mainPopup, type)
    }

    /**
     * The title appears only in the full-screen toolbar, and the row is kept so it can be
     * deselected on dismiss.
     */
    fun configure(anchorView: View, mainPanelRow: View, title: String): SearchFilterSubDialog {
        this.mainPanelRow = mainPanelRow
        this.title = title
        panel.setMainPanelRow(mainPanelRow)
        return this
    }

    /**
     * Applied only in the tablet branch; leaving the default WRAP_CONTENT also turns on the
     * max-width cap there.
     */
    fun setWidth(width: Int): SearchFilterSubDialog {
        this.width = width
        return this
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val params = dialog.window?.attributes
            if (params != null) {
                val isTablet = MstrApplication.getInstance().isTablet
                if (isTablet) {
                    dialog.window!!.setWindowAnimations(StyleResources.PopupWindowAnim)
                    dialog.window!!.setGravity(Gravity.TOP or Gravity.END)
                    params.width = width
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // Root padding is subtracted so the content, not the window edge, sits at the
                    // stored point; with END gravity x counts from the right, e.g. posX 40 and
                    // paddingEnd 8 give x = 32.
                    params.x = posX - (view?.rootView?.paddingEnd ?: 0)
                    params.y = posY - (view?.rootView?.paddingTop ?: 0)
                    panel.setMaxHeight(maxHeight - (view?.rootView?.paddingBottom ?: 0))
                    // An explicit width already fixes the size, so the cap applies only when the
                    // width wraps its content.
                    if (width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        panel.setMaxWidth(maxWidth - (view?.rootView?.paddingStart ?: 0))
                    }
                } else {
                    // On phones the dialog fills the screen with a transparent background and uses
                    // the layout's own toolbar, which keeps only its back button.
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.window!!.setWindowAnimations(StyleResources.fullScreenInOutAnimation)
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT

                    // init toolbar
                    view?.findViewById<TextView>(ViewIds.prompt_title)?.text = title
                    view?.findViewById<View>(ViewIds.prompt_reset_button)?.visibility = View.GONE
                    view?.findViewById<View>(ViewIds.button_prompt_apply)?.visibility = View.GONE
                    view?.findViewById<View>(ViewIds.prompt_toolbar)?.elevation =
                            context.resources.getDimension(DimenRes.popover_first_elevation)
                    view?.findViewById<View>(ViewIds.prompt_back_button)?.setOnClickListener {
                        dismiss()
                    }
                }
                // In both layouts the dim flag is set, but a dimAmount of 0 leaves the content
                // behind fully visible.
                params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                params.dimAmount = 0f
                // The edited params are assigned back to the window so that the changes take
                // effect.
                dialog.window!!.attributes = params
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Stays null if configure was never called, so nothing is deselected then.
        mainPanelRow?.setSelected(false)
    }

    /**
     * Expects at least four values in the order x, y, max height, max width; null keeps the
     * previous values, which are 0 by default.
     */
    fun setBounds(bounds: IntArray?): SearchFilterSubDialog {
        if (bounds != null) {
            posX = bounds[0]
            posY = bounds[1]
            maxHeight = bounds[2]
            maxWidth = bounds[3]
        }
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // An instance the system restores was not built with the filter panel: it removes itself,
        // and the panel opens a new one when its row is tapped again.
        if (!this::contentView.isInitialized) {
            parentFragmentManager.beginTransaction().remove(this).commit()
            return null
        }
        return contentView
    }

    fun clearCache() {
        cache?.clear()
    }

    /**
     * Cached entries are dropped whenever the view goes away; with no cache map set, the call does
     * nothing.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
