/*
 * Builds and drives the custom action bar for the library screen. It inflates one layout that
 * holds a main bar and a selection (delete) bar, installs it as the activity's custom ActionBar
 * view, and sends clicks on its buttons to one shared listener. When the layout has a "more" icon,
 * some controls live in a popup menu instead, so lookups go through findActionBarView, which
 * checks the bar first and the popup's content second. setupActionBar must run before click
 * handling works; later calls toggle visibility for edit, selection, search-collapse, offline and
 * home-screen states. The companion object chooses between a settings icon, a profile image and
 * initials for the user area.
 */
package com.ralrerix.android.share

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.squareup.picasso.Picasso
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.cache.SessionUtils
import com.ralrerix.android.cache.LibrarySortFilter
import com.ralrerix.android.config.ApplicationConfig
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment
import com.ralrerix.android.dossier.ui.view.CustTopRightCircleIconView
import com.ralrerix.android.dossier.ui.view.IconFontTextView
import com.ralrerix.android.dossier.ui.view.LibraryMoreButtonsMenu
import com.ralrerix.android.ui.ScreenUtils
import com.ralrerix.android.ui.ViewStyler
import com.ralrerix.android.ui.activity.DocumentViewerActivity
import com.ralrerix.android.utils.StyleUtils

/**
 * ActionBar delegate for DossierLibraryActivity.
 *
 * Handles setup, user profile, filter indicator, delete action bar, offline state and header visibility.
 */
