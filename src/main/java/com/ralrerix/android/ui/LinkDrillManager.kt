/*
 * Keeps the link-drill path as a stack of entries and drives navigation forward to link targets
 * and back to earlier sources. Forward drilling checks the request and may first wait for a prompt
 * response through LinkDrillResponseHandler. It then pushes a source entry if the stack is empty,
 * plus a target entry, and opens the target through a parsed DossierLink that reports back to this
 * object. Drilling back takes the entry below the top, pops the top, builds a URL for that entry
 * and restarts the matching activity or fragment. Listener callbacks patch the top entry, and all
 * of this state lives in one shared singleton.
 */
package com.ralrerix.android.ui

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.google.common.collect.ImmutableMap
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.adapters.DossierLibraryAdapter
import com.ralrerix.android.document.DossierLink as RWLinkParameter
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.model.DossierLink
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.fragment.DossierWebFragment
import com.ralrerix.android.infrastructure.InfrastructureException
import com.ralrerix.android.network.SubmitTransactions
import com.ralrerix.android.resources.DrawableIds
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.ui.activity.DocumentViewerActivity
import com.ralrerix.android.ui.controller.Commander
import com.ralrerix.android.ui.dialog.DialogFactory
import com.ralrerix.android.ui.dialog.ImageDialogFragment
import com.ralrerix.android.utils.logging.MSTRLogFeature
import com.ralrerix.android.utils.logging.MSTRLogInclude
import com.ralrerix.android.utils.logging.MstrLog
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.Stack
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The bottom of linkPath is the first source and the top is the target currently shown; within
 * this object entries are pushed only by pushLinkEntry and pushSourceAndTarget.
 */
@MSTRLogInclude(tag = MSTRLogFeature.LinkDrill)
object LinkDrillManager : DossierLink.DossierLinkListener, PageKeyListener, ActivityListener {
    /**
     * Public and mutable; linkPathSize and buildEntryUrl read its size, so pushes or pops from
     * outside change which URL form is built.
     */
    val linkPath = Stack<LinkPathEntry>()
    /**
     * Master switch read by isLinkDrillAllowed and isLinkDrillEnabled.
     */
    private var enabled = true
    val linkPathSize: Int get() = linkPath.size

    val linkPathJson: String
        get() {
            // Produces a JSON array with at most one object, describing the top entry with a fixed
            // selectorMode of NONE and isNewWindow false; with an empty stack the result is "[]".
            val jsonArray = JSONArray()
            peekLinkEntry()?.let {
                jsonArray.put(0, JSONObject().apply {
                    put("projectId", it.dossierInfo?.projectID)
                    put("oid", it.dossierInfo?.targetID)
                    put("isNewWindow", false)
                    put("linkingInfo", JSONObject().apply {
                        put("selectorMode", "NONE")
                        put("sourceInstanceId", it.sourceInstanceId)
                    })
                })
            }

            return jsonArray.toString()
        }

    /**
     * Weak references let the singleton reach the last attached DocumentViewerActivity and the
     * no-connection dialog without keeping either alive after the system destroys it.
     */
    private var documentViewerRef: WeakReference<DocumentViewerActivity>? = null
    private var dialogRef: WeakReference<ImageDialogFragment>? = null

    private fun hideDocumentViewer() {
        // Does nothing when no DocumentViewerActivity was attached or the referenced one has been
        // garbage collected.
        documentViewerRef?.get()?.updateView(true)
    }

    private fun peekLinkEntry(): LinkPathEntry? {
        // Stack.peek throws EmptyStackException on an empty stack, so callers use this
        // null-returning form instead.
        return if (linkPath.isNotEmpty()) linkPath.peek() else null
    }

    /**
     * Joins entry names bottom to top with "->", falling back to the target id when a name is null
     * or empty; for an entry named "Sales" and an unnamed one with id "D7" the result is
     * "Sales->D7".
     */
    private fun buildLinkPath() = buildString { linkPath.forEachIndexed { index, entry ->
        val item = entry.dossierInfo
        append(if (item?.name.isNullOrEmpty()) item?.targetID else item?.name)
        if (index + 1 < linkPath.size) append("->")
    }}

    /**
     * Returns false instead of throwing when the stack is empty; otherwise it pops and returns
     * true, since stored entries are non-null.
     */
    private fun popLinkEntry() = linkPath.isNotEmpty() && linkPath.pop() != null

