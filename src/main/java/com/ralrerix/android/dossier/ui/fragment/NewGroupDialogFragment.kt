/*
 * Runs a dialog that either creates a new document group or edits the name and color of an
 * existing one. createFragment must set the activity, adapter, error callback and optional group
 * before onCreateView inflates the layout and setupViews wires the title, name field, color
 * swatches and confirm action. Each name edit and color tap goes through checkGroupName, which
 * uses updateConfirmButton and showError to allow or block confirming. The button is live only
 * when the last check allowed it and the network is reachable, and confirmEnabled keeps that check
 * result for network changes. Confirming calls GroupManager, updates local state before the server
 * answers, and undoes that state if the call fails.
 */
package com.ralrerix.android.dossier.ui.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.ralrerix.android.MstrApplication
import com.ralrerix.android.adapters.GroupListAdapter2
import com.ralrerix.android.cache.GroupManager
import com.ralrerix.android.cache.LibraryCache
import com.ralrerix.android.dossier.model.DossierGroup
import com.ralrerix.android.dossier.ui.activity.DossierLibraryActivity
import com.ralrerix.android.dossier.ui.view.IconFontTextView
import com.ralrerix.android.keyboard.ShowKeyboardRunnable
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.resources.ColorRes
import com.ralrerix.android.resources.DimenRes
import com.ralrerix.android.resources.LayoutRes
import com.ralrerix.android.resources.StringResourceIds
import com.ralrerix.android.resources.ViewIds
import com.ralrerix.android.utils.NetworkChangeReceiver
import com.ralrerix.android.utils.StringUtils
import com.ralrerix.android.utils.ToastUtils
import org.json.JSONObject

class NewGroupDialogFragment : DialogFragment(), NetworkChangeReceiver.NetworkConnectivityListener {

    companion object {
        /**
         * Names holding any of these strings as a plain substring are rejected by
         * containsInvalidCharacter.
         */
        private val invalidCharacters = arrayListOf("\"", "\\", "[", "]")
        /**
         * Keys are the color names stored on groups and sent to GroupManager. Each pair holds the
         * fill color resource and the id of that color's swatch view.
         */
        private val colorResourceMap = mapOf(
                "blueberry" to Pair(ColorRes.blueberry, ViewIds.blueberry_group),
                "ocean" to Pair(ColorRes.ocean, ViewIds.ocean_group),
                "turquoise" to Pair(ColorRes.turquoise, ViewIds.turquoise_group),
                "seafoam" to Pair(ColorRes.seafoam, ViewIds.seafoam_group),
                "springgreen" to Pair(ColorRes.springgreen, ViewIds.springgreen_group),
                "goldenrod" to Pair(ColorRes.goldenrod, ViewIds.goldenrod_group),
                "pumpkin" to Pair(ColorRes.pumpkin, ViewIds.pumpkin_group),
                "pastelred" to Pair(ColorRes.pastelred, ViewIds.pastelred_group),
                "bubblegum" to Pair(ColorRes.bubblegum, ViewIds.bubblegum_group),
                "orchid" to Pair(ColorRes.orchid, ViewIds.orchid_group))

        fun getColorResourceMap(): Map<String, Pair<Int, Int>> {
            return colorResourceMap
        }

        /**
         * Use this instead of the constructor, because the lateinit ctx and toggleGroupError are
         * only set here and onCreateView reads them. A non-null group switches the dialog to edit
         * mode and preselects its color.
         */
        fun createFragment(ctx: DossierLibraryActivity,
                           adapter: GroupListAdapter2?,
                           toggleGroupError: (Boolean) -> Unit,
                           group: DossierGroup?): NewGroupDialogFragment {
            val fragment = NewGroupDialogFragment()
            fragment.ctx = ctx
            fragment.groupAdapter = adapter
            fragment.toggleGroupError = toggleGroupError
            fragment.group = group
            group?.let {
                fragment.isEditMode = true
                fragment.selectedColor = it.color
            }
            return fragment
        }
    }

