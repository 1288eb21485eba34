/*
 * Binds and animates a group header row in a RecyclerView, showing a name, a count in parentheses
 * and an optional toggle arrow. The set operator fills the texts, shows or hides the toggle,
 * stores the toggle listener and applies padding, so docked and setTopPadding must be changed
 * before set is called to take effect. A click on the name, count or toggle rotates the arrow by
 * 180 degrees over 200 ms, flips the expanded flag and forwards the click to the stored listener.
 */
package com.ralrerix.android.adapters

import android.animation.Animator
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrerix.android.resources.DimenRes
import com.ralrerix.android.resources.ViewIds

class GroupHeaderHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    /**
     * Read only inside set: when true, the root view takes the docked left padding instead of the
     * default.
     */
    var docked: Boolean = false
    private val bottomPadding: Int
    /**
     * Formats the count with a leading space, so a count of 5 shows as " (5)".
     */
    private val countFormat = " (%d)"
    val context: Context
    private val groupNameView: TextView
    private val contentToggleView: TextView
    private val countView: TextView
    private var rootView: View? = null
    private var toggleListener: View.OnClickListener? = null
    var groupId: String? = null
        private set
    /**
     * Overwritten by set only when the header is expandable, but flipped on every click.
     */
    private var expanded = true
    private var topPadding: Int = 0

    /**
     * Only stores the value, which the padding helpers use on the next set call.
     */
    fun setTopPadding(padding: Int) {
        this.topPadding = padding
    }

    init {
        this.context = context
        // The !! makes construction throw if the inflated layout lacks any of these three ids.
        groupNameView = itemView.findViewById(ViewIds.shortcut_group_name)!!
        contentToggleView = itemView.findViewById(ViewIds.group_content_toggle)!!
        countView = itemView.findViewById(ViewIds.dossier_count)!!
        groupNameView.setOnClickListener(this)
        contentToggleView.setOnClickListener(this)
        countView.setOnClickListener(this)
        rootView = itemView
        // Read once here, so every header built from this holder keeps the same bottom padding.
        bottomPadding = context.resources.getDimensionPixelSize(DimenRes.library_group_header_bottom_padding)
    }

    /**
     * Uses the smaller padding on both sides, e.g. top 24 and bottom 8 gives 8 above and below; a
     * hidden toggle is skipped.
     */
    private fun applyTogglePadding() {
        if (contentToggleView.visibility != View.VISIBLE) {
            return
        }
        val pad = Math.min(topPadding, bottomPadding)
        contentToggleView.setPadding(contentToggleView.paddingLeft, pad, contentToggleView.paddingRight, pad)
    }

    private fun applyPadding(target: View) {
        target.setPadding(target.paddingLeft, topPadding, target.paddingRight, bottomPadding)
    }

    private fun setViewsEnabled(enabled: Boolean) {
        groupNameView.isEnabled = enabled
        contentToggleView.isEnabled = enabled
        countView.isEnabled = enabled
    }

    fun onPositionChanged(position: Int) {}

    fun setGroupName(groupName: String) {
        groupNameView.text = groupName
    }

    /**
     * A null name shows as empty text, and a non-expandable header drops its listener, so its
     * clicks animate but notify nobody.
     */
    operator fun set(groupId: String?, groupName: String?, count: Int, expandable: Boolean, expanded: Boolean, toggleListener: View.OnClickListener?, useDefaultPadding: Boolean) {
        var groupName = groupName
        if (groupName == null) {
            groupName = ""
        }
        groupNameView.text = groupName
        countView.text = String.format(countFormat, count)
        contentToggleView.visibility = if (expandable) View.VISIBLE else View.GONE
        this.toggleListener = if (expandable) toggleListener else null
        if (expandable) {
            this.expanded = expanded
            // 0 degrees marks expanded and 180 marks collapsed, matching the rotation that onClick
            // adds.
            contentToggleView.rotation = if (this.expanded) 0f else 180f
        }
        this.groupId = groupId
        var leftPadding = 0
        // The left padding is the docked size when docked, the card margin when not docked and
        // default padding is off, and otherwise 0.
        if (docked || !useDefaultPadding) {
            leftPadding = context.resources.getDimensionPixelSize(
                if (docked) DimenRes.library_docked_group_header_left_padding else DimenRes.cardview_horizontal_margin)
        }
        rootView!!.setPadding(leftPadding, 0, 0, 0)
        applyPadding(groupNameView)
        applyTogglePadding()
        applyPadding(countView)
    }

    /**
     * Rotation is relative: from 0 it turns by +180, and from any other angle by -180, so 0 goes
     * to 180 and 180 goes back to 0.
     */
    override fun onClick(view: View?) {
        val start = contentToggleView.rotation
        val end = if (start != 0f) -180f else 180f
        val animation = contentToggleView.animate()
        animation.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                // Disabling all three views while the arrow turns stops a second click from
                // stacking another rotation.
                setViewsEnabled(false)
            }

            override fun onAnimationEnd(animator: Animator) {
                setViewsEnabled(true)
            }

            override fun onAnimationCancel(animator: Animator) {
                setViewsEnabled(true)
            }

            override fun onAnimationRepeat(animator: Animator) {}
        })
        animation.setDuration(200).rotationBy(end)
        // The flag flips at once, before the animation ends.
        expanded = !expanded
        if (toggleListener != null) {
            toggleListener!!.onClick(view)
        }
    }
}
