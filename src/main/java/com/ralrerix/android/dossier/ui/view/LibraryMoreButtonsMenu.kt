/*
 * Supplies PopoverMenu with the layout for the library action bar's overflow buttons.
 */
package com.ralrerix.android.dossier.ui.view

import android.app.Activity
import com.ralrerix.android.resources.LayoutRes

class LibraryMoreButtonsMenu(activity: Activity) : PopoverMenu(activity) {
    override fun getRootLayoutId(): Int {
        return LayoutRes.library_action_bar_more_buttons_menu
    }
}