    internal lateinit var ctx: DossierLibraryActivity
    private var groupAdapter: GroupListAdapter2? = null
    private var isEditMode = false
    private var group: DossierGroup? = null
    private var confirmEnabled = false
    internal lateinit var contentView: View
    private lateinit var toggleGroupError: (Boolean) -> Unit
    //we read original color from DossierGroup object first
    //and then, it will be modified when user click different color
    internal var selectedColor = "blueberry"

    /**
     * Reloads and redraws the group list, then tells the caller whether any group exists. With a
     * null adapter the count is taken as 0, so the callback gets false.
     */
    private fun refreshGroupUi() {
        groupAdapter?.reloadGroups()
        groupAdapter?.notifyDataSetChanged()
        toggleGroupError((groupAdapter?.itemCount ?: 0) > 0)
        ctx.drawerManager?.drawerInfo
    }

    /**
     * Keeps the check result apart from the real button state, so onNetworkConnectivityChanged can
     * re-enable the button without running the checks again. For example, enabled true while
     * offline leaves the button disabled but confirmEnabled true.
     */
    internal fun updateConfirmButton(enabled: Boolean) {
        val confirmButton = contentView.findViewById<TextView>(ViewIds.confirm_button)
        val context = MstrApplication.getInstance()
        confirmButton!!.isEnabled = enabled && (context.isNetworkReachable)
        confirmEnabled = enabled
    }

