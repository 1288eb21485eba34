/*
 * Lets the user pick a group for one or more dossier items, then moves them locally first and
 * syncs the change with the server through GroupManager. The confirm handler records each
 * dossier's old groups before moving, so a failed server call can put every dossier back where it
 * was. Connectivity callbacks and the confirm handler share syncInProgress and the confirm
 * button's enabled state, and both read selectGroupListAdapter, so setUpViews must run before the
 * first connectivity call. A successful sync toasts and dismisses the dialog; a failed one
 * restores local state and lets the user retry.
 */
package com.ralrerix.android.dossier.ui.fragment

import com.ralrerix.android.utils.toast.SafeToast
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.cache.GroupManager
import com.ralrerix.android.adapters.GroupListAdapter2
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.view.IconFontTextView
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.utils.NetworkChangeReceiver
import com.ralrerix.android.utils.ToastUtils

/**
 * Registers itself with the application as a connectivity listener so the buttons follow the
 * network state while the view exists.
 */
class SelectGroupDialogFragment : DialogFragment(), NetworkChangeReceiver.NetworkConnectivityListener {
    private lateinit var contentView: View
    private lateinit var ctx: DossierLibraryActivity
    private lateinit var dossierInfos: ArrayList<DossierItem>
    /**
     * When true, no previous group id is handed to the adapter and the add wording is used for all
     * messages.
     */
    private  var multipleDossiers = false
    private lateinit var selectGroupListAdapter: GroupListAdapter2
    /**
     * Set when a confirm starts and cleared only on failure; on success the dialog dismisses, so
     * the flag stays set and connectivity changes cannot re-enable confirm during or after a sync.
     */
    private var syncInProgress = false

