/*
 * Backs a RecyclerView of checkable options inside a popup and keeps the popup's title and done
 * button in step with the choices. A per-option boolean array is seeded from the current
 * selections. Each click flips entries and calls updateViews, which rewrites the title, enables
 * done only when the selection is non-empty and differs from the starting one, and rebinds every
 * row. When select-all is enabled, index 0 is the select-all entry: toggling it sets every option
 * alike, and getSelectedIndices then reports it alone as [0].
 */
package com.ralrerix.android.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrerix.android.dossier.ui.view.IconFontTextView
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.ui.ViewStyler

class MultiSelectAdapter(
    activity: Context,
    popupWindow: PopupWindow,
    private val options: Array<String>,
    private val currentSelections: MutableList<Int>,
    private val selectAllEnabled: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val context: Context = activity
    private val selections: Array<Boolean> = Array(options.size) { false }
    private val titleView: TextView? = popupWindow.contentView.findViewById(ViewIds.dropdown_layout_title)
    private val doneButton: IconFontTextView? = popupWindow.contentView.findViewById(ViewIds.dropdown_layout_done_button)

    init {
        if (currentSelections.isNotEmpty()) {
            // With select-all on and currentSelections [0], every entry becomes true; otherwise
            // only the listed indices are marked, so [2, 4] checks positions 2 and 4.
            selections.indices.forEach { index ->
                selections[index] = (selectAllEnabled && currentSelections[0] == 0) || currentSelections.contains(index)
            }
        }

        val numSelected = selections.count { it }
        // Shows the select-all label when that entry is set, otherwise the count of checked
        // entries.
        titleView?.text = if (selectAllEnabled && selections[0]) {
            options[0]
        } else {
            activity.getString(StringResourceIds.SELECTED_NUMBER, numSelected)
        }

        // Done starts disabled because nothing has changed yet.
        doneButton?.isEnabled = false
    }

    private fun updateViews() {
        val numSelected = selections.count { it }
        titleView?.text = if (selectAllEnabled && selections[0]) {
            options[0]
        } else {
            context.getString(StringResourceIds.SELECTED_NUMBER, numSelected)
        }

        val selected = getSelectedIndices()
        // List equality compares element by element in order, and the indices built here are
        // ascending, so done stays disabled only when currentSelections holds the same indices in
        // that order.
        doneButton?.isEnabled = !(selected.isEmpty() || selected == currentSelections)

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return options.size
    }

    fun getSelectedIndices(): MutableList<Int> {
        val result = mutableListOf<Int>()
        // If select-all is set, only 0 is returned, so five checked entries yield [0] rather than
        // [0, 1, 2, 3, 4].
        if(selectAllEnabled && selections[0]) result.add(0) else {
            selections.indices.forEach { index ->
                if (selections[index]) result.add(index)
            }
        }
        return result
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return OptionViewHolder(LayoutInflater.from(context).inflate(LayoutRes.dropdown_multi_select_option_layout, parent, false))
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        if (holder is OptionViewHolder) {
            holder.nameView?.text = options[position]
            holder.checkView?.isSelected = selections[position]
            holder.checkView?.text =
                context.getString(if (selections[position]) StringResourceIds.checkbox_checked_icon else StringResourceIds.checkbox_unchecked_icon)

            if (selectAllEnabled && position == 0) {
                holder.itemView.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The flipped value of the select-all entry is copied to every entry,
                        // checking or clearing them all.
                        selections[position] = !selections[position]
                        selections.indices.forEach { index ->
                            selections[index] = selections[position]
                        }
                        updateViews()
                    }
                })
            } else {
                holder.itemView.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        selections[position] = !selections[position]
                        if (selectAllEnabled) {
                            // Clear the select-all entry unless every other option is selected
                            val result =
                                selections.copyOfRange(1, selections.size).count { it } == options.size-1
                            if (!result) selections[0] = false
                        }
                        updateViews()
                    }
                })
            }
        }
    }

    private inner class OptionViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView?
        val checkView: IconFontTextView?

        init {
            nameView = itemView.findViewById(ViewIds.option_name)
            checkView = itemView.findViewById(ViewIds.check_button)

            // Rows get the theme's selectable background for touch feedback.
            ViewStyler.setSelectableBackground(itemView)
        }
    }
}