    // Clear pending page key
    fun clearPendingPageKeys() = if (linkPath.isNotEmpty()) {
        // A null pendingPageKey stops LinkPathEntry's rwLinkParameter getter from overwriting the
        // parameter's reusableMessageID.
        linkPath.forEach { it.pendingPageKey = null }
    } else Unit

    fun dismissNoConnectionDialog() {
        // dismissAllowingStateLoss lets the dialog close even after the host activity has saved
        // its state; the reference is dropped either way.
        dialogRef?.get()?.dismissAllowingStateLoss()
        dialogRef = null
    }

    // Clear the link path and hide the document viewer
    fun reset() {
        clearLinkPath()
        hideDocumentViewer()
    }

    /**
     * Returns true for the three cross-type cases handled below, and false when a guard fails, no
     * previous entry exists, or both items can be viewed.
     */
    @MSTRLogInclude(tag = MSTRLogFeature.PressBack)
    fun drillBackToSource(activity: AppCompatActivity?, dossierItem: DossierItem?): Boolean {
        if (!isLinkDrillAllowed || dossierItem == null || activity == null || activity.isFinishing) {
            return false
        }

        // The lookup must run before the pop because it compares the ids against the current top.
        val findPreviousLinkEntry = findPreviousLinkEntry(dossierItem.projectID, dossierItem.targetID)
        val dossierItemFromLinkEntry = findPreviousLinkEntry?.dossierInfo
        // The top entry is popped even when no previous entry was found, so a back press whose
        // item does not match the top still shortens the path.
        popLinkEntry()
        if (dossierItemFromLinkEntry == null) {
            return false
        }

        val pageKey = findPreviousLinkEntry?.pageKey
        // Built after the pop so buildEntryUrl sees the reduced size: back at a single entry it
        // builds a library execute URL, otherwise it rebuilds the stored link URL.
        val entryUrl = buildEntryUrl(findPreviousLinkEntry)
        val sourceDossierOnline = dossierItem.canBeViewed()
        val targetDossierOnline = dossierItemFromLinkEntry.canBeViewed()

        // canBeViewed splits the cases: true on the source and false on the target goes to
        // DossierLibraryActivity, the reverse goes to DocumentViewerActivity, false on both
        // reopens a dossier fragment, and true on both falls through to return false.
        val backToDossierFromRSD = sourceDossierOnline && !targetDossierOnline
        val backToRSDFromDossier = !sourceDossierOnline && targetDossierOnline
        val dossierToDossier = !sourceDossierOnline && !targetDossierOnline
        if (backToDossierFromRSD || backToRSDFromDossier) {
            val logTag = if (backToDossierFromRSD) "Press Back from RSD \"%s\" to Dossier \"%s\" " else "Press Back from Dossier \"%s\" to RSD \"%s\" "
            MstrLog.info(String.format(logTag, dossierItem.name, dossierItemFromLinkEntry.name))

            val activityClass = if (backToDossierFromRSD) DossierLibraryActivity::class.java else DocumentViewerActivity::class.java
            val intent = Intent(activity, activityClass).apply {
                putExtra("executeUrl", entryUrl)

                if (!TextUtils.isEmpty(pageKey)) {
                    putExtra("currentPageKey", pageKey)
                }
                putExtra("dossierInfo", dossierItemFromLinkEntry)
                putExtra("link_drill_back", true)
                // The cast selects the Serializable overload of putExtra for the stored link
                // parameter.
                putExtra("RWLinkParameter", findPreviousLinkEntry?.rwLinkParameter as java.io.Serializable?)
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }

            // The entering screen gets no animation and the leaving one slides out to the right;
            // the transition is set both through the options bundle and through
            // overridePendingTransition.
            val activityOptionsBundle = ActivityOptions.makeCustomAnimation(activity, 0, android.R.anim.slide_out_right).toBundle()
            activity.startActivity(intent, activityOptionsBundle)
            activity.overridePendingTransition(0, android.R.anim.slide_out_right)

            if (backToRSDFromDossier) {
                // When leaving a dossier for a document, the dossier fragment still in this
                // activity is asked to release its resources when destroyed.
                DossierWebFragment.findDossierFragment(activity.supportFragmentManager)?.releaseOnDestroy()
            }

            return true
        } else if (dossierToDossier) {
            MstrLog.info(String.format("Press Back from Dossier \"%s\" to Dossier \"%s\" ", dossierItem.name, dossierItemFromLinkEntry.name))
            // The fragment is opened only in DossierLibraryActivity; from any other activity the
            // method still returns true without navigating.
            if (activity is DossierLibraryActivity) {
                DossierWebFragment.openDossierFragment(activity.supportFragmentManager, entryUrl, dossierItemFromLinkEntry, findPreviousLinkEntry?.rwLinkParameter, pageKey, false, true)
            }
            return true
        }

        return false
    }

