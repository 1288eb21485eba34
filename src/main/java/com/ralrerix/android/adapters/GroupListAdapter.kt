/*
 * Shows the user's dossier groups as swipeable drawer rows, each with a color dot, a name, and
 * edit and delete buttons. Rows come from a snapshot of GroupManager.sortedGroupInfos taken at
 * construction and replaced only by refresh. Tapping a row closes open swipes and, once the drawer
 * closes, shows that group's dossiers in the library. Delete removes the group locally and
 * refreshes before GroupManager deletes it remotely, and a failure puts the old info back and
 * refreshes again. From construction until it is detached, the adapter also hears network changes,
 * closing visible swipes and allowing swiping only while a network is reachable.
 */
package com.ralrerix.android.adapters

import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.daimajia.swipe.SwipeLayout
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.cache.GroupManager
import com.ralrerix.android.cache.LibraryCache
import com.ralrerix.android.dossier.model.DossierGroup
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.fragment.NewGroupDialogFragment
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.resources.ColorRes
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.ui.ScreenUtils
import com.ralrerix.android.ui.ViewStyler
import com.ralrerix.android.utils.NetworkChangeReceiver
import com.ralrerix.android.utils.toast.SafeToast

class GroupListAdapter(private val activity: DossierLibraryActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), NetworkChangeReceiver.NetworkConnectivityListener {
    /**
     * Both getItemCount and onBindViewHolder read this snapshot, so GroupManager changes appear
     * only after reloadGroups.
     */
    private var groups: List<Map.Entry<String, DossierGroup>>
    /**
     * Stays null until the adapter is attached, and while it is null the swipe-closing loops do
     * nothing.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * The holder is cast to GroupViewHolder, so this listener may only be attached to rows made by
     * onCreateViewHolder.
     */
    private inner class DeleteClickListener internal constructor(private val holder: RecyclerView.ViewHolder, private val group: DossierGroup) : View.OnClickListener {
        override fun onClick(view: View?) {
            val deleteButton = (holder as GroupViewHolder).deleteButton
            // Disabled against repeated taps, then enabled again by the success or the failure
            // runnable.
            deleteButton?.isEnabled = false
            val groupId = group.id
            // The info and member list are captured before removal so the callback can restore the
            // group or clear its members.
            val oldGroupInfo = GroupManager.getGroupInfo(groupId)
            val dossiersInGroup = GroupManager.getDossiersInGroup(groupId)
            // The group leaves the list before the remote delete runs, so the row vanishes at once
            // whatever the outcome.
            GroupManager.removeGroup(groupId)
            refresh()
            GroupManager.deleteGroup(groupId, DeleteCallback(dossiersInGroup, groupId, oldGroupInfo))
        }

        /**
         * GroupManager calls this with the outcome; the UI parts go through UiThread with the
         * activity's not-finishing state as the condition.
         */
        private inner class DeleteCallback internal constructor(private val dossiers: List<DossierItem>?, private val groupId: String?, private val group: DossierGroup?) : GroupManager.Listener {
            override fun onSuccess() {
                if (dossiers != null) {
                    for (dossier in dossiers) {
                        // Members keep their objects but lose the group link, and the disk cache
                        // write below stores the change whatever the activity's state.
                        dossier.groupId = ""
                    }
                }
                UiThread.runOnUiThreadIf(!activity.isFinishing, DeleteSuccessRunnable())
                LibraryCache.getInstance().writeDossierToDiskCache(MstrApplication.getInstance().getServerInfo())
            }

            override fun onFailure() {
                if (group != null) {
                    // The old info goes back under the same id only if it existed, and the refresh
                    // in the failure runnable shows the row again.
                    GroupManager.putGroupInfo(groupId!!, group)
                }
                UiThread.runOnUiThreadIf(!activity.isFinishing, DeleteFailureRunnable())
            }

            private inner class DeleteSuccessRunnable internal constructor() : Runnable {
                override fun run() {
                    // In view mode 0 with the deleted group as the shown category, the drawer is
                    // told to reset once it closes.
                    if (groupId == activity.recyclerFragment.libraryAdapter.categoryName && activity.viewMode == 0) {
                        activity.drawerManager?.resetWhenClosed(false)
                    }
                    val deleteButton = (holder as GroupViewHolder).deleteButton
                    deleteButton?.isEnabled = true
                }
            }

            private inner class DeleteFailureRunnable internal constructor() : Runnable {
                override fun run() {
                    refresh()
                    SafeToast.makeText(activity, activity.getString(StringResourceIds.FAIL_TO_DELET_GROUP_MESSAGE), Toast.LENGTH_SHORT).show()
                    val deleteButton = (holder as GroupViewHolder).deleteButton
                    deleteButton?.isEnabled = true
                }
            }
        }
    }

