/*
 * Holds one step of the link path: the dossier shown, its page keys, and the link parameter used
 * to rebuild it.
 */
package com.ralrerix.android.ui

import com.ralrerix.android.document.DossierLink as RWLinkParameter
import com.ralrerix.android.dossier.model.DossierItem

class LinkPathEntry(var dossierInfo: DossierItem) {
    var pageKey: String? = ""
        set(value) {
            field = value.orEmpty()
        }

    var sourceInstanceId: String? = ""

    var pendingPageKey: String? = ""

    // Used to restore dossier drill back
    var rwLinkParameter = RWLinkParameter()
        get() {
            // Each read copies a non-null pendingPageKey into reusableMessageID.
            pendingPageKey?.let { field.reusableMessageID = it }
            return field
        }
}
