/*
 * Holds one app-wide selected dossier together with a name and a value tied to it. Reads and
 * writes of the name and value take effect only for the dossier that equals the current selection.
 * A value write also needs a non-empty name. Only clear() resets the name and value.
 */
package com.ralrerix.android.cache

import com.ralrerix.android.dossier.model.DossierItem

object SelectedDossierState {
    private var selectedDossier: DossierItem? = null
    private var selectedName: String? = null
    private var selectedValue: String? = null

    val selectedValueFromState: String?
        get() = selectedValue

    fun setSelectedDossier(dossier: DossierItem?) {
        // A dossier that cannot be viewed is ignored, and the previous selection stays. Changing
        // or nulling the selection keeps the old name and value.
        if (dossier == null || dossier.canBeViewed()) {
            selectedDossier = dossier
        }
    }

    fun getValueFor(dossier: DossierItem?): String? {
        return if (selectedDossier != null && selectedDossier == dossier) {
            selectedValue
        } else {
            null
        }
    }

    fun getNameFor(dossier: DossierItem?): String? {
        return if (selectedDossier != null && selectedDossier == dossier) {
            selectedName
        } else {
            null
        }
    }

    fun setValueFor(dossier: DossierItem?, value: String?) {
        // A value is stored only after a non-empty name has been set, and only for a non-null
        // dossier that equals the current selection.
        if (dossier != null && selectedDossier == dossier && !selectedName.isNullOrEmpty()) {
            selectedValue = value
        }
    }

    fun setNameFor(dossier: DossierItem?, name: String?) {
        if (selectedDossier != null && selectedDossier == dossier) {
            selectedName = name
        }
    }

    fun clear() {
        selectedDossier = null
        selectedName = null
        selectedValue = null
    }
}