    fun onBackPressed() {
        // If the home screen object can be viewed, the path is cleared but the viewer stays while
        // collaborating; otherwise, including when no application instance exists, reset hides the
        // viewer unconditionally.
        if (MstrApplication.getInstance() != null) {
            val appConfig = MstrApplication.getInstance().appConfig
            if (appConfig.homeScreenObject?.canBeViewed() == true) {
                clearAndHideViewer()
                return
            }
        }
        reset()
    }

    fun clearAndHideViewer() {
        clearLinkPath()
        // The path is already cleared at this point; only hiding the viewer is skipped while it is
        // collaborating.
        documentViewerRef?.get()?.takeIf { it.isCollaborating }?.run { return }
        hideDocumentViewer()
    }

    /**
     * Requires the enabled flag, a ready app and a non-null, logged-in server.
     */
    val isLinkDrillAllowed: Boolean get() = MstrApplication.getInstance().serverInfo.let { enabled && Commander.isAppReady() && !(it == null || !it.isLoggedIn) }
    val isLinkDrillEnabled: Boolean get() = enabled

    /**
     * Stacks the source (only when the path is empty) and a target built from the link parameter;
     * shouldPush, which startLinkDrill passes as the source's canBeViewed, sets the target item's
     * type to 55.
     */
    private fun pushLinkEntry(dossierItem: DossierItem, pageKey: String?, rwLinkParameter: RWLinkParameter, shouldPush: Boolean) {
        // Create an entry for the source when the link path is empty
        if (peekLinkEntry() == null) {
            LinkPathEntry(dossierItem).apply {
                this.pageKey = pageKey
                linkPath.push(this)
            }
        }

        // peek cannot throw here because the previous step guarantees at least one entry; the top
        // is the source of this drill.
        linkPath.peek().apply {
            // When the source cannot be viewed and the current dossier controller reports a page
            // key, that key is stored as the source's pendingPageKey, which the entry's
            // rwLinkParameter getter then copies into reusableMessageID.
            if (!dossierItem.canBeViewed() && !TextUtils.isEmpty(DossierWebFragment.currentDossierController.pageState.currentPageKey)) {
                pendingPageKey = DossierWebFragment.currentDossierController.pageState.currentPageKey
            }
        }

        DossierItem().apply {
            projectID = rwLinkParameter.projectId
            targetID = rwLinkParameter.did
            // A link parameter without a project id inherits the source item's project.
            if (TextUtils.isEmpty(projectID)) {
                projectID = dossierItem.projectID
            }

            if (shouldPush) {
                type = 55
            }

            LinkPathEntry(this).apply {
                // The link's message id becomes the target's sourceInstanceId, which linkPathJson
                // later reports.
                sourceInstanceId = rwLinkParameter.messageID
                this.rwLinkParameter = rwLinkParameter
                this.pageKey = rwLinkParameter.targetPageKey
                linkPath.push(this)
            }

            MstrLog.info(String.format("Link drill open target: \"%s\", complete linking path: \"%s\"", targetID, buildLinkPath()))
        }
    }

