/*
 * Routes clicks from the library screen's action bar and multi-select bar, by view id, to the
 * activity, its active fragment, the action bar manager or the drawer manager. Most header icons
 * first dismiss the action bar popup, so it does not stay open over the screen or panel that opens
 * next. Multi-select buttons call into the active fragment. Tapping Done or adding to a group ends
 * multi-select through dismissMultiSelect, which hides the server warning, turns the fragment's
 * mode off and logs an analytics event. Ids that match no branch are ignored.
 */
package com.ralrerix.android.share

import android.view.View
import android.widget.TextView
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.activity.LibraryDrawerManager
import com.ralrerix.android.dossier.ui.fragment.SelectGroupDialogFragment
import com.ralrerix.android.ui.ScreenUtils
import com.ralrerix.android.ui.activity.OptionsPopupActivity

class LibraryClickListener(private val activity: DossierLibraryActivity, private val actionBarManager: LibraryActionBar) : View.OnClickListener {
    /**
     * Read once when the listener is built. If it is null, drawer icon clicks do nothing.
     */
    private val drawerManager: LibraryDrawerManager? = activity.drawerManager
    private fun dismissMultiSelect() {
        activity.setServerWarningVisible(false, 0, 0)
        activity.getActiveFragment().onModeChanged(false)
        MstrApplication.trackEvent("DossierLibrary", "Dossier Multi Select Mode Dismissed", null, 1)
    }

    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.lib_act_bar_search_icon_click_container) {
            actionBarManager.dismissPopup()
            MstrApplication.trackEvent("DossierLibrary", "Search Invoked", null, 1)
            activity.setSearchFocus(true)
        } else if (id == R.id.dossier_library_mode_switch_icon) {
            activity.toggleFullscreen()
            // Fullscreen is toggled first, so the icon is set from the activity's new state.
            actionBarManager.setIconCardMode(activity.isFullscreenEnabled)
        } else if (id == R.id.dossier_library_back) {
            // If there is no librarySearch, this back click does nothing.
            activity.librarySearch?.handleBackPressed()
        } else if (id == R.id.lib_act_bar_user_icon_click_container) {
            actionBarManager.dismissPopup()
            activity.showPopupMenu(false)
        } else if (id == R.id.lib_act_bar_notification_icon_click_container) {
            actionBarManager.dismissPopup()
            activity.showNotificationPanel()
        } else if (id == R.id.dossier_delete_actionbar_trash) {
            activity.getActiveFragment().onStateChanged(true, false, 0)
        } else if (id == R.id.dossier_delete_actionbar_share) {
            activity.getActiveFragment().onExpand()
        } else if (id == R.id.dossier_delete_actionbar_select_all) {
            // The button's own text serves as its state. While it shows the select-all label, a
            // tap calls onCollapse and switches to the clear-all label. Otherwise it calls
            // onRefresh and switches back.
            val textView = view as TextView
            if (textView.text.toString() == textView.context.getString(R.string.action_bar_select_all_icon)) {
                activity.getActiveFragment().onCollapse()
                textView.setText(R.string.action_bar_clear_all_icon)
            } else {
                activity.getActiveFragment().onRefresh()
                textView.setText(R.string.action_bar_select_all_icon)
            }
        } else if (id == R.id.dossier_delete_actionbar_done_text) {
            dismissMultiSelect()
        } else if (id == R.id.dossier_actionbar_add_to_group) {
            // Takes the selection from recyclerFragment's adapter rather than from
            // getActiveFragment.
            val activeFragment = activity.recyclerFragment
            val adapter = activeFragment.libraryAdapter
            val selectedDossiers = adapter.selectedDossiers
            // The selection is handed to the dialog before dismissMultiSelect turns the mode off.
            val newFragmentDosier = SelectGroupDialogFragment.newInstance(activity, selectedDossiers, true)
            newFragmentDosier.show(activity.supportFragmentManager, "DossierGroupListFragment")
            dismissMultiSelect()
        } else if (id == R.id.dossier_library_drawer_icon) {
            drawerManager?.toggleDrawer()
        } else if (id == R.id.lib_act_bar_sort_icon_click_container) {
            actionBarManager.dismissPopup()
            // The popup is dismissed either way, but the sort dialog opens only when ScreenUtils
            // does not block sorting.
            if (!ScreenUtils.isSortBlocked(null, activity)) {
                activity.showSortDialog()
            }
        } else if (id == R.id.library_action_more_buttons_icon_click_container) {
            // Only this icon passes the clicked view itself on to the action bar manager, and it
            // does not dismiss the popup here.
            actionBarManager.onViewClick(view)
        } else if (id == R.id.dossier_library_doc_home_icon) {
            activity.onBackPressed()
        }
    }

}
