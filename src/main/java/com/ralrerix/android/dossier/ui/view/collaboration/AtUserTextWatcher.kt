/*
 * Keeps a comment field's text in step with the mention list held by an AtUserProvider. Each
 * mention is drawn as a rounded tag span, and the text typed after the last mention is treated as
 * a search query. Edits flow through beforeTextChanged, onTextChanged and afterTextChanged. The
 * first handles edits that touch a drawn tag, the second saves the caret and sends the query, and
 * the third re-locates mentions, re-renders and restores the caret. The suppressWatcher and
 * skipTextChanges flags are set before the class's own setText calls and cleared in
 * afterTextChanged, so those calls are not handled as typing. insertMentions adds chosen users,
 * while collapseOverflow and showAllUsers switch between a "+n" shortened display and the full
 * list.
 */
package com.ralrerix.android.dossier.ui.view.collaboration

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.ralrerix.android.R
import com.ralrerix.android.collaboration.Comment
import com.ralrerix.android.dossier.model.User
import com.ralrerix.android.dossier.model.UserGroup
import com.ralrerix.android.keyboard.UiThread
import com.ralrerix.android.utils.RoundedTagSpan
import com.ralrerix.android.utils.SpanClickMovementMethod
import com.ralrerix.android.utils.StyleUtils
import java.util.Comparator

/**
 * Watches a [CommentEditText] and renders its @user mentions as tag spans.
 */