    private fun startLinkDrill(dossierItem: DossierItem, pageKey: String?, rwLinkParameter: RWLinkParameter, documentHost: Commander.DocumentHost?, activity: AppCompatActivity) {
        // If the URL cannot be parsed, nothing is pushed or opened.
        val dossierLink = DossierLink.parse(buildDossierUrl(rwLinkParameter.linkURL, rwLinkParameter.projectId, rwLinkParameter.did, rwLinkParameter.messageID, rwLinkParameter.getSelectorMode())) ?: return
        dossierLink.setListener(LinkDrillManager)
        // The entry is pushed before the offline check, so an offline viewable source hands the
        // drill to the host with the path already extended.
        pushLinkEntry(dossierItem, pageKey, rwLinkParameter, dossierItem.canBeViewed())

        val sourceDossierIsOnline = dossierItem.canBeViewed()
        if (sourceDossierIsOnline && !MstrApplication.getInstance().isNetworkReachable && documentHost != null) {
            documentHost.onLinkDrill(rwLinkParameter)
            return
        }
        // These parameters travel with the open call; currentPageKey is the target page from the
        // link, not the pageKey argument.
        val dossierParams = HashMap<String, Any?>()
        dossierParams["RWLinkParameter"] = rwLinkParameter
        dossierParams["link_drill"] = true
        dossierParams["currentPageKey"] = rwLinkParameter.targetPageKey
        dossierLink.open(activity, MstrApplication.getInstance().serverInfo, dossierParams, false)
    }

    /**
     * Matches only the top entry: for a stack [A, B] and the ids of B the result is A, while the
     * ids of A, a single entry or empty ids give null.
     */
    private fun findPreviousLinkEntry(projectId: String?, did: String?): LinkPathEntry? {
        if (projectId.isNullOrEmpty() || did.isNullOrEmpty()) {
            return null
        }

        peekLinkEntry()?.let {
            val dossierInfo = it.dossierInfo
            val size = linkPath.size

            if (projectId == dossierInfo?.projectID && did == it.dossierInfo?.targetID && size >= 2) {
                return linkPath[size - 2]
            }
        }

        return null
    }

    /**
     * Push DossierItem objects for Dossier we open by link drilling
     * @param sourceInfo source dossier
     * @param targetInfo target loaded dossier
     */
    fun pushSourceAndTarget(sourceInfo: DossierItem, targetInfo: DossierItem) {
        // Unlike pushLinkEntry, no page keys or link parameter are recorded, so entries pushed
        // here keep a freshly constructed RWLinkParameter.
        if (peekLinkEntry() == null) {
            val sourceLinkPathEntry = LinkPathEntry(sourceInfo)
            linkPath.push(sourceLinkPathEntry)
        }

        val targetLinkPathEntry = LinkPathEntry(targetInfo)
        // The source's instance id ties the target to the source instance in linkPathJson.
        targetLinkPathEntry.sourceInstanceId = sourceInfo.instanceId
        linkPath.push(targetLinkPathEntry)

        val logMessage = String.format("Link drill open target: \"%s\", complete linking path: \"%s\"", targetInfo.targetID, buildLinkPath())
        MstrLog.info(logMessage)
    }

    /**
     * Pops the last linkPath entry if it matches the given ids.
     * @return true if the entry was popped. Otherwise, returns false.
     */
    fun popIfMatches(projectId: String?, targetId: String?): Boolean {
        if (!TextUtils.isEmpty(projectId) && !TextUtils.isEmpty(targetId)) {
            peekLinkEntry()?.dossierInfo?.let {
                // Matching uses endsWith, so ids carrying a prefix still match; for example a
                // targetId of "x/D1" matches a stored "D1".
                if (projectId?.endsWith(it.projectID) == true && targetId?.endsWith(it.targetID) == true) {
                    return popLinkEntry()
                }
            }
        }

        return false
    }

    fun clearLinkPath() {
        if (linkPath.isNotEmpty()) {
            linkPath.clear()
        }
    }

    override fun onPageKeyUpdated(projectId: String?, dossierId: String?, pageKey: String) {
        // Only the top entry is updated, and only when both ids equal its own; Kotlin's nullable
        // equals treats two nulls as equal.
        val dossierInfo = peekLinkEntry()?.dossierInfo
        if (dossierInfo?.targetID.equals(dossierId) && dossierInfo?.projectID.equals(projectId)) {
            peekLinkEntry()?.pageKey = pageKey
        }
    }

    override fun onLinkResolved(serverId: String, projectId: String, baseId: String, dossierInfo: DossierItem) {
        // A resolved item replaces the top entry's info only if project and base id match it; the
        // server id is not compared.
        val originalInfo = peekLinkEntry()?.dossierInfo ?: return
        if (projectId != originalInfo.projectID || baseId != originalInfo.targetID) {
            return
        }

        peekLinkEntry()?.dossierInfo = dossierInfo
    }

