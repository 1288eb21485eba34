/*
 * A full-size overlay for the search screen that shows one of six panels: empty query, no results,
 * no results because of filters, offline, timeout or server error. The constructor inflates the
 * panels, collects them and hides everything. Each show method first hides all panels and the
 * overlay, then makes the overlay and one panel visible, so at most one panel is shown at a time.
 * Panel buttons call back into searchFragment and filterHelper, which the owner assigns after
 * construction; while they are null, button clicks do nothing.
 */
package com.ralrerix.android.dossier.search.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.ralrerix.android.MstrApplication
import com.ralrerix.android.R
import com.ralrerix.android.search.filter.SearchFilterState
import com.ralrerix.android.dossier.search.view.GlobalSearchFragment
import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle3
import com.ralrerix.android.dossier.ui.view.DefaultImageKitStyle5
import com.ralrerix.android.dossier.ui.view.ImageButtonView

class GlobalSearchErrorUi @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
  FrameLayout(context, attrs, defStyleAttr) {

  /**
   * Receives reloadData and applySearchState calls from the panel buttons; these calls are skipped
   * while this is null.
   */
  var searchFragment: GlobalSearchFragment? = null
  /**
   * Filter state that the clear-filters button resets before the search is applied again.
   */
  var filterHelper: SearchFilterState? = null
  /**
   * Every panel, so that hideAllLayouts can hide them all in one loop.
   */
  private val layouts: Array<View>

  init {
    // A clickable view consumes touches, so taps on the overlay do not reach the views beneath it.
    isClickable = true
    // With attachToRoot set to true, the inflated panels become children of this FrameLayout, and
    // the findViewById calls below can find them.
    LayoutInflater.from(context).inflate(R.layout.library_search_special_cases_layout, this, true)
    // requireNoNulls throws IllegalArgumentException if any id is missing from the layout, so the
    // view fails when it is built rather than on a later show call.
    layouts = arrayOf<View?>(
      findViewById(R.id.library_search_empty_query_text_layout),
      findViewById(R.id.library_search_empty_search_result_layout),
      findViewById(R.id.library_search_empty_since_filters_layout),
      findViewById(R.id.library_search_offline_layout),
      findViewById(R.id.library_search_timeout_layout),
      findViewById(R.id.library_search_server_error_layout)).requireNoNulls()
    // Hides the panels and the overlay, so nothing is visible until a show method is called.
    hideAllLayouts()

    val mstrApplication = MstrApplication.getInstance()
    // Applies only on phones. The horizontal padding of the filter panel's description container
    // is replaced by a dimension resource, while its top and bottom padding are kept.
    if (!mstrApplication.isTablet) {
      val descriptionTextView = (findViewById<View>(R.id.library_search_empty_since_filters_layout)!!
        .findViewById<View>(R.id.default_imagekit_description) as TextView)
      val parent = descriptionTextView.parent as ViewGroup
      val defaultPadding = context.resources
        .getDimension(R.dimen.library_search_empty_since_filters_horizontal_padding).toInt()
      parent.setPadding(
        defaultPadding,
        parent.paddingTop,
        defaultPadding,
        parent.paddingBottom)
    }
    // The clear-filters button clears both the selected and the pending filters before the search
    // state is applied again, so the new search runs with no filters.
    findViewById<DefaultImageKitStyle5>(R.id.library_search_empty_since_filters_layout)!!.setOnButtonClickListener(
      object : ImageButtonView.OnButtonClickListener {

        override fun onClick(button: View) {
          filterHelper?.clearSelections()
          filterHelper?.clearPending()
          searchFragment?.applySearchState(false)
        }
      })

    // One retry listener is shared by the offline, timeout and server-error buttons, and each of
    // them reloads the data.
    val buttonClickListener = object : ImageButtonView.OnButtonClickListener {
      override fun onClick(button: View) {
        searchFragment?.reloadData()
      }
    }

    val offlineButtonView: ImageButtonView = findViewById<DefaultImageKitStyle5>(R.id.library_search_offline_layout)!!
    offlineButtonView.setOnButtonClickListener(buttonClickListener)

    val timeoutButtonView: ImageButtonView = findViewById<DefaultImageKitStyle3>(R.id.library_search_timeout_layout)!!
    timeoutButtonView.setOnButtonClickListener(buttonClickListener)

    val serverErrorButtonView: ImageButtonView = findViewById<DefaultImageKitStyle3>(R.id.library_search_server_error_layout)!!
    serverErrorButtonView.setOnButtonClickListener(buttonClickListener)
  }

  fun showEmptySearchResult() {
    // This step also hides the overlay, which is why the next line makes it visible again.
    hideAllLayouts()
    visibility = View.VISIBLE
    val layout: View = findViewById(R.id.library_search_empty_search_result_layout)!!
    layout.visibility = View.VISIBLE
  }

  fun showEmptySinceFilters() {
    hideAllLayouts()
    visibility = View.VISIBLE
    val layout: View = findViewById(R.id.library_search_empty_since_filters_layout)!!
    layout.visibility = View.VISIBLE
  }

  /**
   * Also sets the overlay to GONE, so any caller that wants a panel shown must make the overlay
   * visible again afterwards.
   */
  fun hideAllLayouts() {
    for (v in layouts) {
      v.visibility = View.GONE
    }
    visibility = View.GONE
  }

  fun showOffline() {
    hideAllLayouts()
    visibility = View.VISIBLE
    val layout: View = findViewById(R.id.library_search_offline_layout)!!
    layout.visibility = View.VISIBLE
  }

  fun showServerError() {
    hideAllLayouts()
    visibility = View.VISIBLE
    val layout: View = findViewById(R.id.library_search_server_error_layout)!!
    layout.visibility = View.VISIBLE
  }

  /**
   * Returns true only when the overlay itself is visible and at least one of the listed panels is
   * visible. Each panel is looked up again with findViewById on every call.
   */
  fun hasVisibleLayout(): Boolean {
    return (visibility == View.VISIBLE
        && (findViewById<View>(R.id.library_search_empty_query_text_layout)!!.visibility == View.VISIBLE
        || findViewById<View>(R.id.library_search_empty_search_result_layout)!!.visibility == View.VISIBLE
        || findViewById<View>(R.id.library_search_offline_layout)!!.visibility == View.VISIBLE
        || findViewById<View>(R.id.library_search_timeout_layout)!!.visibility == View.VISIBLE
        || findViewById<View>(R.id.library_search_server_error_layout)!!.visibility == View.VISIBLE))
  }

  fun showTimeout() {
    hideAllLayouts()
    visibility = View.VISIBLE
    val layout: View = findViewById(R.id.library_search_timeout_layout)!!
    layout.visibility = View.VISIBLE
  }
}
