/*
 * Switches the library screen's error and permission panels, posting each change to the UI thread
 * through UiThread.runOnUiThread. The four permission prompts share one panel.
 * updatePermissionView sets the panel's visibility and description, and bindSendRequestButton
 * replaces the send-request listener, so the last prompt shown decides what the button does. Two
 * prompts ask for a privilege for the project in the home document URL. The other two ask for run
 * privilege for the open dossier or the home screen object, and differ only in the final flag.
 */
package com.ralrerix.android.groups.dialog

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.model.DossierLink
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.utils.ErrorEmailHelper
import com.ralrerix.android.utils.RestrictedFeature

class LibraryDialogHelper(private val dossierLibraryActivity: DossierLibraryActivity) {

    /**
     * Toggles the item-not-found view; it doesn't touch the permission panel.
     */
    fun showItemNotFound(visible: Boolean) {
        UiThread.runOnUiThread {
            dossierLibraryActivity.setViewVisible(ViewIds.home_screen_item_not_found, visible)
        }
    }

    /**
     * Uses the same description as showPrivilegeTwoInfo but requests a general privilege instead
     * of run privilege.
     */
    fun showPrivilegeRequest(visible: Boolean) {
        UiThread.runOnUiThread {
            val text: String = dossierLibraryActivity.getString(StringResourceIds.AUTHENTICATION_NEED_PRIVILEGE_2)
            updatePermissionView(visible, text)

            bindSendRequestButton(View.OnClickListener {
                // A home URL that DossierLink.parse can't read leaves projectId null, and that
                // null is passed on as is.
                val projectId = DossierLink.parse(MstrApplication.getInstance().appConfig.getHomeDocumentUrl())?.let { dossier ->
                    dossier.projectId
                }
                // The empty string and -1 are fixed arguments, the same as in showUseMobilePrompt.
                ErrorEmailHelper.requestPrivilege(dossierLibraryActivity,
                                                  dossierLibraryActivity.getString(StringResourceIds.NEED_PERMISSION),
                                                  projectId, "", -1) })
        }
    }

    /**
     * Even with visible false, the text and listener are rebound, so hiding also resets the
     * button.
     */
    fun showPrivilegeOneInfo(visible: Boolean) {
        UiThread.runOnUiThread {
            val text: String = dossierLibraryActivity.getString(StringResourceIds.AUTHENTICATION_NEED_PRIVILEGE_1)
            updatePermissionView(visible, text)

            bindSendRequestButton(View.OnClickListener {
                // The open dossier is preferred; the home screen object fills in only when none is
                // open.
                var dossier: DossierItem? = DossierWebFragment.currentDossier
                if (dossier == null) {
                    val config = MstrApplication.getInstance().appConfig
                    dossier = config.homeScreenObject
                }
                var dossierID: String? = null
                var projectName: String? = null
                // With neither dossier available, both values stay null and the request is still
                // sent.
                if (dossier != null) {
                    dossierID = dossier.projectID
                    val project = dossier.projectObject
                    if (project != null) {
                        projectName = project.projectName
                    }
                }
                // Apart from the description text, false here is the one difference from
                // showPrivilegeTwoInfo's handler.
                ErrorEmailHelper.requestRunPrivilege(dossierLibraryActivity, dossierID, projectName, false)
            })
        }
    }

    fun showPrivilegeTwoInfo(visible: Boolean) {
        UiThread.runOnUiThread {
            val text: String = dossierLibraryActivity.getString(StringResourceIds.AUTHENTICATION_NEED_PRIVILEGE_2)
            updatePermissionView(visible, text)

            bindSendRequestButton(View.OnClickListener {
                var dossier: DossierItem? = DossierWebFragment.currentDossier
                if (dossier == null) {
                    val config = MstrApplication.getInstance().appConfig
                    dossier = config.homeScreenObject
                }
                var dossierID: String? = null
                var projectName: String? = null
                if (dossier != null) {
                    dossierID = dossier.projectID
                    val project = dossier.projectObject
                    if (project != null) {
                        projectName = project.projectName
                    }
                }
                ErrorEmailHelper.requestRunPrivilege(dossierLibraryActivity,
                                                     dossierID,
                                                     projectName, true)
            })
        }
    }

    /**
     * Shows the use-mobile message but binds the same general privilege request as
     * showPrivilegeRequest.
     */
    fun showUseMobilePrompt(visible: Boolean) {
        UiThread.runOnUiThread {
            val text: String = dossierLibraryActivity.getString(StringResourceIds.AUTHENTICATION_USE_MOBILE)
            updatePermissionView(visible, text)

            bindSendRequestButton(View.OnClickListener {
                val projectId = DossierLink.parse(MstrApplication.getInstance().appConfig.getHomeDocumentUrl())?.let { dossier ->
                    dossier.projectId
                }
                ErrorEmailHelper.requestPrivilege(dossierLibraryActivity,
                                                  dossierLibraryActivity.getString(StringResourceIds.NEED_PERMISSION),
                                                  projectId, "", -1)
            })
        }
    }

    /**
     * Has no visible argument, so this only shows the timed-out layout; nothing here hides it
     * again.
     */
    fun showConnectionTimedOut() {
        UiThread.runOnUiThread {
            dossierLibraryActivity.setViewVisible(ViewIds.connection_timed_out_layout, true)
        }
    }

    fun showServerError(visible: Boolean) {
        UiThread.runOnUiThread {
            dossierLibraryActivity.setViewVisible(ViewIds.dossier_fullscreen_server_error, visible)
        }
    }

    /**
     * The description view is looked up on each call, and a missing view is skipped through the
     * safe call.
     */
    private fun updatePermissionView(visible: Boolean, message: String?) {
        dossierLibraryActivity.setViewVisible(ViewIds.dossier_library_permission, visible)
        val privilegeTview = dossierLibraryActivity.findViewById<TextView>(ViewIds.tv_permission_description)
        privilegeTview?.text = message
    }

    /**
     * Process mode is checked on every bind, so the button follows the current Email feature
     * state.
     */
    private fun bindSendRequestButton(listener: View.OnClickListener) {
        val sendRequestButton = dossierLibraryActivity.findViewById<Button>(ViewIds.btn_send_request)
        // The request button is only shown when e-mail is available
        sendRequestButton?.visibility =
            if (MstrApplication.getInstance().getProcessMode().isFeatureEnabled(RestrictedFeature.Email)) View.VISIBLE else View.GONE
        // setOnClickListener replaces the previous listener rather than adding one.
        sendRequestButton?.setOnClickListener(listener)
    }
}