    /**
     * Only DocumentViewerActivity instances are kept; attaching any other activity leaves the
     * earlier reference in place.
     */
    override fun onActivityAttached(activity: Activity) {
        (activity as? DocumentViewerActivity)?.run { documentViewerRef = WeakReference(this) }
    }

    /**
     * Project-type targets are pushed and applied through the view host at once; other targets are
     * pushed only after their URL parses, then opened with parameters that force execution and
     * pass prompts.
     */
    fun linkDrillWithManipulation(sourceInfo: DossierItem, dossier: DossierItem?, openInNewWindow: Boolean, openAsEmbedded: Boolean, manipulationHelper: Commander.ViewHost?, activity: AppCompatActivity?) {
        if (dossier == null || manipulationHelper == null) {
            return
        }

        if (dossier.isProject) {
            pushSourceAndTarget(sourceInfo, dossier)
            manipulationHelper.applyDossierTarget(openInNewWindow, openAsEmbedded, dossier.targetID, dossier.type)
        } else {
            DossierLink.parse(buildDossierUrl(null, dossier.projectID, dossier.targetID, sourceInfo.instanceId))?.let { dossierLink ->
                pushSourceAndTarget(sourceInfo, dossier)
                dossierLink.setListener(LinkDrillManager)
                // ImmutableMap rejects null values; manipulationHelper was checked to be non-null
                // above.
                val dossierParams = ImmutableMap.of("manipulationHelper", manipulationHelper, "link_drill", true, "passPrompt", true, "forceExecute", true)
                dossierLink.open(activity, MstrApplication.getInstance().serverInfo, dossierParams, false)
            }
        }
    }

    /**
     * Order matters: guards first, then the offline check for sources that cannot be viewed, then
     * filling the project id and source on the link parameter, and finally either a prompt request
     * or an immediate drill.
     */
    fun drillToTarget(dossierItem: DossierItem?, pageKey: String?, rwLinkParameter: RWLinkParameter?, documentHost: Commander.DocumentHost?, activity: AppCompatActivity?) {
        if (!isLinkDrillAllowed || dossierItem == null || rwLinkParameter == null) {
            return
        }

        if (activity == null || activity.isFinishing) {
            return
        }

        // Only sources that cannot be viewed need the network here; viewable sources without
        // network are passed to the host later in startLinkDrill.
        if (!dossierItem.canBeViewed() && !MstrApplication.getInstance().isNetworkReachable) {
            showNoConnectionDialog(activity)
            return
        }

        if (rwLinkParameter.projectId.isNullOrEmpty()) {
            rwLinkParameter.setProjectId(dossierItem.projectID)
        }

        // Records the source ids and its canBeViewed flag on the link parameter before any URL is
        // built.
        rwLinkParameter.setSource(dossierItem.projectID, dossierItem.targetID, dossierItem.canBeViewed())

        // Without a message id, request it from the host first and drill once the response arrives
        if (rwLinkParameter.messageID.isNullOrEmpty() && documentHost != null && MstrApplication.getInstance().isNetworkReachable) {
            documentHost.requestPrompts(LinkDrillResponseHandler(documentHost, rwLinkParameter, dossierItem, pageKey, activity))
        } else {
            // prepareLinkDrill runs before every drill start, both here and in
            // LinkDrillResponseHandler.
            documentHost?.prepareLinkDrill()
            startLinkDrill(dossierItem, pageKey, rwLinkParameter, documentHost, activity)
        }
    }

