package com.ralrerix.android.dossier.ui.fragment

import android.view.View
import android.widget.EditText
import com.ralrerix.android.dossier.ui.view.IconFontTextView
import com.ralrerix.android.resources.StringResourceIds

/**
 * Swatch click: moves the check mark, records the color, then revalidates the name.
 */
internal class GroupColorClickListener(private val colorEntry: Map.Entry<String, Pair<Int, Int>>,
                                       private val fragment: NewGroupDialogFragment,
                                       private val groupNameEdit: EditText) : View.OnClickListener {
    override fun onClick(view: View) {
        //remove all check mark
        val allColorTextViews = NewGroupDialogFragment.getColorResourceMap()
        for (item1 in allColorTextViews) {
            val view = fragment.contentView.findViewById<IconFontTextView>(item1.value.second)
            view!!.text = ""
        }
        //set check mark on the selected color
        val checkMarkTextView = fragment.contentView.findViewById<IconFontTextView>(colorEntry.value.second)
        checkMarkTextView!!.text = fragment.ctx.getString(StringResourceIds.group_check_mark)

        fragment.selectedColor = colorEntry.key

        // Enabled first so checkGroupName can disable it again when the name is invalid or, in
        // edit mode, name and color match the group.
        fragment.updateConfirmButton(true)
        //use name check to check whether name and color are both unchanged
        //if so, disable confirm button
        val name = groupNameEdit.text.toString().trim()
        fragment.checkGroupName(name)
    }

}