    /**
     * The views are nullable because a layout without an id leaves that field null; the swipe
     * listener is kept so it can be removed on rebind.
     */
    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val colorView: View?
        val deleteButton: Button?
        val editButton: Button?
        val nameView: TextView?
        val swipeLayout: SwipeLayout?
        var swipeListener: SwipeLayout.SwipeListener? = null

        init {
            // The cast with a nullable type yields null for a missing view but throws if the view
            // is of another type.
            swipeLayout = itemView.findViewById(ViewIds.library_drawer_group_list_swipe_item) as SwipeLayout?
            colorView = itemView.findViewById(ViewIds.group_color)
            nameView = itemView.findViewById(ViewIds.group_name) as TextView?
            editButton = itemView.findViewById(ViewIds.edit_group_button) as Button?
            deleteButton = itemView.findViewById(ViewIds.delete_group_button) as Button?
            ViewStyler.setSelectableBackground(swipeLayout?.surfaceView)
        }
    }

    init {
        // The network listener added here is removed only in onDetachedFromRecyclerView.
        this.groups = GroupManager.sortedGroupInfos
        MstrApplication.getInstance().addNetworkListener(this)
    }

    override fun getItemCount(): Int {
        return groups.size
    }

    private fun reloadGroups() {
        groups = GroupManager.sortedGroupInfos
    }

    /**
     * The snapshot is replaced on the calling thread, while the change notice is posted to the UI
     * thread.
     */
    fun refresh() {
        reloadGroups()
        UiThread.runOnUiThread(Runnable {
            notifyDataSetChanged()
            return@Runnable
        })
    }

    /**
     * A null group is ignored, and the !! throws if the activity has no drawer manager.
     */
    private fun openGroup(group: DossierGroup?) {
        if (group == null) {
            return
        }

        activity.drawerManager!!.runAfterDrawerClose(object : Runnable {
            override fun run() {
                val fragment = activity.recyclerFragment
                val adapter = fragment.libraryAdapter
                // If view mode 0 already shows this group, the tap only closes the drawer.
                if (activity.viewMode == 0 && TextUtils.equals(activity.recyclerFragment.libraryAdapter.categoryName, group.id)) {
                    return
                }

                activity.drawerManager?.selectRow(null, StringResourceIds.MY_GROUPS_CATEGORY_TITLE)
                fragment.scrollToTop()
                adapter.showCategory(group.id, group.name)
                activity.setViewMode(0)
                // Rebinds every row so the selected state set in onBindViewHolder moves to the
                // newly opened group.
                notifyDataSetChanged()
            }
        })
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return GroupViewHolder(LayoutInflater.from(activity).inflate(LayoutRes.library_drawer_group_list_swipe, parent, false))
    }

    /**
     * Only rows on screen are found, since findViewByPosition returns null for the rest; passing
     * -1 closes every visible row.
     */
    private fun closeSwipesExcept(position: Int) {
        val recyclerView = recyclerView
        if (recyclerView != null) {
            for (i in 0 until itemCount) {
                val swipeLayout = recyclerView.layoutManager?.findViewByPosition(i) as SwipeLayout?
                if (i != position && swipeLayout != null) {
                    swipeLayout!!.close()
                }
            }
        }
    }

    /**
     * Open rows are closed before swiping is turned on or off, so no row stays open without a
     * network.
     */
    override fun onNetworkConnectivityChanged(hasNetwork: Boolean) {
        val recyclerView = recyclerView
        if (recyclerView != null) {
            for (i in 0 until itemCount) {
                val swipeLayout = recyclerView.layoutManager?.findViewByPosition(i) as SwipeLayout?
                if (swipeLayout != null) {
                    swipeLayout!!.close()
                }
                swipeLayout?.setSwipeEnabled(hasNetwork)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GroupViewHolder) {
            val group = groups[position].value
            // A new oval with a 1dp white stroke is built on every bind. It is filled only when
            // the group's color is in getColorResourceMap() and has a resource, otherwise it has no fill.
            val colorDrawable = GradientDrawable()
            colorDrawable.setShape(GradientDrawable.OVAL)
            colorDrawable.setStroke(ScreenUtils.dpToPx(1), activity.getColor(ColorRes.color_white))
            // Groups whose color key is missing from the map keep the unfilled oval.
            val colorAndIndex = NewGroupDialogFragment.getColorResourceMap()[group.color]
            if (colorAndIndex != null) {
                val color = colorAndIndex.first
                if (color != null) {
                    colorDrawable.setColor(activity.getColor(color))
                }
            }
            val colorView = holder.colorView
            colorView?.background = colorDrawable
            val swipeLayout = holder.swipeLayout
            // The listener replaces any earlier one and reads the holder's current position.
            holder.swipeListener?.let { swipeLayout?.removeSwipeListener(it) }
            holder.swipeListener = object : SwipeLayout.SwipeListener {
                override fun onStartOpen(layout: SwipeLayout) {
                    // The holder's position is read when the swipe starts, so a row that has moved
                    // still excludes itself.
                    closeSwipesExcept(holder.adapterPosition)
                }

                override fun onHandRelease(layout: SwipeLayout, xvel: Float, yvel: Float) {}

                override fun onUpdate(layout: SwipeLayout, leftOffset: Int, topOffset: Int) {}

                override fun onOpen(layout: SwipeLayout) {}

                override fun onStartClose(layout: SwipeLayout) {}

                override fun onClose(layout: SwipeLayout) {}
            }
            swipeLayout?.addSwipeListener(holder.swipeListener)
            val nameView = holder.nameView
            nameView?.setText(group.name)
            val editButton = holder.editButton
            editButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The dialog gets this row's group to edit, and its result is dropped.
                    NewGroupDialogFragment.createFragment(activity, null, IgnoreResultCallback, group).show(activity.supportFragmentManager, "NewGroupDialog")
                    if (holder.swipeLayout != null) {
                        holder.swipeLayout!!.close()
                    }
                }
            })
            val deleteButton = holder.deleteButton
            // A new listener is made on each bind so the delete acts on the group now shown in
            // this row.
            deleteButton?.setOnClickListener(DeleteClickListener(holder, group))
            val swipeContent = holder.swipeLayout
            if (swipeContent != null) {
                val content = swipeContent.surfaceView
                if (null != content) {
                    content.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The row of the group already shown is selected and ignores taps.
                            if (!holder.swipeLayout!!.isSelected()) {
                                closeSwipesExcept(-1)
                                openGroup(group)
                            }
                        }
                    })
                }
            }
            // A row is marked selected only in view mode 0 when its group id equals the library's
            // category name.
            holder.swipeLayout?.setSelected(activity.viewMode == 0 && (group.id == activity.recyclerFragment.libraryAdapter?.categoryName))
            // The same network rule as onNetworkConnectivityChanged applies to freshly bound rows.
            holder.swipeLayout?.setSwipeEnabled(MstrApplication.getInstance().isNetworkReachable)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Ends the network listening that began in the constructor.
        MstrApplication.getInstance().removeNetworkListener(this)
    }
}