    /**
     * Finishes a drill that waited for prompts: on success it adopts the host's message id, and on
     * failure it shows an error dialog built from the response.
     */
    class LinkDrillResponseHandler(private val host: Commander.DocumentHost,
                                   private val link: RWLinkParameter,
                                   private val dossierItem: DossierItem,
                                   private val pageKey: String?,
                                   private val activity: AppCompatActivity) : SubmitTransactions.ResponseListener {
        override fun returnResponse(response: String, success: Boolean) {
            if (success) {
                host.prepareLinkDrill()
                // The message id must be set, and copied into the link answers, before
                // startLinkDrill builds the target URL from it.
                link.setMessageID(host.messageId)
                link.updateMessageIdInLinkAnswers()
                LinkDrillManager.startLinkDrill(dossierItem, pageKey, link, host, activity)
            } else {
                // A response of {"status":503,"code":12,"message":"down"} gives errorCode 503 and
                // message "down"; a non-JSON response is shown as-is with code 0.
                val isNetworkConnectionError = InfrastructureException.hasConnectException(response)
                var errorCode = 0
                var httpStatusCode = 0
                var errorMessage = response
                if (!TextUtils.isEmpty(response)) {
                    try {
                        val jsonObject = JSONObject(response)
                        if (!isNetworkConnectionError) {
                            // Connection errors keep the raw response as the message.
                            errorMessage = jsonObject.optString("message")
                        }

                        httpStatusCode = jsonObject.optInt("status")
                        errorCode = jsonObject.optInt("code")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                // Gateway and connection errors report the HTTP status instead of the error code
                errorCode = if (httpStatusCode != 502 && httpStatusCode != 503 && !isNetworkConnectionError) {
                    errorCode
                } else {
                    httpStatusCode
                }

                host.showErrorDialog(errorMessage, errorCode, true, false)
            }
        }

        override fun reportProgress(bytesTransferred: Int) {}
    }

    // Builds a dossier url carrying linking info. The url is returned as is when it already
    // carries linking info for the same project, or when no dossier id is given.
    fun buildDossierUrl(url: String?, projectId: String?, dossierId: String?, sourceInstanceId: String?, selectorMode: Int? = 0): String? {
        val dossierLink = DossierLink.parse(url)
        // True only when the url parses and a non-empty projectId differs from the url's own
        // project; in that case the url is always rebuilt.
        val projectIdIsNotBlank = !(dossierLink == null || TextUtils.isEmpty(projectId)) && !TextUtils.equals(projectId, dossierLink.projectId)
        if (!projectIdIsNotBlank && ((url != null && (url.startsWith("http://") || url.startsWith("https://")) && url.contains("linkingInfo")) || TextUtils.isEmpty(dossierId))) {
            return url
        }

        val serverConnection = MstrApplication.getInstance().serverInfo
        val sb = StringBuilder(serverConnection.serverKey).append("/")
        // An empty projectId falls back to the top entry's project; if neither is available, null
        // is returned.
        val projectIdNew = if (TextUtils.isEmpty(projectId)) peekLinkEntry()?.dossierInfo?.projectID else projectId
        if (TextUtils.isEmpty(projectIdNew) || TextUtils.isEmpty(dossierId)) {
            return null
        }

        sb.append("app").append("/").append(projectIdNew).append("/").append(dossierId)
        val linkingInfo = JSONObject().apply {
            put("sourceInstanceId", sourceInstanceId)
            // A null or zero selector mode becomes "NONE"; any other value is written as its
            // number, for example 2 becomes "2".
            put("selectorMode", if (selectorMode == null || selectorMode == 0) "NONE" else selectorMode.toString())
        }

        return sb.append("?linkingInfo=").append(linkingInfo.toString()).toString()
    }

    fun showNoConnectionDialog(context: FragmentActivity) {
        // The previous dialog is dismissed first, so only one no-connection dialog is tracked.
        dismissNoConnectionDialog()
        dialogRef = WeakReference(
            DialogFactory.showDialog(context,
                    context.getString(StringResourceIds.NO_CONNECTION),
                    context.getString(StringResourceIds.CHECK_NETWORK_AND_REFRESH),
                    context.getDrawable(DrawableIds.no_connection),
                    context.getString(StringResourceIds.OK), "", null, null, null)
        )
    }

    // Build url for link entry
    fun buildEntryUrl(linkEntry: LinkPathEntry?): String? {
        if (linkEntry == null) {
            return null
        }
        // A size of one means the path is back at its original source, which is opened through the
        // library execute URL rather than a link URL.
        return if (linkPathSize == 1) {
            DossierLibraryAdapter.buildExecuteUrl(null, linkEntry.dossierInfo, false)
        } else {
            linkEntry.rwLinkParameter.let { buildDossierUrl(it.linkURL, it.projectId, it.did, it.messageID, it.getSelectorMode()) }
        }
    }

    /**
     * Errors reported by DossierLink are ignored.
     */
    override fun onError(exception: InfrastructureException?) {}
}
