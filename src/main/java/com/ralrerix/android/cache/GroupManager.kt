/*
 * Routes group and favorite operations for the current library. Local reads and edits go straight
 * to the library's DossierManager. Server actions each build a request, attach a callback that
 * reports through Listener, and run it in parallel. The edit, add and favorite callbacks write the
 * library cache to disk on success. Group creation stores the group locally only after the
 * server's JSON reply is parsed. setFavorite changes local state and reloads the fragment before
 * sending its request, and FavoriteCallback reverses that change on failure.
 */
package com.ralrerix.android.cache

import android.widget.Toast
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.model.DossierGroup
import com.ralrerix.android.dossier.model.DossierItem
import com.ralrerix.android.dossier.model.DossierManager
import com.ralrerix.android.dossier.ui.fragment.LibraryFragment
import com.ralrerix.android.infrastructure.InfrastructureException
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.request.BaseRequestTask
import com.ralrerix.android.request.group.AddItemsRequest
import com.ralrerix.android.request.group.CreateGroupRequest
import com.ralrerix.android.request.group.DeleteGroupRequest
import com.ralrerix.android.request.group.UpdateFavoritesRequest
import com.ralrerix.android.request.group.UpdateGroupRequest
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.utils.JsonUtils
import com.ralrerix.android.utils.toast.SafeToast
import org.json.JSONException

object GroupManager {
    /**
     * Evaluated on every access, so each call uses whatever library LibraryCache holds at that
     * moment. With no current library, every access gets its own new DossierManager, and nothing
     * shown keeps that instance.
     */
    private val dossierCollection: DossierManager
        get() {
            val library = LibraryCache.getInstance().currentLibrary
            return library ?: DossierManager()
        }

    private val groupInfoMap: Map<String, DossierGroup>
        get() = dossierCollection.groupMap

    fun getDossiersInGroup(groupId: String): List<DossierItem>? {
        return dossierCollection.getItemsInGroup(groupId)
    }

    fun getGroupInfo(groupId: String): DossierGroup? {
        return groupInfoMap[groupId]
    }

    fun getGroupName(groupId: String): String {
        return dossierCollection.getGroupName(groupId)
    }

    fun hasGroupName(groupName: String): Boolean {
        return dossierCollection.hasGroupNamed(groupName)
    }

    /**
     * Nothing is added locally here. GroupInfoFetchCallback puts the group into the collection
     * only once the server returns its JSON.
     */
    fun createGroup(groupName: String, color: String, listener: Listener?) {
        val request = CreateGroupRequest(groupName, color)
        request.isEnabled = true
        request.setListener(GroupInfoFetchCallback(listener))
        request.executeParallel()
    }

    /**
     * The local group map is not changed by this method or by GroupEditCallback. On success, the
     * callback only rewrites the disk cache.
     */
    fun editGroup(groupId: String, name: String, color: String, listener: Listener?) {
        val request = UpdateGroupRequest(groupId)
        request.replaceName(name)
        request.replaceColor(color)
        request.isEnabled = true
        request.setListener(GroupEditCallback(listener))
        request.executeParallel()
    }

    /**
     * ActionCallback neither changes the local map nor writes the disk cache. It only reports the
     * outcome.
     */
    fun deleteGroup(groupId: String, listener: Listener?) {
        val request = DeleteGroupRequest(groupId)
        request.isEnabled = true
        request.setListener(ActionCallback(listener))
        request.executeParallel()
    }

    fun addDossierToGroup(dossierInfo: DossierItem, groupId: String, listener: Listener?) {
        val request = UpdateGroupRequest(groupId)
        val items = ArrayList<String?>()
        // Items are keyed as objectID and projectID joined by an underscore, e.g. objectID "A1"
        // and projectID "P9" give "A1_P9".
        items.add(dossierInfo.objectID + "_" + dossierInfo.projectID)
        request.removeItems(items)
        request.isEnabled = true
        request.setListener(DossierAddCallback(listener))
        request.executeParallel()
    }

    fun removeFromGroup(dossier: DossierItem?) {
        dossierCollection.removeFromGroup(dossier)
    }

    fun moveDossierToGroup(dossier: DossierItem?, targetGroupId: String) {
        dossierCollection.moveToGroup(dossier, targetGroupId)
    }

    fun putGroupInfo(groupId: String, dossierGroupInfo: DossierGroup) {
        dossierCollection.putGroup(groupId, dossierGroupInfo)
    }

    fun removeGroup(groupId: String) {
        dossierCollection.removeGroup(groupId)
    }

    val sortedGroupInfos: List<Map.Entry<String, DossierGroup>>
        get() = dossierCollection.sortedGroups

    /**
     * The local favorite flag and the library view are updated before the server answers.
     * FavoriteCallback undoes the local change if the request fails.
     */
    fun setFavorite(favorite: Boolean, dossierInfo: DossierItem, libraryFragment: LibraryFragment?, listener: Listener?) {
        updateLocalFavorite(favorite, dossierInfo)
        libraryFragment?.reloadLibrary()
        // The favorites key uses targetID rather than objectID, joined to projectID with an
        // underscore.
        val objectList = listOf(dossierInfo.targetID + "_" + dossierInfo.projectID)
        val request = UpdateFavoritesRequest(favorite, objectList)
        // Unlike the other requests here, this one is given the application's server info
        // explicitly before it runs.
        val serverInfo = MstrApplication.getInstance().serverInfo
        request.setServerInfo(serverInfo)
        request.setListener(FavoriteCallback(listener, favorite, dossierInfo, libraryFragment))
        request.executeParallel()
    }

