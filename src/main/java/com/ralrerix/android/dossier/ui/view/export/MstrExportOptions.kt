/*
 * Export options that default to the MSTR format, with an override that gives the format its own
 * backing field in place of the inherited one. Equality, hashing and text form use only that
 * format, so downloadRange never affects comparison.
 */
package com.ralrerix.android.dossier.ui.view.export

class MstrExportOptions(downloadFormat: String = "MSTR") : ExportOptions() {
    override var downloadFormat = downloadFormat
        get() = field
        set(value) {
            field = value
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (!(other is MstrExportOptions)) return false
        return this.downloadFormat == other.downloadFormat
    }

    override fun hashCode(): Int {
        return downloadFormat.hashCode()
    }

    override fun toString(): String {
        return "MstrOptions(downloadFormat=$downloadFormat)"
    }

}