    private fun setupViews() {

        val titleView = contentView.findViewById<TextView>(ViewIds.title_name)
        val backButton = contentView.findViewById<IconFontTextView>(ViewIds.back_button)
        val confirmButton = contentView.findViewById<TextView>(ViewIds.confirm_button)
        val groupNameEdit = contentView.findViewById<EditText>(ViewIds.group_name)!!
        val errorMessageHint = contentView.findViewById<TextView>(ViewIds.error_message_hint)
        // The if expression fills the views for the mode and also yields the confirm handler,
        // which is the lambda at the end of each branch. The semicolon after updateConfirmButton
        // stops that lambda from being parsed as a trailing lambda argument.
        val confirmFunction: (view: View) -> Unit = if (isEditMode) {
            titleView!!.text = ctx.getString(StringResourceIds.EDIT_GROUP)
            groupNameEdit!!.setText(group?.name, TextView.BufferType.EDITABLE)

            // Edit mode starts disabled because the name and color still match the group.
            updateConfirmButton(false);

            { _: View ->
                confirmButton!!.isEnabled = false
                // The button was disabled just above, which blocks repeat submits until a callback
                // re-enables it or dismisses the dialog.
                val newName = groupNameEdit!!.text.toString().trim()
                val oldName = group?.name ?: ""
                val oldColor = group?.color ?: ""
                // The shared group object is changed before the request is sent, and onFailure
                // writes back oldName and oldColor. The old values fall back to empty strings when
                // there is no group.
                group?.name = newName
                group?.color = selectedColor
                //ui update
                ctx.drawerManager?.drawerInfo
                // When the group has no id, no request is sent and the button stays disabled.
                group?.id?.let {
                    GroupManager.editGroup(it, newName, selectedColor, object : GroupManager.Listener {
                        override fun onSuccess() {
                            UiThread.runOnUiThreadIf(!ctx.isFinishing, Runnable {
                                val fragment = ctx.recyclerFragment
                                val adapter = fragment.libraryAdapter
                                //ui update when the edited group is the current category
                                if (group?.id == adapter.categoryName && ctx.viewMode == 0) {
                                    adapter.setSearchText(newName)
                                }
                                dismissAllowingStateLoss()
                            })
                        }

                        override fun onFailure() {
                            group?.name = oldName
                            group?.color = oldColor
                            UiThread.runOnUiThreadIf(!ctx.isFinishing, Runnable {
                                ctx.drawerManager?.drawerInfo
                                ToastUtils.makeText(ctx, ctx.getString(StringResourceIds.FAIL_TO_EDIT_GROUP_MESSAGE), Toast.LENGTH_SHORT).show()
                                confirmButton!!.isEnabled = true
                            })
                        }
                    })
                }
            }
        } else {
            titleView!!.text = ctx.getString(StringResourceIds.NEW_GROUP)
            // Picks the first free default name. If "Untitled Group" and "Untitled Group 1" exist,
            // the loop stops at "Untitled Group 2".
            var i = 0
            var name = "Untitled Group"
            while (GroupManager.hasGroupName(name)) {
                ++i
                name = "Untitled Group $i"
            }
            groupNameEdit!!.setText(name, TextView.BufferType.EDITABLE)
            // The generated name is known to be unused, so confirm starts enabled.
            updateConfirmButton(true);

            { _: View ->
                confirmButton!!.isEnabled = false
                val newName = groupNameEdit!!.text.toString().trim()
                // The new group is built from an empty JSON object, and only its name and color
                // are set.
                val newGroup = DossierGroup(JSONObject())
                newGroup.name = newName
                newGroup.color = selectedColor
                //placeholder group shown until the server answers
                GroupManager.putGroupInfo("fakeGroup", newGroup)
                refreshGroupUi()

                GroupManager.createGroup(newName, selectedColor, object : GroupManager.Listener {
                    override fun onSuccess() {
                        GroupManager.removeGroup("fakeGroup")
                        UiThread.runOnUiThreadIf(!ctx.isFinishing, Runnable {
                            dismissAllowingStateLoss()
                            // The new name is handed to the adapter before the list reloads.
                            groupAdapter?.setPendingName(newName)
                            refreshGroupUi()
                        })
                        // This runs on the callback's own thread, outside the UI-thread block.
                        LibraryCache.getInstance().writeDossierToDiskCache(MstrApplication.getInstance().serverInfo)
                    }

                    override fun onFailure() {
                        GroupManager.removeGroup("fakeGroup")
                        UiThread.runOnUiThreadIf(!ctx.isFinishing, Runnable {
                            refreshGroupUi()
                            ToastUtils.makeText(ctx, ctx.getString(StringResourceIds.FAIL_TO_CREATE_GROUP_MESSAGE), Toast.LENGTH_SHORT).show()
                            confirmButton!!.isEnabled = true
                        })
                    }
                })
            }
        }

        backButton!!.setOnClickListener {
            dismiss()
        }
        confirmButton!!.setOnClickListener(confirmFunction)
        groupNameEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Enabling and hiding the error must come before checkGroupName, which may disable the
            // button and show an error again. Reversing the order would wipe out that result.
            override fun afterTextChanged(s: Editable?) {
                val newText = s.toString().trim()
                updateConfirmButton(true)
                errorMessageHint!!.visibility = View.GONE
                checkGroupName(newText)
            }
        })

        // Gives each swatch an oval filled with its color and a click listener bound to its map
        // entry, and clears any check mark.
        for (item in colorResourceMap) {
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
            }
            val textView = contentView.findViewById<IconFontTextView>(item.value.second)
            drawable.setColor(ctx.getColor(item.value.first))
            textView!!.background = drawable
            textView!!.setOnClickListener(GroupColorClickListener(item, this, groupNameEdit))
            //clear the check mark text at first
            textView!!.text = ""
        }

        // Falls back to the blueberry swatch when selectedColor is not a key in the map, for
        // example a group color that is not listed. selectedColor itself is not changed.
        val checkMarker = colorResourceMap[selectedColor]?.second ?: ViewIds.blueberry_group
        val checkMark = contentView.findViewById<IconFontTextView>(checkMarker)
        checkMark!!.text = ctx.getString(StringResourceIds.group_check_mark)

        val keyboardSetting = ShowKeyboardRunnable(ctx, groupNameEdit)
        keyboardSetting.run()

        // Registered here and removed in onDestroyView; keep the two together so the listener does
        // not outlive the view.
        MstrApplication.getInstance().addNetworkListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        MstrApplication.getInstance().removeNetworkListener(this)
    }

    override fun onResume() {
        super.onResume()
        dialog?.let {
            val context = MstrApplication.getInstance()
            val width: Int
            val height: Int

            // Tablets get a fixed dialog size from dimension resources, while phones fill the
            // screen.
            if (context.isTablet) {
                width = ctx.resources.getDimension(DimenRes.new_group_dialog_width).toInt()
                height = ctx.resources.getDimension(DimenRes.new_group_dialog_height).toInt()
            } else {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
            it.window?.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            it.window?.setLayout(width, height)
            it.window?.setGravity(Gravity.CENTER)
            // Touches outside the dialog do not dismiss it; the back button calls dismiss.
            it.setCanceledOnTouchOutside(false)
        }
    }

    override fun onNetworkConnectivityChanged(isConnected: Boolean) {
        val offlineHeader = contentView.findViewById<View>(ViewIds.dossier_offline_indicator)
        val context = MstrApplication.getInstance()
        // The offline header is toggled only on phones and only if the layout contains it.
        if (!context.isTablet && offlineHeader != null) {
            offlineHeader.visibility = if (isConnected) {
                View.GONE
            } else {
                View.VISIBLE
            };
        }
        val confirmButton = contentView.findViewById<IconFontTextView>(ViewIds.confirm_button)
        // Uses the stored check result, so a button blocked by validation stays disabled when the
        // network returns.
        confirmButton!!.isEnabled = confirmEnabled && isConnected
    }

    /**
     * Checks run in order: empty name, length over 120 (so 120 passes), invalid characters, then
     * duplicates. An empty name disables confirm without a message. In edit mode, a name equal to
     * the current one ignoring case, with the same color, disables confirm; "Sales" changed to
     * "sales" counts as unchanged. The duplicate lookup is skipped for the current name. Otherwise
     * the button stays as the caller set it.
     */
    internal fun checkGroupName(name: String) {
        if (name.isEmpty()) {
            updateConfirmButton(false)
        } else if (name.length > 120) {
            showError(StringResourceIds.GROUP_NAME_EXCEED_MAXIMUM_MESSAGE)
        } else if (containsInvalidCharacter(name)) {
            showError(StringResourceIds.GROUP_NAME_CONTAINS_INVALID_CHARACTER_MESSAGE)
        } else if (isEditMode) {
            //check both name and color then disable confirm button
            if (StringUtils.equalsIgnoreCaseNullSafe(name, group?.name)
                    && StringUtils.equalsNullSafe(selectedColor, group?.color)) {
                updateConfirmButton(false)
                return
            }
            if (!StringUtils.equalsIgnoreCaseNullSafe(name, group?.name)
                    && GroupManager.hasGroupName(name)) {
                showError(StringResourceIds.DUPLICATION_OF_NAME_MESSAGE)
            }
        } else {
            if (GroupManager.hasGroupName(name)) {
                showError(StringResourceIds.DUPLICATION_OF_NAME_MESSAGE)
            }
        }
    }

    private fun containsInvalidCharacter(name: String): Boolean {
        for (item in invalidCharacters) {
            if (name.contains(item)) return true
        }
        return false
    }

    /**
     * Every error both blocks confirming and shows its message under the name field.
     */
    private fun showError(messageId: Int) {
        val errorMessageHint = contentView.findViewById<TextView>(ViewIds.error_message_hint)
        updateConfirmButton(false)
        errorMessageHint!!.visibility = View.VISIBLE
        errorMessageHint!!.text = ctx.getString(messageId)
    }

    /**
     * contentView must be assigned before setupViews, because every view lookup in this class
     * reads it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        contentView = LayoutInflater.from(ctx).inflate(LayoutRes.new_group_dialog, container, false)

        setupViews()
        return contentView
    }
}
