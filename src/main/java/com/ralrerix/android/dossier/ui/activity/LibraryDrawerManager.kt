/*
 * Drives the library screen's side drawer for DossierLibraryActivity. At construction it wires the
 * drawer layout and view and subscribes to server-change and user-info local broadcasts. It
 * removes these registrations when the activity's lifecycle reaches ON_DESTROY. Row choices such
 * as favorites, recents and downloads run through runAfterDrawerClose, so the list content changes
 * only after the drawer has finished closing. User changes flow through changeCategory into
 * reloadDrawer, which refreshes the drawer and may switch back to the library page. User and
 * library state are read from the LibraryCache singleton, and only the last category is kept here.
 */
package com.ralrerix.android.dossier.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleEventObserver
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.cache.LibraryCache
import com.ralrerix.android.cache.SessionUtils
import com.ralrerix.android.dossier.model.DossierGroup
import com.ralrerix.android.dossier.ui.view.LibraryDrawerLayout
import com.ralrerix.android.dossier.ui.view.LibraryDrawerView

class LibraryDrawerManager(private val libraryActivity: DossierLibraryActivity) :
    DrawerLayout.SimpleDrawerListener(), LifecycleEventObserver {

    companion object {
        /**
         * Simple fragment names that isBlockingFragmentShown looks up through the activity's
         * isFragmentVisible.
         */
        private val fragmentsBlockingDrawer = listOf(
            "RecyclerViewFragment",
            "DownloadedFileManageFragment"
        )
    }

    /**
     * Both views are looked up once. The !! makes construction throw if either id is missing, so
     * the manager must be created after the activity's content view is set.
     */
    private val drawerLayout: LibraryDrawerLayout =
        libraryActivity.findViewById(R.id.library_drawer_layout)!!
    private val drawerView: LibraryDrawerView =
        drawerLayout.findViewById(R.id.drawer_view)!!
    /**
     * Last value passed to changeCategory. Null or empty means there was no earlier user, so the
     * first change does not reload the library.
     */
    private var currentCategory: String? = null

    /**
     * A server switch reloads with recreate true, and reloadLibrary keeps its default of true, so
     * the library row is selected again.
     */
    private val serverChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            reloadDrawer(true)
        }
    }

    /**
     * Same completeness check as refreshForUser, but an incomplete user leaves the drawer as it is
     * instead of hiding the group sections.
     */
    private val userInfoReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val state = LibraryCache.getInstance().currentState
            val user = state?.currentUserInfo
            if (SessionUtils.isUserComplete(user)) {
                changeCategory(user!!.userId)
            }
        }
    }

    init {
        // The drawer is set up on every device. On phone it is locked closed to swipes and opens
        // only from the action bar's drawer icon.
        drawerLayout.drawerMgr = this
        drawerLayout.setScrimColor(libraryActivity.resources.getColor(R.color.transparent_black))
        drawerLayout.addDrawerListener(this)
        // Observing the lifecycle lets onStateChanged undo the listener and receiver registrations
        // made here.
        libraryActivity.lifecycle.addObserver(this)
        drawerView.setup(libraryActivity)

        val broadcaster = LocalBroadcastManager.getInstance(libraryActivity)
        // Each receiver registered here is matched by an unregister call in unregisterListeners.
        broadcaster.registerReceiver(serverChangedReceiver, IntentFilter("action_server_changed"))
        broadcaster.registerReceiver(userInfoReceiver, IntentFilter("action_user_info_ready"))
        if (!MstrApplication.getInstance().isTablet) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }

    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            unregisterListeners()
        }
    }

    private fun unregisterListeners() {
        drawerLayout.removeDrawerListener(this)
        libraryActivity.lifecycle.removeObserver(this)

        val broadcaster = LocalBroadcastManager.getInstance(libraryActivity)
        broadcaster.unregisterReceiver(serverChangedReceiver)
        broadcaster.unregisterReceiver(userInfoReceiver)
    }

    private fun refreshForUser() {
        val state = LibraryCache.getInstance().currentState
        val user = state?.currentUserInfo
        if (SessionUtils.isUserComplete(user)) {
            changeCategory(user!!.userId)
        } else {
            drawerView.hideGroupSections()
        }
    }

    private fun changeCategory(categoryName: String?) {
        val fs = libraryActivity.supportFragmentManager
        // When fs.isStateSaved() is true, nothing changes, and currentCategory is left as it was.
        if (fs.isStateSaved) {
            return
        }
        // For example, a change from "u1" to "u2" reloads the library. A change from null to "u1",
        // or from "u1" to "u1", does not.
        val reloadLibrary = !currentCategory.isNullOrEmpty() && currentCategory != categoryName
        currentCategory = categoryName
        // Passes recreate as false, so only the drawer contents and the filter indicator are
        // refreshed unless the library must be reloaded.
        reloadDrawer(false, reloadLibrary)
    }

    /**
     * Updates category
     *
     * @param category String
     */
    private fun updateCategory(category: String?) {
        // Holds the current library from the cache, not the session state used elsewhere.
        val state = LibraryCache.getInstance().currentLibrary
        val libraryFragment =
            libraryActivity.recyclerFragment
        val libraryAdapter = libraryFragment?.libraryAdapter

        // Favorites and recents both go through showCategory. Favorites passes the library's group
        // name, and recents passes a localized title.
        if (DossierGroup.isFavorites(category)) {
            // Favorites
            val favoritesFolderId = state?.getGroupName(category)
            libraryAdapter?.showCategory(category, favoritesFolderId)
        } else if (DossierGroup.isRecents(category)) {
            // Recents
            val subtitle: String = libraryActivity.getString(R.string.RECENTS_CATEGORY_TITLE)
            libraryAdapter?.showCategory(category, subtitle)
        } else {
            // All Dossiers: the library's own favourites come back in place of a category's items
            libraryAdapter?.setDossiers(state?.favorites)
            libraryAdapter?.showFavorites(false)
        }
        libraryFragment.scrollToTop()
    }

    val selectedCategory: String?
        get() {
            // Maps the selected row back to the category strings that showFavorites and
            // showRecents pass. The library row, the downloads row and any other row all give
            // null.
            return when (drawerView.getSelectedRowId()) {
                R.id.favorites_row -> "FAVORITES"
                R.id.recents_row -> "RECENTS"
                else -> null
            }
        }

    /**
     * Calls selectRow only on a real change, which avoids the reload that selectRowAndReload
     * triggers.
     */
    fun selectRowIfChanged(rowId: Int?, rowNameRes: Int) {
        if (rowId != drawerView.getSelectedRowId()) {
            selectRow(rowId, rowNameRes)
        }
    }

    /**
     * Selects the library row once the drawer has closed
     */
    fun refreshDrawer() {
        resetWhenClosed()
    }

    fun setDrawerVisible(visible: Boolean) {
        drawerView.setAddGroupIconLocked(visible)
    }

    /**
     * Refreshes every drawer section. Groups are refreshed only when the server shows them, and
     * the library page is selected again unless reloadLibrary is false.
     */
    fun reloadDrawer(
        recreate: Boolean,
        reloadLibrary: Boolean = true
    ) {
        drawerView.refreshAll()
        val mstrApplication = MstrApplication.getInstance()
        val serverConnection = mstrApplication.serverInfo
        if (serverConnection.showGroups()) {
            // Reading drawerInfo runs drawerView.refreshMyGroups() through its getter.
            drawerInfo
        }

        libraryActivity.libraryController?.updateFilterIndicator()
        if (reloadLibrary) {
            showLibraryPage(recreate)
        }
    }


    fun updateDrawerView() {
        drawerView.collapseServerList()
    }

    /**
     * Runs each time the drawer finishes opening, so the server and list entries match the current
     * connection.
     */
    override fun onDrawerOpened(drawerView: View) {
        this.drawerView.refreshServerAndList()
    }

    private fun selectAllLibrary() {
        selectRow(R.id.all_library_row, R.string.LIBRARY)
        updateCategory(null)
        // Library, favorites and recents set view mode 0, while downloads sets 1.
        libraryActivity.setViewMode(0)
    }

    fun refreshLibrary() {
        // Updates the drawer for the current user first, then passes null to
        // switchLibraryFragment.
        refreshForUser()
        libraryActivity.switchLibraryFragment(null)

    }


    fun selectRow(rowId: Int?, rowNameRes: Int) {
        drawerView.selectRowAndReload(rowId)
        libraryActivity.libraryController?.setGroupNameResource(rowNameRes)
    }

    fun runAfterDrawerClose(runnable: Runnable) {
        // When the drawer is already closed, the task runs at once on the calling thread.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {

            // The one-shot listener passes itself to drawerLayout.removeDrawerListener before running the task, the
            // same call unregisterListeners makes for this manager. This way it runs the task
            // once, then stops receiving callbacks.
            drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
                override fun onDrawerClosed(drawerView: View) {
                    drawerLayout.removeDrawerListener(this)
                    runnable.run()
                }
            })

            // The task runs later in onDrawerClosed, after the close has finished.
            drawerLayout.closeDrawer(Gravity.START)
        } else {
            runnable.run()
        }
    }

    /**
     * Selects the library row and switches to the library fragment
     *
     */
    fun showLibraryPage(switchToNavigationView: Boolean = true) {
        // select the library row in the drawer
        selectRow(R.id.all_library_row, R.string.LIBRARY)
        val libraryFragment = libraryActivity.recyclerFragment
        val libraryAdapter = libraryFragment?.libraryAdapter
        libraryAdapter?.showFavorites(true)
        libraryActivity.switchLibraryFragment(true)
    }

    /**
     * Returns true only when a close was started, so the caller knows whether the drawer had been
     * open.
     */
    fun closeDrawer(): Boolean {
        return if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
            true
        } else {
            false
        }
    }

    fun isDrawerEnabled(): Boolean {
        return libraryActivity.libraryController.isDrawerIconReady()
                && isBlockingFragmentShown()
    }

    /**
     * Returns true at the first listed fragment the activity reports as visible, and false if none
     * is visible.
     */
    private fun isBlockingFragmentShown(): Boolean {
        for (fragment in fragmentsBlockingDrawer) {
            if (libraryActivity.isFragmentVisible(fragment)) {
                return true
            }
        }
        return false
    }

    fun toggleDrawer() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START)
        } else {
            drawerLayout.openDrawer(Gravity.START)
        }
    }

    /**
     * Selects the library row and clears the current category
     *
     * @param delayed Boolean whether to wait for the drawer to close first
     */
    fun resetWhenClosed(delayed: Boolean = true) {
        // Delayed by default, so the library row is selected only after the drawer has closed.
        val task = Runnable { selectAllLibrary() }
        if (delayed) {
            runAfterDrawerClose(task)
        } else {
            task.run()
        }
    }

    fun showFavorites() {
        // Selects the row, shows the favorites category through updateCategory, and sets view mode
        // 0, all after the drawer closes.
        runAfterDrawerClose({
            selectRow(R.id.favorites_row, R.string.FAVORITES_CATEGORY_TITLE)
            updateCategory("FAVORITES")
            libraryActivity.setViewMode(0)
        })
    }

    fun showRecents() {
        runAfterDrawerClose({
            selectRow(R.id.recents_row, R.string.RECENTS_CATEGORY_TITLE)
            updateCategory("RECENTS")
            libraryActivity.setViewMode(0)
            // Recents also hides the sort icon, which the favorites path leaves untouched.
            libraryActivity.libraryController?.hideSortIcon()
        })
    }

    fun showDownloads() {
        runAfterDrawerClose({
            // Unlike favorites and recents, this path does not call updateCategory and sets view
            // mode 1.
            selectRow(R.id.downloads_row, R.string.DOWNLOADS_CATEGORY_TITLE)
            libraryActivity.setViewMode(1)
        })
    }

    /**
     * Every read calls refreshMyGroups. The ?: Unit yields Unit if that call returns null.
     */
    val drawerInfo: Unit
        get() = drawerView.refreshMyGroups() ?: Unit


}
