/*
 * Holds PDF export settings as integer indexes and flags, which PdfOptionsJson turns into a JSON
 * payload. Page width and height default to the short and long sides of the first paper entry;
 * with the default list that is A3, 11.7 wide by 16.5 high.
 */
package com.ralrerix.android.dossier.ui.view.export

data class PdfOptions(var page: Int = 0,
                      var contents: Int = 0,
                      var grid: Int = 0,
                      var repeatColumns: Boolean = true,
                      var paperSizes: List<PaperSize> = PaperSizes.paperSizes,
                      var orientation: Int = 1,
                      var showHeaders: Boolean = true,
                      var showPageNums: Boolean = true,
                      var filterSummary: Int = 1,
                      var pageWidth: Double = paperSizes[0].shortSide,
                      var pageHeight: Double = paperSizes[0].longSide,
                      var dossier: Boolean = false,
                      var responsiveView: Boolean = true,
                      var includeToC: Boolean = false,
                      var gridPagingMode: String = "none"
) : ExportOptions() {

    /**
     * Restores each paper size's paper id from the default paper size list.
     */
    fun resetPaperSizes() {
        // Copies paper ids from the default list by position, so paperSizes must have no more
        // entries than that list or the lookup goes out of range.
        paperSizes.forEachIndexed { index, _ -> paperSizes[index].paper = PaperSizes.paperSizes[index].paper }
    }
}
