/*
 * Builds a per-dossier action menu for the library screen, shown as an anchored popup on tablets
 * and as a bottom sheet otherwise. Construction inflates the layout, creates the container and
 * wires every button in one pass through show and setupButtons, while showAtAnchor only sizes,
 * positions and displays the container that was built. Group and favorite options are hidden when
 * the server does not support them, and labels follow the dossier's current state. Most actions
 * close the menu through dismissMenus. While the menu is set up it listens for network changes so
 * offline actions are greyed out, and the container's dismiss listener unregisters it.
 */
package com.ralrerix.android.dossier.ui.view

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.common.collect.ImmutableMap
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.cache.GroupManager
import com.ralrerix.android.cache.InviteUserController
import com.ralrerix.android.adapters.DossierLibraryAdapter
import com.ralrerix.android.request.JsonArrayRequest
import com.ralrerix.android.share.ShareHelper
import com.ralrerix.android.dossier.model.DossierDisplayInfo
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.fragment.LibraryFragment
import com.ralrerix.android.dossier.ui.fragment.SelectGroupDialogFragment
import com.ralrerix.android.dossier.ui.view.share.ShareDossierDialog
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.resources.ColorRes
import com.ralrerix.android.resources.DimenRes
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.ui.ScreenUtils
import com.ralrerix.android.utils.NetworkChangeReceiver
import com.ralrerix.android.utils.ToastUtils
import org.json.JSONArray

/**
 * Implements the connectivity listener so the menu can enable or grey out its actions while it is
 * registered with the application.
 */
