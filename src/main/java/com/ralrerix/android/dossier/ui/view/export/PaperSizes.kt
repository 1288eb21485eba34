/*
 * Supplies the shared default list of eleven paper sizes, each given long side first, with Letter
 * as the only entry marked checked.
 */
package com.ralrerix.android.dossier.ui.view.export

import com.ralrerix.android.resources.StringResourceIds

/**
 * PdfOptions takes this same list as its default, and its entries are mutable, so changing paper
 * or checked through one options object changes it for every holder of the default.
 */
object PaperSizes {
    /**
     *
     * Paper size constant
     */
    val paperSizes = listOf(PaperSize(StringResourceIds.PDF_PAPER_A3, 16.5, 11.7),
            PaperSize(StringResourceIds.PDF_PAPER_A4, 11.69, 8.27),
            PaperSize(StringResourceIds.PDF_PAPER_A5, 8.3, 5.8),
            PaperSize(StringResourceIds.PDF_PAPER_B4, 13.9, 9.8),
            PaperSize(StringResourceIds.PDF_PAPER_B5, 9.8, 6.9),
            PaperSize(StringResourceIds.PDF_PAPER_LETTER, 11.0, 8.5, true),
            PaperSize(StringResourceIds.PDF_PAPER_LEGAL, 14.0, 8.5),
            PaperSize(StringResourceIds.PDF_PAPER_LEDGER, 17.0, 11.0),
            PaperSize(StringResourceIds.PDF_PAPER_EXECUTIVE, 10.0, 7.0),
            PaperSize(StringResourceIds.PDF_PAPER_FOLIO, 13.0, 8.5),
            PaperSize(StringResourceIds.PDF_PAPER_STATEMENT, 8.5, 5.5))
}