class LibraryActionBar(
    private val mActivity: DossierLibraryActivity
) {

    /**
     * Root of the inflated layout, inflated without a parent; it gets a Toolbar parent only once
     * setupActionBar attaches it as the custom view.
     */
    private val actionBarView: View
    /**
     * Selection bar; updateSelectionBar makes it visible only in selection mode with at least one
     * item, and the main bar is then hidden.
     */
    private val deleteActionBarView: RelativeLayout
    private val mainActionBarView: RelativeLayout
    /**
     * One listener instance is shared by every bar, selection-bar and popup button; it is given
     * this object so it can call back into it.
     */
    private val clickListener: LibraryClickListener
    /**
     * Computed once in init; decides whether a popup exists, where the user profile views are
     * looked up and which warning sign gets animated.
     */
    private val hasMoreButtonsIcon: Boolean
    private var popupView: LibraryMoreButtonsMenu? = null

    init {
        // actionBarView must be assigned before the two findActionBarView calls below, because
        // that method reads it; popupView is still null at that point, so those lookups only
        // search the inflated layout.
        val library_action_bar = LayoutInflater.from(mActivity)
        actionBarView = library_action_bar.inflate(R.layout.dossier_library_action_bar, null)
        // The casts throw if either id is missing from the layout or is not a RelativeLayout.
        deleteActionBarView = findActionBarView(R.id.dossier_library_delete_actionbar_view) as RelativeLayout
        mainActionBarView = findActionBarView(R.id.dossier_main_action_bar_view) as RelativeLayout
        clickListener = LibraryClickListener(mActivity, this)
        hasMoreButtonsIcon = actionBarView.findViewById<View>(R.id.library_action_more_buttons_icon) != null
        // The extra buttons live in a popup only when the layout has a "more" icon
        popupView = if (hasMoreButtonsIcon) LibraryMoreButtonsMenu(mActivity) else null
    }

    /**
     * Resolves through the activity's resources; the two-argument getColor that takes a theme is
     * not used here.
     */
    private fun resolveColor(colorRes: Int): Int {
        return mActivity.resources.getColor(colorRes)
    }

    /**
     * Missing ids are skipped by the safe call, so a layout without one of these buttons is
     * tolerated; setupActionBar calls this.
     */
    private fun bindDeleteActionBarClicks() {
        deleteActionBarView.findViewById<View>(R.id.dossier_delete_actionbar_trash)?.setOnClickListener(clickListener)
        deleteActionBarView.findViewById<View>(R.id.dossier_delete_actionbar_share)?.setOnClickListener(clickListener)
        deleteActionBarView.findViewById<View>(R.id.dossier_delete_actionbar_done_text)?.setOnClickListener(clickListener)
        deleteActionBarView.findViewById<View>(R.id.dossier_delete_actionbar_select_all)?.setOnClickListener(clickListener)
        deleteActionBarView.findViewById<View>(R.id.dossier_actionbar_add_to_group)?.setOnClickListener(clickListener)
    }

    /**
     * The more icon's dot mirrors the notification dot, but only while the notification container
     * is VISIBLE. For example, if the notification container is GONE, the more icon's dot is
     * cleared even when the notification icon has its dot. Both lookups search the popup too,
     * where these views can live.
     */
    private fun updateMoreButtonDot() {
        if (!hasMoreButtonsIcon) return
        val collapsed = findActionBarView(R.id.lib_act_bar_notification_icon_click_container)?.visibility == View.VISIBLE
        val notificationDot = (findActionBarView(R.id.dossier_library_notification_icon) as CustTopRightCircleIconView?)?.isShowDot == true
        val circleIcon = findActionBarView(R.id.library_action_more_buttons_icon) as CustTopRightCircleIconView?
        circleIcon?.isShowDot = collapsed && notificationDot
    }

    /**
     * Updates the action bar icons when edit mode is entered or left.
     */
    fun setEditMode(isEditMode: Boolean) {
        // Sort and search are hidden on entering edit mode and shown again on leaving it; only
        // these two are restored when isEditMode is false.
        setViewVisibility(R.id.lib_act_bar_sort_icon_click_container, if (isEditMode) View.GONE else View.VISIBLE)
        setViewVisibility(R.id.lib_act_bar_search_icon_click_container, if (isEditMode) View.GONE else View.VISIBLE)

        // In home-screen mode, entering edit mode also hides the web fragment and the listed
        // buttons, and shows the mode-switch and document-home icons instead.
        if (isEditMode && MstrApplication.isHomeScreenMode()) {
            DossierWebFragment.setFragmentVisible(mActivity.supportFragmentManager, false)
            val hiddenInEditMode = listOf(
                R.id.dossier_library_drawer_icon,
                R.id.library_action_more_buttons_icon_click_container,
                R.id.lib_act_bar_user_icon_click_container,
                R.id.lib_act_bar_sort_icon_click_container,
                R.id.lib_act_bar_search_icon_click_container,
                R.id.lib_act_bar_notification_icon_click_container
            )
            for (resId in hiddenInEditMode) {
                findActionBarView(resId)?.visibility = View.GONE
            }
            setViewVisibility(R.id.dossier_library_mode_switch_icon, View.VISIBLE)
            setViewVisibility(R.id.dossier_library_doc_home_icon, View.VISIBLE)
        }
    }

    fun setupActionBar() {
        // The !! throws if the activity has no support action bar; the flags below hide the title
        // and home areas so the custom view fills the bar.
        val actionBar = mActivity.supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(false)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setDisplayShowHomeEnabled(false)

        bindDeleteActionBarClicks()

        val layoutParams = ActionBar.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Attaching the custom view is what gives actionBarView its Toolbar parent, so the cast in
        // the inset reset must come after this call.
        actionBar.setCustomView(actionBarView, layoutParams)

        // Reset the toolbar's content insets and padding.
        if (ScreenUtils.needsToolbarInsetReset()) {
            // The cast throws if the parent is not a Toolbar.
            val toolbar = actionBarView.parent as Toolbar
            toolbar.setContentInsetsAbsolute(0, 0)
            toolbar.setPadding(0, 0, 0, 0)
        }

        // Mutable because the more-buttons container is added only when the layout has it.
        val buttonsIds = mutableListOf(
            R.id.dossier_library_mode_switch_icon,
            R.id.dossier_library_back,
            R.id.dossier_library_drawer_icon,
            R.id.dossier_library_doc_home_icon,
            R.id.lib_act_bar_notification_icon_click_container,
            R.id.lib_act_bar_search_icon_click_container,
            R.id.lib_act_bar_sort_icon_click_container,
            R.id.lib_act_bar_user_icon_click_container
        )
        if (hasMoreButtonsIcon) {
            buttonsIds.add(R.id.library_action_more_buttons_icon_click_container)
        }
        // Each id is looked up in the bar and then the popup; ids found in neither are skipped.
        for (buttonId in buttonsIds) {
            findActionBarView(buttonId)?.setOnClickListener(clickListener)
        }

        // Clicks on the bar outside any button go to the activity.
        actionBarView.setOnClickListener { mActivity.onActionBarClick() }

        updateFilterIndicator()

        // In home-screen mode these buttons are hidden after their listeners were attached, so the
        // listeners stay set while the views are GONE.
        if (MstrApplication.isHomeScreenMode()) {
            val filteredButtons = listOf(
                R.id.dossier_library_drawer_icon,
                R.id.dossier_library_mode_switch_icon,
                R.id.lib_act_bar_sort_icon_click_container,
                R.id.lib_act_bar_search_icon_click_container,
                R.id.lib_act_bar_notification_icon_click_container
            )
            for (buttonId in filteredButtons) {
                findActionBarView(buttonId)?.visibility = View.GONE
            }
        }
    }

    fun updateUserProfile(isShowUserSetting: Boolean = false) {
        // With a more icon, the profile views are in the popup; the cast throws if the content
        // view is not a ViewGroup, and a null content view leaves every lookup in bindUserProfile
        // null.
        val contentView = if (hasMoreButtonsIcon) popupView?.contentView else actionBarView
        UserProfileBinder.bindUserProfile(isShowUserSetting, mActivity, contentView as ViewGroup?)
    }

    /**
     * Updates the UI when selection mode changes.
     *
     * @param isSelectionMode whether currently in selection mode
     * @param selectNumber number of selected items
     * @param totalSize number of items
     */
    fun updateSelectionBar(isSelectionMode: Boolean, selectNumber: Int, totalSize: Int) {
        // Example: selection mode with totalSize 0 gives GONE, so the main bar stays visible even
        // though selection mode is on.
        val deleteVisibility = if (isSelectionMode && totalSize > 0) View.VISIBLE else View.GONE
        deleteActionBarView.visibility = deleteVisibility
        if (deleteVisibility == View.VISIBLE) {
            updateShareAndSelectedText(selectNumber, mActivity.viewMode)
        }

        // Exactly one of the two bars is visible after this line.
        mainActionBarView.visibility = if (deleteVisibility == View.VISIBLE) View.GONE else View.VISIBLE
        // updateSelectAllIcon checks the selection bar's visibility itself, so it changes nothing
        // when the bar is GONE.
        updateSelectAllIcon(totalSize, selectNumber)
    }

    /**
     * Switches the header between its regular icons and the back button with the search view.
     *
     * @param isCollapsing whether the regular icons are hidden
     */
    fun updateHeaderVisibility(isCollapsing: Boolean, shouldShowSearchLabel: Boolean) {
        // Collapsing hides the drawer, mode-switch, group-name and right-icon views and shows the
        // back button and search view; expanding does the reverse.
        val visibility = if (isCollapsing) View.GONE else View.VISIBLE
        setViewVisibility(R.id.dossier_library_drawer_icon, visibility)
        setViewVisibility(R.id.dossier_library_mode_switch_icon, visibility)
        setViewVisibility(R.id.dossier_library_group_name_tv, visibility)
        setViewVisibility(R.id.ll_right_icons, visibility)

        val searchVisibility = if (isCollapsing) View.VISIBLE else View.GONE

        val backVisibility = if (isCollapsing) View.VISIBLE else View.GONE

        setViewVisibility(R.id.dossier_library_back, backVisibility)
        setViewVisibility(R.id.library_search_view, searchVisibility)
    }

    fun findActionBarView(id: Int): View? {
        // The bar wins when both the bar and the popup hold a view with this id; null when neither
        // has it.
        return actionBarView.findViewById(id) ?: popupView?.contentView?.findViewById(id)
    }

    fun setOfflineIndicatorVisible(visible: Boolean) {
        val offlineView = findActionBarView(R.id.dossier_offline_indicator)
        offlineView?.let {
            // INVISIBLE keeps the indicator's layout space when hidden; bringToFront runs only
            // when shown, so it draws over its siblings.
            it.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            if (visible) it.bringToFront()
        }
    }

    fun isDeleteActionBarVisible(): Boolean {
        return deleteActionBarView.visibility == View.VISIBLE
    }

    fun setNotificationIconColor(isColorShort: Boolean) {
        // true picks the muted color, false the normal menu icon color.
        val drawableIds = if (isColorShort) R.color.dossier_library_none_info_color else R.color.menu_icon_text_color_normal
        val textFont = findActionBarView(R.id.dossier_library_notification_icon) as TextView?
        textFont?.setTextColor(mActivity.resources.getColor(drawableIds))
    }

    /**
     * Example: 3 active filters show the badge with "3"; 0 hides it and leaves its old text
     * untouched.
     */
    fun updateFilterIndicator() {
        val tvFilterNum = findActionBarView(R.id.filter_num_indicator_tv) as TextView?
        val sortFilterHandler = LibrarySortFilter.getInstance()
        val count = sortFilterHandler.getActiveFilterCount()
        tvFilterNum?.visibility = if (count > 0) View.VISIBLE else View.GONE
        if (count > 0) {
            tvFilterNum?.text = count.toString()
        }
    }

    private fun setViewVisibility(viewId: Int, visibility: Int) {
        findActionBarView(viewId)?.visibility = visibility
    }

    fun hideSortIcon() {
        setViewVisibility(R.id.lib_act_bar_sort_icon_click_container, View.GONE)
    }

    /**
     * Only acts at the two ends: all items selected shows the clear-all icon, none selected shows
     * select-all. For 2 of 5 selected, the icon keeps whatever was last set.
     */
    private fun updateSelectAllIcon(totalSize: Int, selectedSize: Int) {
        if (deleteActionBarView.visibility == View.VISIBLE && totalSize > 0) {
            val mSelectAlliButton = deleteActionBarView.findViewById<IconFontTextView>(R.id.dossier_delete_actionbar_select_all)
            if (totalSize == selectedSize) {
                mSelectAlliButton?.setText(R.string.action_bar_clear_all_icon)
            } else if (selectedSize == 0) {
                mSelectAlliButton?.setText(R.string.action_bar_select_all_icon)
            }
        }
    }

    fun updateActionBarIcons(resetSearchText: Boolean) {
        // In home-screen mode nothing changes here, including the more icon's dot.
        if (MstrApplication.isHomeScreenMode()) return
        
        val switchButton = findActionBarView(R.id.dossier_library_mode_switch_icon)
        val searchButton = findActionBarView(R.id.lib_act_bar_search_icon_click_container)
        val sortButton = findActionBarView(R.id.lib_act_bar_sort_icon_click_container)
        val notificationButton = findActionBarView(R.id.lib_act_bar_notification_icon_click_container)

        // true hides all four buttons.
        if (resetSearchText) {
            switchButton?.visibility = View.GONE
            searchButton?.visibility = View.GONE
            sortButton?.visibility = View.GONE
            notificationButton?.visibility = View.GONE
        } else {
            switchButton?.visibility = View.VISIBLE
            // Looks for the fragment by this tag; while it is visible, search and sort stay
            // hidden.
            val isFile = mActivity.isFragmentVisible("DownloadedFileManageFragment")
            searchButton?.visibility = if (isFile) View.GONE else View.VISIBLE

            if (isFile) {
                sortButton?.visibility = View.GONE
            } else if (sortButton != null) {
                val recyclerFragment = mActivity.recyclerFragment
                val adapter = recyclerFragment?.libraryAdapter
                // Sort is hidden for the favorites category; without a fragment or adapter it is
                // shown.
                sortButton.visibility = if (adapter != null && adapter.isFavoriteCategory()) View.GONE else View.VISIBLE
            }
            notificationButton?.visibility = View.VISIBLE
        }
        
        // Runs last because the dot depends on the notification container's visibility set above.
        updateMoreButtonDot()
    }

    fun updateAddToGroupButton(selectNumber: Int) {
        // The cast throws if the view is missing from both the bar and the popup.
        val mAddToGroupButton = findActionBarView(R.id.dossier_actionbar_add_to_group) as IconFontTextView

        val server = MstrApplication.getInstance().serverInfo
        // && binds tighter than ||, so the button hides when the server is known and does not show
        // groups, or when viewMode is 1. A null server with viewMode 0 shows it. The return skips
        // the color and enabled updates.
        if (server != null && !server.showGroups() || mActivity.viewMode == 1) {
            setViewVisibility(R.id.dossier_actionbar_add_to_group, View.GONE)
            return
        }else{
            setViewVisibility(R.id.dossier_actionbar_add_to_group, View.VISIBLE)
        }

        // Enabled only with at least one selection and a reachable network.
        val isEnableIconButton = (selectNumber > 0 && MstrApplication.getInstance().isNetworkReachable)
        mAddToGroupButton.setTextColor(resolveColor(if (isEnableIconButton) R.color.color_primary_popover else R.color.dossier_library_delete_trash_icon_disable_color))
        mAddToGroupButton.isEnabled = isEnableIconButton
    }

    fun updateTrashButton(selectNumber: Int, viewMode: Int) {
        val isSelect = selectNumber > 0
        val mTrashButton = findActionBarView(R.id.dossier_delete_actionbar_trash) as IconFontTextView
        val isServerLoginCheck = MstrApplication.getInstance().serverInfo?.requiresLogin() == true
        // In viewMode 0, trash also needs a reachable network and a server that does not require
        // login; in other modes only the selection counts. Example: 2 selected while offline is
        // disabled in viewMode 0 and enabled in viewMode 1.
        val isEnableIconButton = isSelect && !(!MstrApplication.getInstance().isNetworkReachable && viewMode == 0 || isServerLoginCheck && viewMode == 0)
        mTrashButton.setTextColor(resolveColor(if (isEnableIconButton) R.color.color_primary_popover else R.color.dossier_library_delete_trash_icon_disable_color))
        mTrashButton.isEnabled = isEnableIconButton
    }

    /**
     * Called only when the selection bar becomes visible; the casts throw if either view is
     * missing.
     */
    private fun updateShareAndSelectedText(selectNumber: Int, viewMode: Int) {
        val mShareButton = findActionBarView(R.id.dossier_delete_actionbar_share) as IconFontTextView
        val mTextView = findActionBarView(R.id.dossier_delete_actionbar_selected_number_text) as TextView

        updateTrashButton(selectNumber, viewMode)
        updateAddToGroupButton(selectNumber)
        mShareButton.setTextColor(resolveColor(if (selectNumber > 0) R.color.color_primary_popover else R.color.dossier_library_delete_trash_icon_disable_color))
        mShareButton.isEnabled = selectNumber > 0

        // Example: 3 selected formats the count 3 into the selection string; 0 shows the prompt
        // string instead.
        val textString = if (selectNumber > 0) {
            String.format(getStringResource(R.string.HAVE_SELECT_DOSSIER_1), selectNumber)
        } else {
            getStringResource(R.string.PLEASE_SELECT)
        }
        mTextView.text = textString
    }

    fun getStringResource(resId: Int): String {
        return mActivity.getString(resId)
    }

    fun onViewClick(v: View) {
        // Shows the popup anchored to the clicked view; does nothing without a popup.
        popupView?.showAtAnchor(v)
    }

    /**
     * Set the group name in the action bar.
     */
    fun setGroupName(title: String) {
        (findActionBarView(R.id.dossier_library_group_name_tv) as TextView?)?.text = title
    }

    /**
     * Set the group name via resource id.
     */
    fun setGroupNameResource(resId: Int) {
        setGroupName(mActivity.getString(resId))
    }

    /**
     * Configure icon/list card toggles.
     */
    fun setIconCardMode(isIconShow: Boolean) {
        // Exactly one of the two toggles is visible at a time.
        findActionBarView(R.id.dossier_library_icon_card_view)?.visibility = if (isIconShow) View.VISIBLE else View.GONE
        findActionBarView(R.id.dossier_library_icon_list_view)?.visibility = if (isIconShow) View.GONE else View.VISIBLE
    }

    /**
     * Handle click on document home icon; returns true if the action was handled.
     */
    fun handleDocumentHomeClick(): Boolean {
        // Handled only while the document-home icon is visible, which setEditMode arranges in
        // home-screen mode.
        val view = findActionBarView(R.id.dossier_library_doc_home_icon)
        if (view == null || view.visibility != View.VISIBLE) {
            return false
        }

        val appConfig = MstrApplication.getInstance().appConfig
        // Any other config type is left to the caller by returning false.
        if (appConfig !is ApplicationConfig) {
            return false
        }

        return when {
            // The bar is hidden before navigating home.
            appConfig.isDossierHomeScreen() -> {
                mActivity.supportActionBar?.hide()
                mActivity.navigateToHome(false)
                true
            }
            // Opens the drawer, then brings the document viewer forward;
            // FLAG_ACTIVITY_REORDER_TO_FRONT reuses an existing instance in the task instead of
            // creating a new one.
            appConfig.isPlatformHomeScreen() -> {
                mActivity.drawerManager?.setDrawerVisible(true)
                val documentViewer = Intent(mActivity, DocumentViewerActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }
                mActivity.startActivity(documentViewer)
                true
            }
            else -> false
        }
    }

    /**
     * Check if drawer icon is ready/visible.
     */
    fun isDrawerIconReady(): Boolean {
        // Ready means the bar is showing, the icon exists, the ViewStyler.allParentsMatch check
        // for VISIBLE passes, and the icon has been laid out with a non-zero size.
        val iconView = findActionBarView(R.id.dossier_library_drawer_icon)
        val isViewVisible = ViewStyler.allParentsMatch(iconView) { it.visibility == View.VISIBLE }
        return mActivity.supportActionBar?.isShowing == true &&
            iconView != null &&
            isViewVisible &&
            iconView.width > 0 &&
            iconView.height > 0
    }

    /**
     * Dismiss any open popup menus.
     */
    fun dismissPopup() {
        popupView?.dismiss()
    }

    fun setNotificationDot(hasDot: Boolean) {
        // Posted to the UI thread so callers on any thread can use it; the notification dot is set
        // first, then copied to the more icon.
        UiThread.runOnUiThread(Runnable {
            (findActionBarView(R.id.dossier_library_notification_icon) as CustTopRightCircleIconView?)?.apply { isShowDot = hasDot }

            updateMoreButtonDot()
        })
    }

    fun refreshUserProfile() {
        // Uses the default false, so the profile is resolved from the session.
        updateUserProfile()
    }

    fun showServerVersionWarning(show: Boolean, isFirstToken: Boolean) {
        UiThread.runOnUiThread(Runnable {

            // With a more icon, the sign inside the popup is the one animated; the sign in the bar
            // is then toggled without animation further down.
            val serverVersionWarnSign = if (hasMoreButtonsIcon) {
                findActionBarView(R.id.server_version_warning_sign_in_3_dots)
            } else {
                findActionBarView(R.id.server_version_warning_sign)
            }

            if (serverVersionWarnSign != null) {
                // Animates only when showing, on the first token, and while the bar is visible: it
                // fades in while sliding up 18dp over 500 ms.
                if (show && isFirstToken && mActivity.supportActionBar?.isShowing == true) {
                    val set = AnimationSet(false).apply { zAdjustment = Animation.ZORDER_TOP }
                    set.addAnimation(AlphaAnimation(0.0f, 1.0f).apply { zAdjustment = Animation.ZORDER_TOP })
                    set.addAnimation(TranslateAnimation(0.0f, 0.0f, StyleUtils.dpToPxValue(18.0f, mActivity), 0.0f).apply { zAdjustment = Animation.ZORDER_TOP })
                    set.duration = 500L
                    serverVersionWarnSign.startAnimation(set)
                }
                // Visibility is set whether or not the animation ran.
                serverVersionWarnSign.visibility = if (show) View.VISIBLE else View.GONE
            }

            if (hasMoreButtonsIcon) {
                findActionBarView(R.id.server_version_warning_sign)?.visibility = if (!show) View.GONE else View.VISIBLE
            }
        })
    }

    /**
     * Handles user profile binding decisions.
     */
    companion object UserProfileBinder {
        /**
         * Shows either the user setting icon, the profile image or the user's initials.
         */
        @JvmOverloads
        fun bindUserProfile(
            isShowUserSetting: Boolean = false,
            activity: AppCompatActivity,
            contentView: ViewGroup?
        ) {
            // Each lookup is null when contentView is null; the code below tolerates null views
            // except for the image cast.
            val mUserSetting: TextView? = contentView?.findViewById(R.id.dossier_library_user_setting)
            val drawableIcon: ImageView? = contentView?.findViewById(R.id.dossier_library_user_profile_image)
            val mEmailInitial: TextView? = contentView?.findViewById(R.id.dossier_library_user_profile_text)

            // Forces the settings icon without looking at the session or server.
            if (isShowUserSetting) {
                showUserSettingView(mUserSetting, drawableIcon, mEmailInitial)
                return
            }

            val app = MstrApplication.getInstance()
            // The !! throws if no server info is set.
            val serverInfo = app.serverInfo!!
            val user = SessionUtils.getActiveUser()

            val requiresLogin = serverInfo.requiresLogin()
            // usesAuthModes forces true; otherwise isDmo decides.
            val isDmoServer = if (serverInfo.usesAuthModes()) true else serverInfo.isDmo
            // True when there is no user, the user is a guest or there is no stored login info; in
            // that case the settings icon is shown.
            val hasLoginCreds = user == null || user.isGuest || !DossierLibraryActivity.hasLoginInfo()

            // Settings icon when login is required on such a server or the check above holds;
            // otherwise the order is avatar first, then initials, then settings.
            if (requiresLogin && isDmoServer || hasLoginCreds) {
                showUserSettingView(mUserSetting, drawableIcon, mEmailInitial)
            } else {
                // An empty fallback makes a null user take the settings-icon branch below.
                val initialWord = user?.initials ?: ""
                val avatarUrl = user?.profileImage
                if (!TextUtils.isEmpty(avatarUrl)) {
                    drawableIcon?.visibility = View.VISIBLE
                    // The cast to a non-null ImageView throws if the view was not found; Picasso
                    // loads the image asynchronously into it.
                    Picasso.get().load(avatarUrl).into(drawableIcon as ImageView)
                    mUserSetting?.visibility = View.GONE
                    mEmailInitial?.visibility = View.GONE
                } else {
                    drawableIcon?.visibility = View.GONE
                    if (!TextUtils.isEmpty(initialWord)) {
                        mEmailInitial?.text = initialWord
                        mEmailInitial?.visibility = View.VISIBLE
                        mUserSetting?.visibility = View.GONE
                    } else {
                        mEmailInitial?.visibility = View.GONE
                        mUserSetting?.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Shared settings-only state: the settings view is shown and both profile views are
         * hidden.
         */
        private fun showUserSettingView(
            mUserSetting: View?,
            drawableIcon: View?,
            mEmailInitial: View?
        ) {
            mUserSetting?.visibility = View.VISIBLE
            drawableIcon?.visibility = View.GONE
            mEmailInitial?.visibility = View.GONE
        }
    }
}