    private fun updateLocalFavorite(favorite: Boolean, dossier: DossierItem) {
        if (favorite) addLocalFavorite(dossier) else removeLocalFavorite(dossier)
    }

    fun addDossiersToGroup(
        groupId: String,
        dossierInfos: List<DossierItem>,
        groupListOfSelectedItemKeys: Map<String, ArrayList<String>>,
        listener: Listener?
    ) {
        // Builds one objectID_projectID key per dossier, in list order. The list is presized to
        // the dossier count.
        val dossierIds = ArrayList<String>(dossierInfos.size)
        for (dossierInfo in dossierInfos) {
            dossierIds.add(dossierInfo.objectID + "_" + dossierInfo.projectID)
        }
        val request = AddItemsRequest(groupId, dossierIds)
        // Each map entry passes its key and its list of item keys to removeItems on the same
        // request, so the request carries both the additions and these removals.
        for ((id, value) in groupListOfSelectedItemKeys) {
            request.removeItems(id, value)
        }
        request.isEnabled = true
        request.setListener(DossiersAddCallback(listener))
        request.executeParallel()
    }

    private fun addLocalFavorite(info: DossierItem) {
        dossierCollection.addToFavorites(info)
    }

    private fun removeLocalFavorite(info: DossierItem) {
        dossierCollection.removeFromFavorites(info)
    }

    interface Listener {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Remembers the requested flag and the dossier so a failure can restore the previous local
     * favorite state, and holds the fragment so its view can be refreshed.
     */
    internal class FavoriteCallback(
        private val listener: Listener?,
        private val favorite: Boolean,
        private val dossier: DossierItem,
        private val libraryFragment: LibraryFragment?
    ) : BaseRequestTask.EmptyRequestListener() {
        override fun onRequestSucceeded(task: BaseRequestTask?, obj: Any?) {
            LibraryCache.getInstance().writeDossierToDiskCache(task?.serverInfo)
            listener?.onSuccess()
        }

        /**
         * The listener is told about the failure before the local state is reverted. The toast and
         * reload are posted to the UI thread afterwards.
         */
        override fun onRequestFailed(task: BaseRequestTask?, e: InfrastructureException?) {
            listener?.onFailure()
            // revert the local favorite state
            updateLocalFavorite(!favorite, dossier)
            UiThread.runOnUiThread(Runnable {
                if (libraryFragment != null) {
                    val activity = libraryFragment.activity
                    // Skips the toast and reload only when the fragment's activity exists and is
                    // finishing. With no fragment or no activity, the toast is still shown.
                    if (activity != null && activity.isFinishing) {
                        return@Runnable
                    }
                }
                val context = MstrApplication.getInstance().appContext
                // Stays null when no application context is available, and is passed to SafeToast
                // as is.
                var message: String? = null
                if (context != null) {
                    message =
                        if (favorite) context.getString(StringResourceIds.FAVORITE_FAILED)
                        else context.getString(StringResourceIds.UNFAVORITE_FAILED)
                }
                val t =
                    SafeToast.makeText(context, message, Toast.LENGTH_SHORT)
                t.show()
                // force refreshing of the library on a failure
                libraryFragment?.reloadLibrary()
            })
        }
    }

    private class DossierAddCallback(private val listener: Listener?) : BaseRequestTask.EmptyRequestListener() {
        override fun onRequestSucceeded(service: BaseRequestTask, data: Any) {
            LibraryCache.getInstance().writeDossierToDiskCache(service.serverInfo)
            listener?.onSuccess()
        }

        override fun onRequestFailed(task: BaseRequestTask?, e: InfrastructureException?) {
            listener?.onFailure()
        }
    }

    private class DossiersAddCallback(private val listener: Listener?) : BaseRequestTask.EmptyRequestListener() {
        override fun onRequestSucceeded(service: BaseRequestTask, data: Any) {
            LibraryCache.getInstance().writeDossierToDiskCache(service.serverInfo)
            listener?.onSuccess()
        }

        override fun onRequestFailed(task: BaseRequestTask?, e: InfrastructureException?) {
            listener?.onFailure()
        }
    }

    private class GroupEditCallback(private val listener: Listener?) : BaseRequestTask.EmptyRequestListener() {
        override fun onRequestSucceeded(service: BaseRequestTask, data: Any) {
            LibraryCache.getInstance().writeDossierToDiskCache(service.serverInfo)
            listener?.onSuccess()
        }

        override fun onRequestFailed(task: BaseRequestTask?, e: InfrastructureException?) {
            listener?.onFailure()
        }
    }

    private class ActionCallback(private val listener: Listener?) : BaseRequestTask.EmptyRequestListener() {
        override fun onRequestSucceeded(service: BaseRequestTask, data: Any) {
            listener?.onSuccess()
        }

        override fun onRequestFailed(task: BaseRequestTask?, e: InfrastructureException?) {
            listener?.onFailure()
        }
    }

    /**
     * Handles the create-group reply: the response body is parsed into a DossierGroup and stored
     * under the id read from it.
     */
    private class GroupInfoFetchCallback(private val listener: Listener?) : BaseRequestTask.EmptyRequestListener() {
        override fun onRequestSucceeded(service: BaseRequestTask, data: Any) {
            val json: org.json.JSONObject
            // Only JSONException is caught, so a malformed reply is reported as onFailure and
            // nothing is stored.
            try {
                json = JsonUtils.parseJson(data as String)
                val group = DossierGroup(json)
                dossierCollection.putGroup(group.id, group)
                listener?.onSuccess()
            } catch (e: JSONException) {
                e.printStackTrace()
                listener?.onFailure()
            }
        }

        override fun onRequestFailed(task: BaseRequestTask?, e: InfrastructureException?) {
            listener?.onFailure()
        }
    }
}