    companion object {
        /**
         * Create the dialog only through this method: onCreateView reads ctx and dossierInfos,
         * which are set here, so only an instance built here shows a view.
         */
        fun newInstance(ctx: DossierLibraryActivity,
                        dossierInfos: ArrayList<DossierItem>,
                        multipleDossiers: Boolean) : SelectGroupDialogFragment {
            val dialogFragment = SelectGroupDialogFragment()
            dialogFragment.ctx = ctx
            dialogFragment.dossierInfos = dossierInfos
            dialogFragment.multipleDossiers = multipleDossiers
            return dialogFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // An instance the system restores was not built by newInstance: it dismisses itself.
        if (!this::ctx.isInitialized) {
            dismissAllowingStateLoss()
            return null
        }
        // Inflates with the host activity's context rather than the supplied inflater.
        contentView = LayoutInflater.from(ctx).inflate(R.layout.group_list_layout, container, false)
        setUpViews()
        return contentView
    }

    fun setUpViews() {
        val groupListView = contentView.findViewById<RecyclerView>(R.id.group_list)
        // Buttons
        val backButton = contentView.findViewById<IconFontTextView>(R.id.back_button)
        val addGroupButton = contentView.findViewById<IconFontTextView>(R.id.add_group)
        val confirmButton = contentView.findViewById<IconFontTextView>(R.id.confirm_button)

        // Messages
        val noGroupError = contentView.findViewById<View>(R.id.no_group_error)

        // Handed to NewGroupDialogFragment so the empty-list error can be hidden once a group is
        // created from there.
        val changeGroupListAvailability : (isAvailable: Boolean) -> Unit = { isAvailable: Boolean -> noGroupError!!.visibility = if (isAvailable) View.GONE else View.VISIBLE }

        // For a single dossier its first group id is passed as the previous group; this reads
        // element 0, so the list must not be empty when multipleDossiers is false.
        val previousGroupId = if (multipleDossiers) "" else dossierInfos.get(0).groupId
        selectGroupListAdapter = GroupListAdapter2(ctx, confirmButton!!, previousGroupId).apply {
            groupListView!!.layoutManager = LinearLayoutManager(ctx)
            groupListView!!.adapter = this
            changeGroupListAvailability(itemCount > 0)
        }

        backButton!!.setOnClickListener {
            dismiss()
        }

        addGroupButton!!.setOnClickListener {
            NewGroupDialogFragment.createFragment(ctx, selectGroupListAdapter, changeGroupListAvailability, null).show(ctx.supportFragmentManager, "NewGroupDialog")
        }

        // Stays disabled until the connectivity check at the end of setUpViews decides whether to
        // enable it.
        confirmButton!!.isEnabled = false
        confirmButton!!.setOnClickListener {
            // Disabling the button and setting the flag first stops a second tap or a connectivity
            // callback from starting another sync while this one runs.
            confirmButton!!.isEnabled = false
            syncInProgress = true
            val selectedGroupInfo = selectGroupListAdapter.getSelectedGroup()
            val selectedGroupId = selectedGroupInfo.id
            // A single dossier that already has a group gets the move wording; a single ungrouped
            // dossier, or several dossiers, get the add wording.
            val addToGroupMessageId = if (!multipleDossiers) {
                if (dossierInfos[0].hasGroupId()) {
                    R.string.CONFIRM_MOVE_TO_GROUP
                } else {
                    R.string.CONFIRM_ADD_TO_GROUP
                }
            } else {
                R.string.CONFIRM_ADD_TO_GROUP
            }
            val successMessage = ctx.getString(addToGroupMessageId, selectedGroupInfo.name)
            val errorMessageId = if (!multipleDossiers) {
                if (dossierInfos[0].hasGroupId()) {
                    R.string.FAIL_TO_MOVE_TO_GROUP_MESSAGE
                } else {
                    R.string.FAIL_TO_ADD_TO_GROUP_MESSAGE
                }
            } else {
                R.string.FAIL_TO_ADD_TO_GROUP_MESSAGE
            }
            val errorMessage = ctx.getString(errorMessageId, selectedGroupInfo.name)
            // Both maps are keyed by old group id and keep insertion order; e.g. a dossier with
            // objectID o1, projectID p1 in groups A and B yields A to [dossier], B to [dossier]
            // and A to ["o1_p1"], B to ["o1_p1"].
            val oldGroupToDossiers = linkedMapOf<String, ArrayList<DossierItem>>()
            val oldGroupToKeys = linkedMapOf<String, ArrayList<String>>()

            // Move to local.
            for (dossier in dossierInfos) {
                if (dossier.hasGroupId()) {
                    val key = "${dossier.objectID}_${dossier.projectID}"
                    for (groupId in dossier.groupIds) {
                        if (oldGroupToDossiers.contains(groupId)) {
                            oldGroupToDossiers[groupId]?.add(dossier)
                        } else {
                            oldGroupToDossiers.put(groupId, arrayListOf(dossier))
                        }
                        if (oldGroupToKeys.contains(groupId)) {
                            oldGroupToKeys[groupId]?.add(key)
                        } else {
                            oldGroupToKeys.put(groupId, arrayListOf(key))
                        }
                    }
                }
                // Runs for every dossier, grouped or not, so all of them end up in the selected
                // group locally.
                GroupManager.moveDossierToGroup(dossier, selectedGroupId)
            }
            // Refreshes before the server answers, so the list shows the move right away.
            ctx.recyclerFragment.refreshDossiers()

            // Sync with server.
            GroupManager.addDossiersToGroup(selectedGroupId, dossierInfos, oldGroupToKeys, object : GroupManager.Listener {
                override fun onSuccess() {
                    // The toast and dismiss run only while the activity is not finishing;
                    // dismissAllowingStateLoss tolerates a callback arriving after state was
                    // saved.
                    UiThread.runOnUiThreadIf (!ctx.isFinishing, {
                        SafeToast.makeText(ctx, successMessage, Toast.LENGTH_SHORT).show()
                        dismissAllowingStateLoss()
                    })
                }

                // Order matters: each dossier is first removed from its group, then re-added to
                // every old group recorded in oldGroupToDossiers, so dossiers that had no group
                // end up ungrouped.
                override fun onFailure() {
                    // Move back to local.
                    for (dossier in dossierInfos) {
                        GroupManager.removeFromGroup(dossier)
                    }
                    for (entry in oldGroupToDossiers) {
                        for (dossier in entry.value) {
                            GroupManager.moveDossierToGroup(dossier, entry.key)
                        }
                    }
                    // The refresh, the toast and the reset of the flag happen on the UI thread;
                    // the button is re-enabled here without checking connectivity, so a retry is
                    // possible.
                    UiThread.runOnUiThreadIf (!ctx.isFinishing, Runnable {
                        ctx.getRecyclerFragment().refreshDossiers()
                        SafeToast.makeText(ctx, errorMessage, Toast.LENGTH_SHORT).show()
                        syncInProgress = false
                        confirmButton!!.setEnabled(true)
                    })
                }
            })
        }

        // Paired with removeNetworkListener in onDestroyView. The immediate call applies the
        // current network state, which can re-enable the confirm button disabled below.
        MstrApplication.getInstance().addNetworkListener(this)
        onNetworkConnectivityChanged(MstrApplication.getInstance().isNetworkReachable())
    }

    /**
     * Removing the listener here keeps connectivity callbacks from reaching a destroyed view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        MstrApplication.getInstance().removeNetworkListener(this)
    }

    override fun onStart() {
        super.onStart()
        // dialog is null when the fragment is not shown as a dialog, so no window settings apply
        // then, nor to a restored instance, which dismisses itself.
        if(dialog != null && this::ctx.isInitialized) {
            val dialogWidth: Int
            val dialogHeight: Int
            // Tablets get a fixed dialog size from dimension resources; phones fill the screen.
            if(MstrApplication.getInstance().isTablet) {
                dialogWidth = ctx.resources.getDimension(R.dimen.select_group_dialog_width).toInt()
                dialogHeight = ctx.resources.getDimension(R.dimen.select_group_dialog_height).toInt()
            } else {
                dialogWidth = WindowManager.LayoutParams.MATCH_PARENT
                dialogHeight = WindowManager.LayoutParams.MATCH_PARENT
            }
            dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            dialog!!.window?.setLayout(dialogWidth, dialogHeight)
            dialog!!.window?.setGravity(Gravity.CENTER)
            // Touching outside the dialog does not cancel it, so it closes only through back,
            // dismissal on success, or the system.
            dialog!!.setCanceledOnTouchOutside(false)
        }
    }

    override fun onNetworkConnectivityChanged(isConnected: Boolean) {
        // The offline indicator is toggled only on phones, and only when the layout contains it.
        val offlineIndicator = contentView.findViewById<View>(R.id.dossier_offline_indicator)
        if (!MstrApplication.getInstance().isTablet) {
            if(offlineIndicator != null) {
                offlineIndicator.visibility = if (isConnected) View.GONE else View.VISIBLE
            }
        }

        val addGroupButton = contentView.findViewById<IconFontTextView>(R.id.add_group)
        // Creating a group needs a connection, so the add button tracks the network state
        // directly.
        addGroupButton!!.isEnabled = isConnected

        val confirmButton = contentView.findViewById<IconFontTextView>(R.id.confirm_button)
        // Confirm needs a connection, a selectable group in the adapter and no sync in flight.
        confirmButton!!.isEnabled = isConnected && selectGroupListAdapter.isSelectable && !syncInProgress
    }
}