internal class AtUserTextWatcher(
    private val commentEditText: CommentEditText,
    private val selectedUserProvider: AtUserProvider,
    private val UIListener: TextInputListener
) : TextWatcher, CommentEditText.SelectionChangedListener {

    /**
     * Makes beforeTextChanged and onTextChanged ignore the next change. It is set just before a
     * setText that this class performs, and afterTextChanged clears it.
     */
    private var suppressWatcher = false
    /**
     * Stronger than suppressWatcher: afterTextChanged also returns early without recomputing
     * offsets or re-rendering. Every call to renderMentions is preceded by setting this flag, so
     * the re-render's own setText does not recurse.
     */
    private var skipTextChanges = false
    /**
     * True while updateDisplayedUsers(false) rebuilds the full list, until its delayed callback
     * runs. Taps on tag click spans are ignored meanwhile.
     */
    private var actionInProgress = false
    /**
     * The mention drawn as selected, in solid colour with white text. Deleting into it a second
     * time removes it from the text and the provider.
     */
    private var activeAtUser: Comment.Mention? = null
    /**
     * Caret position to restore after a re-render, or -1 for none. onTextChanged fills it only
     * when it is empty, and restoreSelection consumes it.
     */
    private var pendingSelection = -1
    /**
     * Set by updateDisplayedUsers to its argument, so it is true after a collapse. While it is
     * true, applySpan adds no click spans.
     */
    private var fullListMode = false
    /**
     * Number of leading mentions drawn. A negative value means all of them; collapseOverflow sets
     * a count and the showAllUsers path resets it to -1.
     */
    private var visibleCount = -1
    /**
     * The "+n" label appended after the visible mentions when collapsed, and empty otherwise.
     */
    private var overflowText = ""

    fun isFullListMode(): Boolean {
        return fullListMode
    }

    /**
     * Mention offsets are inclusive, so text follows the last mention only when endOffset + 1 <
     * length. For example, a last mention ending at 9 in a 12-character text gives 10 < 12, which
     * is true. With no mentions, any non-empty text counts.
     */
    fun hasTextAfterUsers(): Boolean {
        val text = commentEditText.text.toString()
        val length = text.length
        val mentions = selectedUserProvider.atUserList
        val hasMentions = mentions.isNotEmpty()
        return if (!hasMentions) {
            length > 0
        } else {
            // there's text to append only if the last @user's end is not
            // the end of the text
            val lastUser = mentions.last()
            lastUser.endOffset + 1 < length
        }
    }

    /**
     * Render the list of mentions, full or partial.
     */
    private fun refreshMentions() {
        renderMentions()
    }

    /**
     * Index just past the last mention, or 0 when there is none. shouldInterceptSelection compares
     * the selection start against it.
     */
    private val lastAtUserEnd: Int
        get() {
            val lastUser = selectedUserProvider.atUserList
            return if (lastUser.isEmpty()) {
                0
            } else lastUser.last().endOffset + 1
        }

    /**
     * Owns the mentions. updateUserOffsets and lastAtUserEnd read the list in order and rely on it
     * matching the order of the mentions in the text.
     */
    interface AtUserProvider {
        val atUserList: List<Comment.Mention>
        fun onQueryChanged(text: String?)
        fun addAtUser(mention: Comment.Mention, user: User)
        fun removeAtUser(mention: Comment.Mention)
    }

    interface TextInputListener {
        fun setPopupVisible(visible: Boolean)
        fun onTextLengthChanged(length: Int)
    }

    /**
     * Installs an action mode that offers no items and turns off long click and text selection, so
     * the usual text selection menu is not offered over the tags.
     */
    init {
        commentEditText.setCustomSelectionActionModeCallback(NoOpActionModeCallback())
        commentEditText.isLongClickable = false
        commentEditText.setTextIsSelectable(false)
    }

    /**
     * Rebuilds the text from its plain string, which discards old spans. It tags the first count
     * mentions, tags the overflow label, then sets the text back and decides cursor visibility.
     */
    private fun renderMentions() {
        val fullText = commentEditText.text.toString()
        val spanned = SpannableStringBuilder(fullText)
        val atList = selectedUserProvider.atUserList
        var selected = false
        // the number of entries to display; a negative value means all of them
        var count = visibleCount
        if (atList.isNotEmpty()) {
            // Treats a negative count as all mentions; a count of 0 draws none.
            if (count < 0) count = atList.size
            var i = 0
            for (entry in atList) {
                if (i >= count) break
                // A negative start means updateUserOffsets did not find the mention's text. Such a
                // mention is skipped but still uses up one of the count slots.
                if (entry.startOffset >= 0) {
                    val sel = activeAtUser == entry
                    applySpan(sel, entry, spanned)
                    selected = selected || sel
                }
                i++
            }
            if (overflowText.isNotEmpty()) {
                // render the "+n" overflow text as a tag as well
                val ostart = fullText.indexOf(overflowText)
                if (ostart >= 0) {
                    val color = commentEditText.resources.getColor(R.color.color_primary_theme_20percent)
                    val textColor = commentEditText.resources.getColor(R.color.color_primary_theme)
                    val radius = StyleUtils.roundDpToPx(2f, commentEditText.context)
                    spanned.setSpan(
                        RoundedTagSpan(color, textColor, radius),
                        ostart,
                        fullText.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            commentEditText.setText(spanned)
            val nativeSelection = pendingSelection < 0
            // With a pending selection, the cursor shows only if the current selection is at or
            // past the end of the text. Without one, it shows unless a mention is selected.
            val selectionStart =
                if (commentEditText.selectionStart >= 0) commentEditText.selectionStart else pendingSelection

            // the cursor is only shown after the mentions and while no mention is selected
            commentEditText.isCursorVisible =
                (nativeSelection || selectionStart >= commentEditText.text.toString().length) && !selected
            if (!commentEditText.isCursorVisible) {
                UIListener.setPopupVisible(false)
            }
        } else {
            // no mentions: plain text with a visible cursor
            commentEditText.setText(spanned)
            commentEditText.isCursorVisible = true
        }
    }

    /**
     * Re-renders with skipTextChanges set, then moves the caret to the position saved in
     * onTextChanged and clears it.
     */
    private fun restoreSelection() {
        // restore the caret position saved in onTextChanged
        setSkipTextChanges(true)
        refreshMentions()
        if (pendingSelection > -1) {
            commentEditText.setSelection(pendingSelection)
            pendingSelection = -1
        }
    }

    private fun notifyTextLength() {
        val editText = commentEditText
        if (editText == null) {
            return
        }
        val text = editText.text.toString()
        UIListener.onTextLengthChanged(text.length)
    }

    // TextWatcher delegates

    override fun afterTextChanged(s: Editable) {
        // The flags are read and cleared first so that the next real edit is processed. A skipped
        // cycle ends here, before offsets are recomputed or the view is re-rendered.
        val skip = skipTextChanges
        setSuppressWatcher(false)
        setSkipTextChanges(false)
        if (skip) {
            return
        }
        updateUserOffsets(commentEditText.text.toString())
        restoreSelection()
        notifyTextLength()
    }

    /**
     * Runs before an edit lands to decide whether it touches a drawn tag. For a deletion, the
     * caret is moved back by the net number of removed characters: a one-character backspace at
     * caret 10 gives 9. If that position is not inside a tag, the last deleted character, start +
     * count - 1, is tested instead.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        if (suppressWatcher || skipTextChanges) {
            return
        }
        var position = commentEditText.selectionStart
        if (count > after) {
            position += after - count
        }
        if (!containsPosition(position)) {
            if (count > after) {
                position = start + count - 1
            }
        }
        // Handle edits that touch a rendered @user.
        if (containsPosition(position)) {
            var index = 0
            for (atUser in selectedUserProvider.atUserList) {
                if (atUser.containsOffset(position)) {
                    if (atUser == activeAtUser) {
                        // remove the user and text from the view
                        setActiveAtUser(null)
                        val startOffset = atUser.startOffset
                        if (startOffset < 0) return
                        val endOffset = atUser.endOffset
                        val fullText = commentEditText.text.toString()
                        // Joins the text before the mention with the text after its inclusive end.
                        // For example, "AnnBobhi" with Bob at 3..5 becomes "Annhi", and the caret
                        // goes to the end of that result.
                        val spannedString =
                            (fullText.substring(0, startOffset) + if (endOffset + 1 < fullText.length) fullText.substring(
                                endOffset + 1, fullText.length
                            ) else "").toString()
                        UIListener.setPopupVisible(false)
                        selectedUserProvider.removeAtUser(atUser)
                        pendingSelection = spannedString.length
                        val pos = pendingSelection
                        // The following setText is skipped by before/onTextChanged.
                        // afterTextChanged still recomputes offsets and restores the caret from
                        // pendingSelection, because skipTextChanges is clear.
                        setSuppressWatcher(true)
                        commentEditText.setText(spannedString)
                        commentEditText.setSelection(pos)
                        return
                    } else if (index == selectedUserProvider.atUserList.size - 1) {
                        // we are interacting with the last @user in the list, render and set it active
                        setActiveAtUser(atUser)
                        setSkipTextChanges(true)
                        renderMentions()
                        // Puts the caret just past the now-selected last tag, capped at the text
                        // length.
                        commentEditText.setSelection(
                            Math.min(
                                commentEditText.text.toString().length,
                                atUser.endOffset + 1
                            )
                        )
                    } else {
                        // re-render the text and move the caret to its end
                        setSkipTextChanges(true)
                        commentEditText.setText(commentEditText.text.toString())
                        commentEditText.setSelection(commentEditText.text.length)
                    }
                }
                index++
            }
        } else if (after > count) {
            // text is being inserted
            if (activeAtUser != null) {
                // if the active user is the last entry, just deselect it
                val userList = selectedUserProvider.atUserList
                if (userList.isNotEmpty() && userList.indexOf(activeAtUser) == userList.size - 1) {
                    setActiveAtUser(null)
                    return
                }
                setSkipTextChanges(true)
                commentEditText.setText(commentEditText.text.toString())
                commentEditText.setSelection(activeAtUser!!.endOffset + 1)
            } else if (!commentEditText.isCursorVisible) {
                setSkipTextChanges(true)
                commentEditText.setText(commentEditText.text.toString())
                commentEditText.setSelection(commentEditText.text.length)
            }
        }
    }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        if (suppressWatcher || skipTextChanges) {
            return
        }
        // Keeps an already pending caret, so repeated callbacks before afterTextChanged do not
        // overwrite it.
        if (pendingSelection < 0) {
            pendingSelection = commentEditText.selectionStart
        }
        notifyQuery(commentEditText.text.toString(), sequence, commentEditText.selectionStart)
    }

    private fun setActionInProgress(actionInProgress: Boolean) {
        this.actionInProgress = actionInProgress
    }

    private fun setSuppressWatcher(suppressWatcher: Boolean) {
        this.suppressWatcher = suppressWatcher
    }

    private fun setSkipTextChanges(skipTextChanges: Boolean) {
        this.skipTextChanges = skipTextChanges
    }

    fun showAllUsers() {
        updateDisplayedUsers(false)
    }

    /**
     * Finds each mention's text, searching from the previous mention's endOffset. For "AnnAnn"
     * with two "Ann" mentions, the first is found at 0 and ends at 2, and the search from 2 finds
     * the second at 3.
     */
    private fun updateUserOffsets(text: String) {
        val users = selectedUserProvider.atUserList
        if (users.isEmpty()) {
            return
        }
        var from = 0
        val size = users.size
        for (i in 0 until size) {
            val mention = users[i]
            val atUser = mention.text
            // locate each mention in the text, searching after the previous one
            mention.reposition(text.indexOf(atUser, from), false)
            from = mention.endOffset
        }
    }

    /**
     * Trims any text after the last mention, then sums the tag widths in text order. If they fit
     * in the view width, it clears the selection and stops. Otherwise it drops tags from the end
     * until the remaining tags, the "+n" label and a 10-pixel margin fit.
     */
    fun collapseOverflow() {
        val editable = commentEditText.text
        if (hasTextAfterUsers() && selectedUserProvider.atUserList.isNotEmpty()) {
            val text = editable.toString()
            commentEditText.setText(text.substring(0, selectedUserProvider.atUserList.last().endOffset + 1))
        }
        val spans = editable.getSpans(
            0,
            editable.toString().length,
            RoundedTagSpan::class.java
        )
        // Spans come back in no guaranteed order, so they are sorted by start before their widths
        // are summed.
        if (spans.size > 1) spans.sortWith(
            SpanPositionComparator<RoundedTagSpan>()
        )
        val maxWidthAllowed = commentEditText.width
        if (spans.size <= 1) {
            UIListener.setPopupVisible(false)
            return
        }
        // determine how many tags fit in the width
        var lengthUsed = 0
        var lastIndex = 0
        for (span in spans) {
            lengthUsed += span.measuredWidth
            if (lengthUsed >= maxWidthAllowed) {
                break
            }
            lastIndex++
        }
        if (lengthUsed <= maxWidthAllowed) {
            if (activeAtUser != null) {
                setActiveAtUser(null)
                setSkipTextChanges(true)
                renderMentions()
            }
            UIListener.setPopupVisible(false)
            return
        }
        var overflowString = ""
        val halfspace = 10
        // Continuing that example: "+1" is tried, lengthUsed drops to 240, and with a label width
        // of 40 the check 240 + 40 + 10 = 290 <= 300 passes. Two tags stay visible.
        while (lastIndex >= 0) {
            overflowString = "+" + (spans.size - lastIndex)
            val overflowWidth = spans[0].measureWidth(overflowString)
            lengthUsed -= spans[lastIndex].measuredWidth
            if (lengthUsed + overflowWidth + halfspace <= maxWidthAllowed) {
                break
            }
            lastIndex--
        }
        // If no tag stays visible, lastIndex is 0 or -1 and nothing collapses.
        if (lastIndex <= 0) {
            UIListener.setPopupVisible(false)
            return
        }
        // These must be set before updateDisplayedUsers(true), which returns early without a label
        // and a partial count.
        visibleCount = lastIndex
        overflowText = overflowString
        updateDisplayedUsers(true)
        UIListener.setPopupVisible(false)
    }


    private fun setActiveAtUser(activeAtUser: Comment.Mention?) {
        this.activeAtUser = activeAtUser
    }

    /*
     *
     *   Appearance and Events
     *
     *
     */

    private fun applySpan(selected: Boolean, atUser: Comment.Mention, spanned: SpannableStringBuilder) {
        // endOffset is inclusive, so each span ends at finish + 1. A mention with a negative start
        // gets no span.
        val start = atUser.startOffset
        if (start < 0) {
            return
        }
        val finish = atUser.endOffset
        val color = commentEditText.resources.getColor(
            if (selected) R.color.color_primary_theme else R.color.color_primary_theme_20percent
        )
        val textColor =
            if (selected) Color.WHITE else commentEditText.resources.getColor(R.color.color_primary_theme)
        val radius = StyleUtils.roundDpToPx(2f, commentEditText.context)
        val span: RoundedTagSpan = RoundedTagSpan(color, textColor, radius)
        spanned.setSpan(
            span,
            start,
            finish + 1,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Tapping a tag selects it and re-renders it in the selected colours. No click spans are
        // added in collapsed mode.
        if (!fullListMode) {
            spanned.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    if (actionInProgress) return
                    setActiveAtUser(atUser)
                    setSkipTextChanges(true)
                    renderMentions()
                    // delay the selection change until the re-rendered text is set
                    UiThread.postDelayed(object : Runnable {
                        override fun run() {
                            // Moves the caret just past the tapped tag.
                            commentEditText.setSelection(atUser.endOffset + 1)
                        }
                    }, 50)
                }
            }, start, finish + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // The movement method is installed once. A tap outside any span clears the selection and
        // re-renders.
        if (commentEditText.movementMethod !is SpanClickMovementMethod) {
            val movementMethod = SpanClickMovementMethod(object : SpanClickMovementMethod.NoSpanClickedListener {
                override fun onNoSpanClicked(view: View) {
                    setActiveAtUser(null)
                    setSkipTextChanges(true)
                    renderMentions()
                }
            })
            commentEditText.movementMethod= movementMethod
        }
    }

    /*
     *
     *   Private members
     *
     *
     */
    private fun containsPosition(position: Int): Boolean {
        val mentions = selectedUserProvider.atUserList
        if (mentions.isEmpty()) return false
        var count = visibleCount
        if (count <= 0) count = mentions.size
        for (i in 0 until count) if (mentions[i].containsOffset(position)) return true
        return false
    }


    /**
     * Returns -1 inside a tag, 0 with no mentions, and otherwise the index after the latest
     * mention end before position. With ends at 4 and 9 and a caret at 15, it returns 10.
     */
    private fun findUserStart(s: String, position: Int): Int {
        if (containsPosition(position)) {
            return -1
        }
        val userList = selectedUserProvider.atUserList
        if (userList.isEmpty()) {
            return 0
        }
        var start = 0
        for (atUser in userList) {
            if (atUser.endOffset < position && atUser.endOffset > start) {
                start = atUser.endOffset
            }
        }
        return start + 1
    }

    /**
     * The query is the trimmed text from findUserStart up to the caret. In "AnnBob jo" with Bob
     * ending at 5 and the caret at 9, the substring (6, 9) is " jo", which becomes "jo". An empty
     * query hides the popup instead of querying the provider.
     */
    private fun notifyQuery(
        s: String,
        sequence: CharSequence?,
        position: Int
    ) {
        var addMenuVisible = true
        // text typed after the last mention is the query
        val fullText = sequence?.toString()
        val start = findUserStart(s, position)
        val end = position - 1
        var query: String? = null
        if (start >= 0 && end >= start) {
            if (fullText != null) {
                query = fullText.substring(start, position).trim()
            }
            if (query != null && query.isNotEmpty()) {
                UIListener.setPopupVisible(true)
                selectedUserProvider.onQueryChanged(query)
            } else {
                addMenuVisible = false
            }
        } else {
            addMenuVisible = false
        }
        if (!addMenuVisible) {
            UIListener.setPopupVisible(false)
        }
    }

    /**
     * Replaces the whole text with the mention texts joined together, so any other typed text is
     * dropped. true keeps the first visibleCount mentions plus the label; false clears the
     * collapse state and restores every mention.
     */
    private fun updateDisplayedUsers(fullText: Boolean) {
        val mentions = selectedUserProvider.atUserList
        if (mentions.isEmpty()) return
        if (fullText) {
            // nothing to collapse without an overflow text and a partial count
            if (overflowText.isEmpty() || visibleCount >= mentions.size || visibleCount <= 0) return

            // unselect any @user before collapsing
            setActiveAtUser(null)
        } else {
            overflowText = ""
            visibleCount = -1
            setActionInProgress(true)
        }
        fullListMode = fullText
        var index = 0
        val text = StringBuilder()
        val maxRender = if (fullText) visibleCount else mentions.size
        for (entry in mentions) {
            if (index >= maxRender) break
            text.append(entry.text)
            index++
        }
        if (fullText) {
            text.append(overflowText)
        }
        commentEditText.setText(text)
        // The caret is moved to the end after a delay of 50 milliseconds. For the full list, taps
        // are re-enabled and the cursor is shown at that point.
        UiThread.postDelayed(object : Runnable {
            override fun run() {
                commentEditText.setSelection(text.length)
                if (!fullText) {
                    setActionInProgress(false)
                    commentEditText.isCursorVisible = true
                }
            }
        }, 50)
    }

    /**
     * Inserts each user's ellipsized name, one after another, at findUserStart for the caret,
     * replacing the typed query between that point and the caret. Nothing is inserted when the
     * caret is inside a tag.
     */
    fun insertMentions(dossierUsers: List<User>) {
        val text = commentEditText.text.toString()
        var stringText = text
        val cursorPos = commentEditText.selectionStart
        // Find the start position where the first mention must be inserted
        val mention_start = findUserStart(
            stringText,
            cursorPos
        )
        if (mention_start > -1) {
            val context: Context = commentEditText.context
            var mentionStart = Math.max(0, mention_start)
            var mentionEnd = 0
            for (dossierUser in dossierUsers) {
                val name =
                    RoundedTagSpan.ellipsize(commentEditText, dossierUser.displayName)

                val isGroup = dossierUser is UserGroup

                // register the mention with the provider; type 2 is a group, 1 a user
                val start = mentionStart
                // The end is inclusive. With text "jo", a caret at 2 and no mentions, "Joe"
                // becomes mention 0..2 and then "Amy" becomes 3..5, giving "JoeAmy".
                val end = start + name.length - 1
                val mention: Comment.Mention = Comment.Mention(
                    null,
                    dossierUser.userId,
                    name,
                    start,
                    end,
                    if (isGroup) 2 else 1
                )
                selectedUserProvider.addAtUser(mention, dossierUser)
                mentionEnd = mentionStart + name.length

                // insert the name, keeping the text after the original cursor
                val prefix = stringText.substring(0, mentionStart)
                // The prefix comes from the growing string, but the suffix always comes from the
                // original text after the original caret, so the typed query is dropped.
                val suffix = if (cursorPos < text.length) text.substring(cursorPos) else ""
                stringText = prefix + name + suffix

                // the following setText must not be handled by the watcher
                setSuppressWatcher(true)
                mentionStart += name.length
            }

            // place the caret at the end of the entire set of users inserted
            pendingSelection = mentionEnd
            // afterTextChanged for this setText runs with only suppressWatcher set, so the offsets
            // are recomputed and restoreSelection applies pendingSelection.
            commentEditText.setText(stringText)
            commentEditText.setSelection(mentionEnd)
        }
    }

    /**
     * The caret is shown only at or past the end of the last mention while nothing is selected.
     * The method returns true only for a non-empty range.
     */
    override fun shouldInterceptSelection(start: Int, end: Int): Boolean {
        val lastUserEnd = lastAtUserEnd
        commentEditText.isCursorVisible = start >= lastUserEnd && activeAtUser == null
        return start != end
    }

    /**
     * Returning false from onCreateActionMode stops the selection action mode from starting, so no
     * copy or paste menu appears.
     */
    inner class NoOpActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // do not add menu items
            return false
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // do not add menu items
            return false
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            // no action to trigger
            return false
        }

        override fun onDestroyActionMode(actionMode: ActionMode) {
        }
    }

    /**
     * Orders spans by startIndex. It casts each item to RoundedTagSpan, so it only works on those
     * spans.
     */
    class SpanPositionComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            val a = (o1 as RoundedTagSpan).startIndex
            val b = (o2 as RoundedTagSpan).startIndex
            return compareValues(a, b)
        }
    }
}