class DossierGroupContextMenu(ctx: DossierLibraryActivity, position: Int, dossierInfo: DossierItem) :
    NetworkChangeReceiver.NetworkConnectivityListener {
    /**
     * Adapter position of the dossier's row, used by multi-select to find its view holder; -1 is
     * only the value until init assigns the constructor argument.
     */
    private var position = -1
    /**
     * show creates only one of popupWindow and bottomSheet, chosen by the tablet flag, and the
     * other stays null, so callers use safe calls on both.
     */
    private var popupWindow: PopupWindow? = null
    private var bottomSheet: BottomSheetDialog? = null
    private val menuView: View
    private val dossier: DossierItem
    private val activity: DossierLibraryActivity

    /**
     * Buttons whose enabled state and text colours follow connectivity; multi-select and share are
     * not listed, so they stay usable offline.
     */
    private val buttonIds = arrayListOf(
        ViewIds.favorite,
        ViewIds.add_to_group,
        ViewIds.remove_from_group,
        ViewIds.reset,
        ViewIds.delete
    )

    /**
     * Dismissing either container fires its dismiss listener, which removes this menu from the
     * network listeners.
     */
    private fun dismissMenus() {
        popupWindow?.dismiss()
        bottomSheet?.dismiss()
    }

    private fun setupButtons() {

        // Setup buttons
        val multiSelectButton = menuView.findViewById<View>(ViewIds.multi_select)
        val favoriteButton = menuView.findViewById<View>(ViewIds.favorite)
        val addGroupButton = menuView.findViewById<View>(ViewIds.add_to_group)
        val removeGroupButton = menuView.findViewById<View>(ViewIds.remove_from_group)
        val refreshButton = menuView.findViewById<View>(ViewIds.reset)
        val shareButton = menuView.findViewById<View>(ViewIds.share)
        val deleteButton = menuView.findViewById<View>(ViewIds.delete)

        // Multi Select
        var text = activity.getString(StringResourceIds.MULTI_SELECT)
        var icon = activity.getString(StringResourceIds.group_multi_select_icon)
        setButtonLabels(multiSelectButton!!, text, icon)
        multiSelectButton!!.setOnClickListener {
            val libraryFragment = activity.recyclerFragment
            val adapter = libraryFragment.libraryAdapter
            // If the adapter or the view holder at position is missing, selection mode is not
            // entered and no event is tracked, but the menu is still dismissed.
            adapter?.getViewHolder(position)?.let {
                adapter.enterSelectionMode(it)
                MstrApplication.trackEvent("DossierLibrary", "Dossier Multi Select Mode Invoked", null, 1)
            }
            dismissMenus()
        }

        // Favorites
        setupFavoriteButton(dossier, favoriteButton!!)

        val serverInfo = MstrApplication.getInstance().serverInfo
        if (!serverInfo.showGroups()) {
            // if groups are not supported by the server, remove the two group options
            addGroupButton!!.visibility = View.GONE
            removeGroupButton!!.visibility = View.GONE
        } else {
            // Add to Group
            removeGroupButton!!.visibility = View.VISIBLE
            addGroupButton!!.visibility = View.VISIBLE
            // A dossier that already has a group gets the move label; both labels open the same
            // group selection dialog.
            text = when (dossier.hasGroupId()) {
                true -> activity.getString(StringResourceIds.MOVE_TO_GROUP)
                false -> activity.getString(StringResourceIds.ADD_TO_GROUP)
            }
            icon = activity.getString(StringResourceIds.group_add_to_group_icon)
            setButtonLabels(addGroupButton!!, text, icon)
            addGroupButton!!.setOnClickListener { _: View ->
                SelectGroupDialogFragment.newInstance(activity, arrayListOf(dossier), false)
                    .show(
                        activity.supportFragmentManager,
                        "DossierGroupListFragment"
                    )
                dismissMenus()
            }

            // Remove from Group
            if (dossier.hasGroupId()) {
                removeGroupButton!!.visibility = View.VISIBLE
                // groupId and groupName are read while the menu is built, before the click removes
                // the dossier locally, so the failure path can still name the group and move the
                // dossier back.
                val groupId = dossier.groupId
                val groupName = GroupManager.getGroupName(groupId)
                text = activity.getString(StringResourceIds.REMOVE_FROM_GROUP, groupName)
                icon = activity.getString(StringResourceIds.group_remove_from_group_icon)
                setButtonLabels(removeGroupButton!!, text, icon)
                removeGroupButton!!.setOnClickListener {
                    // update the local state first, then sync with the server and roll back on failure
                    GroupManager.removeFromGroup(dossier)
                    activity.recyclerFragment.reloadLibrary()
                    dismissMenus()
                    GroupManager.addDossierToGroup(
                        dossier,
                        groupId,
                        object : GroupManager.Listener {
                            override fun onSuccess() {
                                // Both callbacks run their UI work only while the activity is not
                                // finishing, so after the screen closes the failure path also
                                // skips the toast and the local rollback.
                                UiThread.runOnUiThreadIf(
                                    !activity.isFinishing(),
                                    Runnable { activity.recyclerFragment.reloadLibrary() })
                            }

                            override fun onFailure() {
                                UiThread.runOnUiThreadIf(!activity.isFinishing(), Runnable {
                                    ToastUtils.makeText(
                                        activity,
                                        activity.getString(
                                            StringResourceIds.FAIL_TO_REMOVE_FROM_GROUP_MESSAGE,
                                            groupName
                                        ),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    GroupManager.moveDossierToGroup(dossier, groupId)
                                    activity.recyclerFragment.reloadLibrary()
                                })
                            }
                        })
                }
            } else {
                // An ungrouped dossier has no group to leave, so this option is hidden even when
                // groups are supported.
                removeGroupButton!!.visibility = View.GONE
            }
        }

        // Reset
        text = activity.getString(StringResourceIds.DOSSIER_RESET)
        icon = activity.getString(StringResourceIds.group_reset_icon)
        setButtonLabels(refreshButton!!, text, icon)
        refreshButton!!.setOnClickListener {
            // Reopens the dossier with reset_flag set to true in the extra parameters map.
            DossierLibraryAdapter.launchDossier(
                activity,
                dossier,
                "",
                0,
                ImmutableMap.of<String, Any>("reset_flag", true)
            )
            dismissMenus()
        }

        // Share
        text = activity.getString(StringResourceIds.SHARE)
        icon = activity.getString(StringResourceIds.group_share_icon)
        setButtonLabels(shareButton!!, text, icon)
        shareButton!!.setOnClickListener { _: View? ->
            val info = DossierDisplayInfo(dossier, null)
            // Sharing permission depends on the server info and the dossier's project id.
            if (InviteUserController.isShareAllowed(
                    MstrApplication.getInstance().serverInfo,
                    info.projectId
                )
            ) {
                // The dialog opens at once with an empty bookmark list; the request below runs in
                // parallel and ShareBookmarksCallback fills the list when data arrives.
                val shareDossierDialog = ShareDossierDialog.newInstance(info, JSONArray("[]"))
                shareDossierDialog.show(
                    activity.supportFragmentManager,
                    "ShareDossierDialog"
                )
                (info.extraText ?: info.id).let { url ->
                    JsonArrayRequest(url).apply {
                        MstrApplication.getInstance().serverInfo.let { setServerInfo(it) }
                        setProjectName(info.projectId)
                        setListener(ShareBookmarksCallback(shareDossierDialog))
                        executeParallel()
                    }
                }
                dismissMenus()
            } else {
                // When sharing is not allowed, a dossier link is shared instead and the menu is
                // left open.
                ShareHelper.shareDossierLink(
                    MstrApplication.getInstance().serverInfo,
                    activity,
                    info,
                    null
                )
            }
        }

        // Delete
        text = activity.getString(StringResourceIds.DELETE)
        icon = activity.getString(StringResourceIds.group_delete_icon)
        setButtonLabels(deleteButton!!, text, icon)
        deleteButton!!.setOnClickListener {
            // Deletion starts only from the confirm dialog's positive callback; the dialog and
            // button arguments are ignored.
            ScreenUtils.confirmDelete(
                activity,
                dossier,
                false,
                { _: DialogInterface, _: Int ->
                    activity.recyclerFragment
                        .removeDossier(
                            dossier,
                            -1,
                            object : LibraryFragment.DeleteResultCallback {
                                override fun notifyDeleteResult(result: Boolean, errorMsg: String?) {
                                    // The result is posted to the UI thread before touching views:
                                    // success closes the menu, while failure shows a toast and
                                    // leaves the menu open.
                                    UiThread.runOnUiThread(Runnable {
                                        if (result) {
                                            dismissMenus()
                                        } else {
                                            ToastUtils.makeText(
                                                activity,
                                                activity.getString(StringResourceIds.DELETE_FAILED_TITLE),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    })
                                }
                            })
                }
            )
        }

        // Setup network connectivity listener
        MstrApplication.getInstance().addNetworkListener(this)
        // Pushing the current reachability once gives the buttons a correct starting state; later
        // changes arrive through the listener until a dismiss listener removes it.
        onNetworkConnectivityChanged(MstrApplication.getInstance().isNetworkReachable())
    }

    fun show() {
        // The application's tablet flag picks the container, and showAtAnchor checks the same
        // flag, so it always uses the one created here.
        if (MstrApplication.getInstance().isTablet) {
            popupWindow = PopupWindow(activity).apply {
                setContentView(menuView)
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                isOutsideTouchable = true
                isFocusable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // this@DossierGroupContextMenu is needed because inside apply, this refers to the
                // PopupWindow.
                setOnDismissListener { MstrApplication.getInstance().removeNetworkListener(
                    this@DossierGroupContextMenu
                ) }
            }
        } else {
            bottomSheet = BottomSheetDialog(activity).apply {
                setContentView(menuView)
                // Only the bottom sheet fills the dossier name header; the popup leaves that view
                // as inflated.
                menuView.findViewById<TextView>(ViewIds.context_menu_name)!!.text = dossier.name
                setOnDismissListener { MstrApplication.getInstance().removeNetworkListener(
                    this@DossierGroupContextMenu
                ) }

                // Customize bottom sheet initial height
                if (ScreenUtils.isTablet(activity)) {
                    // The behavior belongs to the sheet container that setContentView placed
                    // menuView into, so the parent lookup depends on setContentView having run
                    // first.
                    BottomSheetBehavior.from(menuView.parent as View).apply {
                        peekHeight = ScreenUtils.getScreenSize() / 2
                    }
                }
            }
        }

        // Labels and visibility are taken from the dossier's state at this moment and are not
        // refreshed while the menu stays open.
        setupButtons()
    }

    fun showAtAnchor(anchorView: View) {
        if (MstrApplication.getInstance().isTablet) {
            // Measuring with unspecified specs gives the content's natural width, which is then
            // clamped between the min and max dimensions, for example 150 with a min of 200 and a
            // max of 320 becomes 200.
            menuView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val contentWidth = menuView.measuredWidth

            popupWindow?.width = contentWidth
                .coerceAtLeast(activity.resources.getDimension(DimenRes.group_context_menu_min_width).toInt())
                .coerceAtMost(activity.resources.getDimension(DimenRes.group_context_menu_max_width).toInt())

            // The anchor's global visible rectangle places the popup's top-left corner at the
            // anchor's left edge, just below its bottom edge plus the top padding.
            val anchorRect = android.graphics.Rect()
            anchorView.getGlobalVisibleRect(anchorRect)

            val topOffset = anchorRect.bottom + activity.resources.getDimension(DimenRes.group_context_menu_top_padding).toInt()
            popupWindow?.showAtLocation(
                anchorView,
                Gravity.TOP or Gravity.START,
                anchorRect.left,
                topOffset
            )
        } else {
            // On phones the sheet was fully built in show, so anchorView is not used.
            bottomSheet?.show()
        }
    }

    /**
     * The nullable lookups skip a missing label or icon view instead of failing.
     */
    private fun setButtonLabels(view: View, label: String, icon: String) {
        view.findViewById<TextView?>(ViewIds.item_name)?.text = label
        view.findViewById<IconFontTextView?>(ViewIds.item_icon)?.text = icon
    }

    /**
     * Passes the negation of the current flag, so a favorite is removed and any other dossier is
     * added, with the library fragment handed to GroupManager.
     */
    private fun toggleFavorite(item: DossierItem) {
        GroupManager.setFavorite(
            !item.isInFavorite,
            item,
            activity.recyclerFragment,
            null
        )
    }

    private fun setupFavoriteButton(item: DossierItem, button: View) {
        val serverInfo = MstrApplication.getInstance().serverInfo
        // Server support is read when the button is set up; when supported, the label and icon
        // mirror the dossier's current favorite flag.
        if (!serverInfo.showFavorites()) {
            // if favorites are not supported by the server, remove this option
            button.visibility = View.GONE
        } else {
            button.visibility = View.VISIBLE
            when (item.isInFavorite) {
                true -> {
                    setButtonLabels(
                        button,
                        activity.getString(StringResourceIds.REMOVE_FROM_FAVORITES),
                        activity.getString(StringResourceIds.group_unfavorite_icon)
                    )
                }
                false -> {
                    setButtonLabels(
                        button,
                        activity.getString(StringResourceIds.FAVORITE),
                        activity.getString(StringResourceIds.group_favorite_icon)
                    )
                }
            }
            button.setOnClickListener {
                // The menu closes before the toggle starts.
                dismissMenus()
                toggleFavorite(item)
            }
        }
    }

    /**
     * Each listed button is enabled or disabled and its label and icon recoloured: delete switches
     * between full red and 30 percent red, the others between the dark primary colour and the 30
     * percent text colour.
     */
    override fun onNetworkConnectivityChanged(isAvailable: Boolean) {
        for (id in buttonIds) {
            val btn = menuView.findViewById<View>(id)
            // Buttons hidden with GONE are still found here, so their enabled state changes too.
            btn!!.isEnabled = isAvailable
            if (id == ViewIds.delete) {
                btn!!.findViewById<TextView?>(ViewIds.item_name)?.setTextColor(
                    activity.getColor(if (isAvailable) ColorRes.color_primary_red else ColorRes.color_primary_red_30percent)
                )

                btn!!.findViewById<IconFontTextView?>(ViewIds.item_icon)?.setTextColor(
                    activity.getColor(if (isAvailable) ColorRes.color_primary_red else ColorRes.color_primary_red_30percent)
                )
            } else {
                btn!!.findViewById<TextView?>(ViewIds.item_name)?.setTextColor(
                    activity.getColor(if (isAvailable) ColorRes.color_primary_dark else ColorRes.color_primary_text_30percent)
                )

                btn!!.findViewById<IconFontTextView?>(ViewIds.item_icon)?.setTextColor(
                    activity.getColor(if (isAvailable) ColorRes.color_primary_dark else ColorRes.color_primary_text_30percent)
                )
            }
        }
    }

    /**
     * init comes after every property initializer, so buttonIds and the null container fields are
     * set before show runs; placed earlier, buttonIds would be unset when connectivity is applied
     * and the null initializers would wipe the new container. The menu is built here but only
     * becomes visible through showAtAnchor.
     */
    init {
        activity = ctx
        this.position = position
        this.dossier = dossierInfo
        // Inflated without a parent, so the container created in show supplies the layout.
        menuView = LayoutInflater.from(ctx).inflate(LayoutRes.group_context_menu, null)
        show()
    }
}
