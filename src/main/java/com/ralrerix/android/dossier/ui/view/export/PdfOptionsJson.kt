/*
 * Converts PdfOptions into a JSON string by mapping its integer choices onto fixed text values
 * through array indexes. Each index must be in range for its array, or the lookup throws.
 */
package com.ralrerix.android.dossier.ui.view.export

import org.json.JSONObject

object PdfOptionsJson {
    /**
     *
     * get page options
     */
    val pageOptions = arrayOf("PAGE", "CURRENT", "ALL")
    val contentOptions = arrayOf("SUMMARIES", "VISUALIZATION", "ALL")
    private val orientations = arrayOf("AUTO", "NONE")
    private val filterSummaries = arrayOf("BAR", "PAGE", "ALL", "NONE")

    fun toJson(options: PdfOptions): String {
        val json = JSONObject()
        // Orientation 1 swaps the sides: width 11.7 and height 16.5 go out as pageWidth 16.5 and
        // pageHeight 11.7.
        val pageHeight = if (options.orientation == 1) options.pageWidth else options.pageHeight
        val pageWidth = if (options.orientation == 1) options.pageHeight else options.pageWidth
        // Dossiers index pageOptions directly; otherwise the index shifts by one, so page 0 gives
        // CURRENT and page 1 gives ALL.
        val pageOption = if (options.dossier) {
            pageOptions[options.page]
        } else {
            pageOptions[options.page + 1]
        }
        // Only orientation 2 sends AUTO; every other value sends NONE.
        val orientation = if (options.orientation == 2) orientations[0] else orientations[1]
        // Contents 0 sends the overview only, 1 the detailed pages only, and 2 both.
        val includeOverview = contentOptions[options.contents] == contentOptions[2] || contentOptions[options.contents] == contentOptions[0]
        val includeDetailedPages = contentOptions[options.contents] == contentOptions[2] || contentOptions[options.contents] == contentOptions[1]
        json.put("pageOption", pageOption)
        json.put("orientation", orientation)
        json.put("pageHeight", pageHeight)
        json.put("pageWidth", pageWidth)
        json.put("includeOverview", includeOverview)
        json.put("includeDetailedPages", includeDetailedPages)
        json.put("includeHeader", options.showHeaders)
        json.put("includeFooter", options.showPageNums)
        json.put("filterSummary", filterSummaries[options.filterSummary])
        // Grid 0 fits to page, while column headers repeat only with grid 1 and repeatColumns set.
        json.put("fitToPage", options.grid == 0)
        json.put("repeatColumnHeader", options.grid == 1 && options.repeatColumns)
        json.put("responsiveView", options.responsiveView)
        json.put("includeToc", options.includeToC)
        json.put("gridPagingMode", options.gridPagingMode)
        return json.toString()
    }
}
