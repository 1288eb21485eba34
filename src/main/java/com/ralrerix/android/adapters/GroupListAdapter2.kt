/*
 * Shows the cached groups as a single-choice list of colored rows with radio buttons, and drives a
 * confirm button from the choice. Binding and clicks share one selected index. A group whose id
 * matches the library's current category is preselected once; in all, filtered or favorite mode,
 * defaultName is used instead. setPendingName selects a group by name on the next bind and enables
 * confirm. A click enables confirm only for a group other than the current one while the network
 * is reachable, then rebinds every row.
 */
package com.ralrerix.android.adapters

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.cache.GroupManager
import com.ralrerix.android.dossier.model.DossierGroup
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.fragment.NewGroupDialogFragment
import com.ralrerix.android.dossier.ui.view.IconFontTextView
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.ViewIds

class GroupListAdapter2(
    ctx: DossierLibraryActivity,
    private val confirmButton: IconFontTextView,
    defaultName: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val ctx: DossierLibraryActivity = ctx
    private var groups: List<Map.Entry<String, DossierGroup>> = GroupManager.sortedGroupInfos
    /**
     * NO_POSITION (-1) means nothing is chosen; getSelectedGroup must not be called in that state,
     * since index -1 throws.
     */
    private var selectedIndex: Int = RecyclerView.NO_POSITION
    private var pendingName: String? = null
    /**
     * Id of the group the content already belongs to; clicking that group leaves isSelectable
     * false.
     */
    private var currentName: String?
    private var initialName: String?

    var isSelectable: Boolean = false
        private set

    init {
        val fragment = ctx.recyclerFragment
        val adapter = fragment.libraryAdapter
        // The library's category is only preselected when no special mode is active
        currentName = if (adapter.isAllMode()
            || adapter.isCategoryFiltered()
            || adapter.isFavoriteCategory()
        ) {
            defaultName
        } else {
            adapter.categoryName
        }
        // This copy is consumed by the first matching bind, while currentName stays for the click
        // check.
        initialName = currentName

    }

    fun reloadGroups() {
        // Only swaps the list; the caller has to notify the adapter before the rows reflect it.
        groups = GroupManager.sortedGroupInfos
    }

    override fun getItemCount() = groups.size

    fun getSelectedGroup(): DossierGroup = groups[selectedIndex].value

    fun setPendingName(name: String?) {
        pendingName = name
        // Clears the old choice so that the bind which finds the named group sets the index.
        selectedIndex = RecyclerView.NO_POSITION
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return GroupViewHolder(LayoutInflater.from(ctx).inflate(LayoutRes.select_group_list_item, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is GroupViewHolder){
            return
        }

        val group = groups[position].value
        val shape = GradientDrawable().apply {
            this.shape = GradientDrawable.OVAL
        }

        NewGroupDialogFragment.getColorResourceMap().get(group.color)?.first?.let { color ->
            shape.setColor(ctx.getColor(color))
        }

        holder.colorView?.background = shape
        holder.nameView?.text = group.name

        if (pendingName == group.name) {
            pendingName = null
            selectedIndex = position
            confirmButton.isEnabled = true
        } else if (initialName == group.id) {
            initialName = ""
            if (selectedIndex == RecyclerView.NO_POSITION) selectedIndex = position
        }

        holder.itemView.setOnClickListener {
            holder.radioButton?.performClick()
        }

        holder.radioButton?.isChecked = selectedIndex == position
        holder.radioButton?.setOnClickListener {
            // position is captured at bind time, which holds because every click rebinds all rows.
            this.selectedIndex = position
            this.isSelectable = group.id != currentName
            this.confirmButton.isEnabled =
                isSelectable && MstrApplication.getInstance().isNetworkReachable

            notifyDataSetChanged()
        }

    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView = itemView.findViewById<View?>(ViewIds.group_color)
        val nameView = itemView.findViewById<TextView?>(ViewIds.group_name)
        val radioButton = itemView.findViewById<RadioButton?>(ViewIds.radio_button)
    }
}
