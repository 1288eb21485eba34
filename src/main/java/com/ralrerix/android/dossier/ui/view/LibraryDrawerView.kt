/*
 * A navigation drawer panel holding four category rows, a collapsible server list and a list of
 * groups. setup must run first: it binds the host activity, wires click listeners, installs both
 * list adapters, and registers this view as a network listener and for a local broadcast, and
 * onDetachedFromWindow removes those two registrations. Category clicks are forwarded to the
 * activity's drawerManager, while which rows are visible follows the application's server info,
 * re-read on the broadcast and on refreshAll. Touch dispatch locks the parent DrawerLayout open
 * for any gesture that starts over the group list.
 */
package com.ralrerix.android.dossier.ui.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.adapters.DossierLibraryAdapter2
import com.ralrerix.android.adapters.GroupListAdapter
import com.ralrerix.android.dossier.ui.fragment.NewGroupDialogFragment
import com.ralrerix.android.ui.ScreenUtils
import com.ralrerix.android.ui.ViewStyler
import com.ralrerix.android.utils.NetworkChangeReceiver

/**
 * Acts as the click listener for its own child views and as a network listener, so both callbacks
 * run on this instance.
 */
class LibraryDrawerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0

) : LinearLayout(context, attrs, defStyleAttr), View.OnClickListener, NetworkChangeReceiver.NetworkConnectivityListener {

    /**
     * The four category rows form a single-selection group used by setSelectedRow,
     * getSelectedRowId and applyRowStyles; my_groups_row is not in it, so it is never marked
     * selected here.
     */
    private val rowIds = listOf(
        R.id.all_library_row,
        R.id.favorites_row,
        R.id.downloads_row,
        R.id.recents_row
    )

    /**
     * Registered in setup for "action_server_version_ready" and unregistered on detach; each
     * broadcast re-applies row visibility from the current server info.
     */
    private val serverVersionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateRowVisibility()
        }
    }
    /**
     * True only between an ACTION_DOWN that locked the drawer and the UP or CANCEL ending that
     * gesture.
     */
    private var groupListTouched = false
    /**
     * Reused on every ACTION_DOWN so no Rect is allocated per touch.
     */
    private var groupListBounds: Rect = Rect()

    /**
     * Null until setup; clicks and the group dialog go through ?. and do nothing while it is
     * unset.
     */
    var activity: DossierLibraryActivity? = null
    /**
     * setup creates an adapter only when this is still null, so one assigned beforehand is kept.
     */
    var myGroupListAdapter: GroupListAdapter? = null

    /**
     * The completion callback has an empty body, so this method does not refresh the group list
     * after the dialog closes.
     */
    private fun showNewGroupDialog() {
        val dialogFragment= activity?.let { NewGroupDialogFragment.createFragment(it, null, object :
            Function1<Boolean, Unit> {
            override fun invoke(isSuccessful: Boolean) {
            }
        }, null) }
        activity?.let { dialogFragment?.show(it.supportFragmentManager, "NewGroupDialog") }
    }

    /**
     * Gives each category row the selected-state background, making the isSelected flag set by
     * setSelectedRow visible.
     */
    private fun applyRowStyles() {
        rowIds.forEach { ViewStyler.setSelectedBackground(findViewById(it)) }
    }

    fun refreshMyGroups() = myGroupListAdapter?.refresh()


    /**
     * A null serverInfo counts as false for both flags. Example: showFavorites true and showGroups
     * false leaves favorites visible while the groups row and its list become GONE.
     */
    private fun updateRowVisibility() {
        val serverInfo = MstrApplication.getInstance().serverInfo
        val showFavs = serverInfo?.showFavorites() == true
        val showGroups = serverInfo?.showGroups() == true

        findViewById<View>(R.id.favorites_row)!!.visibility = if (showFavs) VISIBLE else GONE
        findViewById<View>(R.id.my_groups_row)!!.visibility = if (showGroups) VISIBLE else GONE
        findViewById<RecyclerView>(R.id.group_list_recycler)!!.visibility = if (showGroups) VISIBLE else GONE
    }

    /**
     * Both network changes and setAddGroupIconLocked write this same flag, so whichever call comes
     * last decides the icon state.
     */
    private fun setAddGroupIconEnabled(enabled: Boolean) {
        val icon = findViewById<View>(R.id.my_groups_row)!!
            .findViewById<IconFontTextView>(R.id.dossier_drawer_add_group_icon)
        icon!!.isEnabled = enabled
    }

    /**
     * Casts the server list adapter to DossierLibraryAdapter2, so it must run after setup has
     * installed that adapter.
     */
    fun refreshServerAndList() {
        findViewById<TextView>(R.id.library_drawer_cur_server_tv)!!.text =
            MstrApplication.getInstance().serverInfo.displayName
        val rv = findViewById<RecyclerView>(R.id.server_list_recycler)
        (rv!!.adapter as DossierLibraryAdapter2).refresh()
    }

    fun refreshAll() {
        refreshServerAndList()
        updateRowVisibility()
    }

    /**
     * Returns -1 rather than null when no category row is selected; right after setup it returns
     * all_library_row.
     */
    fun getSelectedRowId(): Int? = rowIds.firstOrNull { findViewById<View>(it)!!.isSelected } ?: -1

    /**
     * Clicks never change the row selection themselves; callers use setSelectedRow or
     * selectRowAndReload for that.
     */
    override fun onClick(v: View?) {
        if (v == null) return

        // ---- server header / icon ----
        if (v.id == findViewById<View>(R.id.dossier_library_drawer_action_icon)!!.id) return
        // The header toggles the server list with animation.
        if (v.id == findViewById<View>(R.id.server_list_header)!!.id) { toggleServerList(true); return }

        // ---- row clicks ----
        if (v.id == findViewById<View>(R.id.all_library_row)!!.id) {
            // Clicking the already selected row is ignored, so the current view is not reloaded.
            if (!findViewById<View>(R.id.all_library_row)!!.isSelected) {
                activity?.drawerManager?.resetWhenClosed()
            }
            return
        }
        if (v.id == findViewById<View>(R.id.favorites_row)!!.id) {
            if (!findViewById<View>(R.id.favorites_row)!!.isSelected) {
                activity?.drawerManager?.showFavorites()
            }
            return
        }
        if (v.id == findViewById<View>(R.id.recents_row)!!.id) {
            if (!findViewById<View>(R.id.recents_row)!!.isSelected) {
                activity?.drawerManager?.showRecents()
            }
            return
        }
        if (v.id == findViewById<View>(R.id.downloads_row)!!.id) {
            if (!findViewById<View>(R.id.downloads_row)!!.isSelected) {
                activity?.drawerManager?.showDownloads()
            }
            return
        }

        // ---- add-group icon ----
        if (v.id == R.id.dossier_drawer_add_group_icon) {
            showNewGroupDialog()
            return
        }
    }

    /**
     * Only the network listener and the broadcast receiver are removed; re-attaching does not
     * register them again unless setup runs once more.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val app = MstrApplication.getInstance()
        app.removeNetworkListener(this)
        LocalBroadcastManager.getInstance(app).unregisterReceiver(serverVersionReceiver)
    }

    override fun onNetworkConnectivityChanged(isNetworkReachable: Boolean) {
        // No network disables the add-group icon.
        setAddGroupIconEnabled(isNetworkReachable)
    }

    fun setup(activity: DossierLibraryActivity) {
        this.activity = activity

        val app= MstrApplication.getInstance()
        // The action icon gets this listener, but onClick returns without acting on it.
        findViewById<IconFontTextView>(R.id.dossier_library_drawer_action_icon)!!.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.server_list_header)!!.setOnClickListener(this)
        findViewById<TextView>(R.id.library_drawer_cur_server_tv)!!.text = app.serverInfo?.displayName
        val serverAdapter = DossierLibraryAdapter2(activity)
        // The adapter is also handed the RecyclerView it will be shown in.
        serverAdapter.setRecyclerView(findViewById<RecyclerView>(R.id.server_list_recycler))
        findViewById<RecyclerView>(R.id.server_list_recycler)!!.apply {
            // Vertical scrolling is disabled so the list lays out fully and scrolls with the
            // surrounding nested_scroll_view, which scrollToSelectedAfterTransition scrolls.
            layoutManager = object : LinearLayoutManager(activity) { override fun canScrollVertically() = false }
            adapter = serverAdapter
        }
        // The drawer starts with the all-library category selected.
        setSelectedRow(R.id.all_library_row)
        // All category rows share one row layout, so each gets its own name and icon text here.
        findViewById<View>(R.id.all_library_row)!!
            .findViewById<TextView>(R.id.dossier_drawer_category_name)!!.setText(R.string.ALL)
        findViewById<View>(R.id.all_library_row)!!
            .findViewById<TextView>(R.id.dossier_drawer_category_icon)!!.setText(R.string.drawer_all_library_icon)
        findViewById<View>(R.id.all_library_row)!!.setOnClickListener(this)
        findViewById<View>(R.id.favorites_row)!!
            .findViewById<TextView>(R.id.dossier_drawer_category_name)!!.setText(R.string.FAVORITES_CATEGORY_TITLE)
        findViewById<View>(R.id.favorites_row)!!
            .findViewById<TextView>(R.id.dossier_drawer_category_icon)!!.setText(R.string.icon_favorite_line_btn)
        findViewById<View>(R.id.favorites_row)!!.setOnClickListener(this)
        findViewById<View>(R.id.recents_row)!!
            .findViewById<TextView>(R.id.dossier_drawer_category_name)!!.setText(R.string.RECENTS_CATEGORY_TITLE)
        findViewById<View>(R.id.recents_row)!!
            .findViewById<TextView>(R.id.dossier_drawer_category_icon)!!.setText(R.string.drawer_recents_icon)
        findViewById<View>(R.id.recents_row)!!.setOnClickListener(this)
        findViewById<View>(R.id.downloads_row)!!
            .findViewById<TextView>(R.id.dossier_drawer_category_name)!!.setText(R.string.DOWNLOADS_CATEGORY_TITLE)
        findViewById<View>(R.id.downloads_row)!!
            .findViewById<TextView>(R.id.dossier_drawer_category_icon)!!.setText(R.string.drawer_downloads_icon)
        findViewById<View>(R.id.downloads_row)!!.setOnClickListener(this)
        findViewById<View>(R.id.my_groups_row)!!
            .findViewById<IconFontTextView>(R.id.dossier_drawer_category_icon)!!
            .setText(R.string.group_add_to_group_icon)
        findViewById<View>(R.id.my_groups_row)!!
            .findViewById<TextView>(R.id.dossier_drawer_category_name)!!
            .setText(R.string.MY_GROUPS_CATEGORY_TITLE)
        // Only the groups row shows the add-group icon.
        findViewById<View>(R.id.my_groups_row)!!
            .findViewById<IconFontTextView>(R.id.dossier_drawer_add_group_icon).apply {
                visibility = View.VISIBLE
                setOnClickListener(this@LibraryDrawerView)
            }
        findViewById<RecyclerView>(R.id.group_list_recycler)!!.apply {
            layoutManager = object : LinearLayoutManager(activity) { override fun canScrollVertically() = false }
            // Repeated setup calls reuse the existing group adapter.
            if (myGroupListAdapter == null) {
                myGroupListAdapter = GroupListAdapter(activity)
            }
            adapter = myGroupListAdapter
        }

        // Registering and then applying the current reachability at once puts the icon in the
        // right state before any change arrives.
        app.addNetworkListener(this)
        onNetworkConnectivityChanged(app.isNetworkReachable)
        updateRowVisibility()
        applyRowStyles()

        // The receiver is registered last; onDetachedFromWindow unregisters it.
        LocalBroadcastManager.getInstance(app).registerReceiver(
            serverVersionReceiver, IntentFilter("action_server_version_ready")
        )

    }

    private fun toggleServerList(animate: Boolean) {
        val list = findViewById<RecyclerView>(R.id.server_list_recycler)
        // The direction comes from the list's current visibility, so each call flips it;
        // collapseServerList calls it only while the list is shown.
        val show = list!!.visibility != View.VISIBLE

        // A 100 ms AutoTransition animates this whole layout; the end listener is added only when
        // opening, since row positions are final only after the transition.
        if (animate) {
            val t = AutoTransition().apply {
                setInterpolator(AccelerateDecelerateInterpolator())
                setDuration(100)
                if (show) {
                    addListener(object : androidx.transition.Transition.TransitionListener {
                        override fun onTransitionEnd(transition: androidx.transition.Transition) {
                            // Visibility is checked again because a later toggle may have hidden
                            // the list during the transition.
                            if (list!!.visibility == View.VISIBLE) scrollToSelectedAfterTransition()
                        }
                        override fun onTransitionStart(transition: androidx.transition.Transition) {}
                        override fun onTransitionCancel(transition: androidx.transition.Transition) {}
                        override fun onTransitionPause(transition: androidx.transition.Transition) {}
                        override fun onTransitionResume(transition: androidx.transition.Transition) {}
                    })
                }
            }
            androidx.transition.TransitionManager.beginDelayedTransition(this, t)
        }

        // While the list is open the current-server text is hidden and the arrow is flipped with
        // rotationX 180.
        if (show) {
            list!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.library_drawer_cur_server_tv)!!.visibility = View.GONE
            findViewById<IconFontTextView>(R.id.library_drawer_cur_server_arrow_icon)!!.rotationX = 180f
        } else {
            list!!.visibility = View.GONE
            findViewById<TextView>(R.id.library_drawer_cur_server_tv)!!.visibility = View.VISIBLE
            findViewById<IconFontTextView>(R.id.library_drawer_cur_server_arrow_icon)!!.rotationX = 0f
        }
    }
    /**
     * Rows not yet laid out give null from findViewByPosition and are skipped.
     */
    private fun scrollToSelectedAfterTransition() {
        val serverListRV = findViewById<RecyclerView>(R.id.server_list_recycler)
        val itemCount = serverListRV!!.adapter?.itemCount ?: 0
        val layoutManager = serverListRV!!.layoutManager
        // An empty list, or one with no laid-out row showing the selected indicator, skips scrolling.
        if (itemCount > 0) {
            // find the row that shows the selected indicator
            val selectedItem = (0 until itemCount)
                .map { layoutManager?.findViewByPosition(it) }
                .firstOrNull { it != null && it.findViewById<View>(R.id.dossier_selected_indicator)?.visibility == VISIBLE }
                ?: return
            // check if fully visible, scroll
            val selectedItemLoc = IntArray(2)
            selectedItem.getLocationInWindow(selectedItemLoc)
            // Example: the selected row's top at window y 1800, height 120 and screen height 1860
            // give 1800 + 120 - 1860 = 60, so the scroll view moves down 60 px; zero or negative
            // means the row already fits and nothing scrolls.
            val nedededScroll = selectedItemLoc[1] + selectedItem.height - ScreenUtils.getScreenHeight(activity)
            if (nedededScroll > 0) {
                findViewById<NestedScrollView>(R.id.nested_scroll_view)!!.smoothScrollBy(0, nedededScroll)
            }
        }
    }
    fun setSelectedRow(viewId: Int?) {
        // A null id, or one outside rowIds, clears the selection on all four rows.
        rowIds.forEach { findViewById<View>(it)!!.isSelected = (viewId != null && it == viewId) }
    }

    /**
     * Locked means disabled.
     */
    fun setAddGroupIconLocked(locked: Boolean) = setAddGroupIconEnabled(!locked)

    /**
     * Hides the same views updateRowVisibility controls, so a later server-version broadcast or
     * refreshAll can show them again.
     */
    fun hideGroupSections() {
        findViewById<View>(R.id.favorites_row)!!.visibility = View.GONE
        findViewById<View>(R.id.my_groups_row)!!.visibility = View.GONE
        findViewById<RecyclerView>(R.id.group_list_recycler)!!.visibility = View.GONE
    }

    fun selectRowAndReload(viewId: Int?) {
        setSelectedRow(viewId)
        // A full data change makes the group list rebind every row.
        myGroupListAdapter?.notifyDataSetChanged()
    }

    fun collapseServerList() {
        // Collapses without animation, and only when the list is open, since toggleServerList
        // flips whatever state it finds.
        if (findViewById<RecyclerView>(R.id.server_list_recycler)!!.visibility == View.VISIBLE) toggleServerList(false)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // while a touch starts inside the group list, lock the drawer open until the finger is lifted
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Only the vertical coordinate is compared, with strict bounds, so a touch exactly on
            // the top or bottom edge does not lock.
            findViewById<RecyclerView>(R.id.group_list_recycler)!!.getGlobalVisibleRect(groupListBounds)
            if ((ev.rawY > groupListBounds.top) && (ev.rawY < groupListBounds.bottom)) {
                (parent as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN)
                groupListTouched = true
            }
        }
        // The flag ensures only a gesture that locked the drawer unlocks it; an UP or CANCEL ending
        // any other gesture leaves the lock mode untouched.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (groupListTouched) {
                (parent as DrawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                groupListTouched = false
            }
        }
        // The event is always passed on, so child views still receive every touch.
        return super.dispatchTouchEvent(ev)
    }

}
