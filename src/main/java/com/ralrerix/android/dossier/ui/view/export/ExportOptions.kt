/*
 * Base export settings holding a download format and range, open for subclasses.
 */
package com.ralrerix.android.dossier.ui.view.export

open class ExportOptions(open var downloadFormat: String = "PDF", var downloadRange: String = "CURRENT")
